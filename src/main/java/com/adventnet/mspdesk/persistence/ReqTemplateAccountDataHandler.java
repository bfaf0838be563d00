/*
 * Extends the template-account update so that updating a service catalog template can remove
 * workflows for accounts. The parent's update runs first. The template's current accounts in
 * ServiceTempAccMapping are then compared with the new ids, and whatever getArrayMinus returns is
 * passed to deleteWorkflow.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;
import com.manageengine.servicedesk.utils.MSPServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

public class ReqTemplateAccountDataHandler extends TemplateAccountGroupDataHandler {
    @Override
    protected void handleDOForUpdate(DataObject dobj, DataRow dataRowObject, String[] insertValues,
			Row tRow) throws Exception {
    	super.handleDOForUpdate(dobj, dataRowObject, insertValues, tRow);
		String operation = dataRowObject.getOperationName();
		boolean isServiceTemplate = tRow.getBoolean("IS_CATALOG_TEMPLATE");
		if(isServiceTemplate && (operation != null) && operation.contains("U")){	
			String globalCheckBox = dataRowObject.getGlobalCheckBox();
			SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			// The global check box counts as set when its parameter exists with any value other
			// than "false". Workflows are only considered for deletion when it is not set.
			boolean isAllAccountsItem = (req.getParameter(globalCheckBox) != null && !"false".equals(req.getParameter(globalCheckBox)));
			if(!isAllAccountsItem){
				// Each insert value must be a numeric string. An empty array falls back to
				// getAccountIdsForAccountGroup.
				ArrayList<Long> newAccountIds =  (ArrayList<Long>) Arrays.stream(insertValues).map(Long::valueOf).collect(Collectors.toList());
				if(newAccountIds.isEmpty()){
					newAccountIds = getAccountIdsForAccountGroup();
				}
				// A 0 in the new id list skips deletion entirely.
				if(!newAccountIds.contains(0L)){
					Long templateId = tRow.getLong("TEMPLATEID");
					ArrayList<Long> existingAccountIds= MSPDeskUtil.getInstance().getAccountsForItem(templateId.toString(),"ServiceTempAccMapping", "TEMPLATEID","ACCOUNTID");
					ArrayList toDeleteAccIds = MSPDeskUtil.getInstance().getArrayMinus(existingAccountIds,newAccountIds);
					if(!toDeleteAccIds.isEmpty()){
						MSPServiceCatalogUtil.getInstance().deleteWorkflow(templateId,toDeleteAccIds.toArray());
					}
				}
			}  
		}
    }

    @Override
    protected boolean updateAllAccountsColumn(SDRequestWrapper req){
		// True when either parameter name is present, whatever its value, even an empty string.
		ArrayList params = Collections.list(req.getParameterNames());
		if(params.contains("select_allaccounts") || params.contains("associated_accounts")){
			return true;
		}else{
			return false;
		}
	}
}
