/*
 * On non-SCP licenses, links the domain in the data object's DomainInfo row to accounts by adding
 * rows to that same data object. It adds one DomainAccountMapping row for the value stored in
 * MSPThreadLocal under key "1". It then adds one SharedDomainAccMapping row per id in the
 * request's selectedAccounts parameter. Under an SCP license nothing is changed.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DomainAccountMappingHandler implements CustomDataHandler {
	private static final String CLASS_NAME = DomainAccountMappingHandler.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);

	@Override
	public void handleDataObject(DataObject dObj) throws Exception {
		
		if(!ServiceDeskUtil.getInstance().isSCPLicense())
		{
			logger.log(Level.INFO,"In DomainAccountMappingHandler, The value of accountId from MSPThreadLocal is ::: {0}",(String)MSPThreadLocal.get().get("1"));
			// The thread-local value must be a numeric string; a missing or non-numeric value
			// makes the Long constructor throw.
			Long accountId = new Long((String)MSPThreadLocal.get().get("1"));
			
			if(ServiceDeskUtil.getInstance().isSCPLicense())
			{
				accountId = AccountUtil.getInstance().getMSPOrganization();
			}

			Row DomInfoRow = dObj.getRow("DomainInfo");
			// The same DOMAINID object is set on every new row, which ties them all to the domain
			// row in this data object.
			UniqueValueHolder domId = (UniqueValueHolder)DomInfoRow.get("DOMAINID");
			Row domainAccMappingRow = new Row("DomainAccountMapping");
			domainAccMappingRow.set("DOMAINID", domId);
			domainAccMappingRow.set("ACCOUNTID", accountId);
			dObj.addRow(domainAccMappingRow);
			logger.log(Level.INFO,"DomainAccMappingRow Row added");

			HttpServletRequest req = (HttpServletRequest) MSPThreadLocal.get().get("15");
			String selectedAccounts = req.getParameter("selectedAccounts");
			if(selectedAccounts != null && !"".equals(selectedAccounts))
			{			
				// Ids are separated by "#----#", so "4#----#9" adds rows for 4 and 9. Each piece
				// must parse as a long.
				String[] accIdarray = selectedAccounts.split("#----#");
				for (int i=0; i<accIdarray.length;i++)
				{
					Row sharedDomainRow = new Row("SharedDomainAccMapping");
					Long saccountId = Long.parseLong(accIdarray[i]);
					sharedDomainRow.set("DOMAINID", domId);
					sharedDomainRow.set("ACCOUNTID", saccountId);
					dObj.addRow(sharedDomainRow);
				}
			}
		}
	} 



}
