/*
 * For every RuleData row in the data object, adds RuleAccountMapping rows for the rule's accounts
 * and sets its ALL_ACCOUNTS flag. Accounts come from the request stored in MSPThreadLocal under
 * key "17". The ruleSelAccounts parameter is tried first, then the copyRuleAccs attribute keyed by
 * rule name. With neither, the rule is marked for all accounts.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleAccountMappingHandler implements CustomDataHandler {
	private static final String CLASS_NAME = RuleAccountMappingHandler.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	
	
	@Override
	public void handleDataObject(DataObject dObj) throws Exception {
		logger.log(Level.INFO, "RuleAccountMappingHandler DOBJ is: {0}",dObj); // No I18N
		Iterator<Row> ruleDetRows = dObj.getRows("RuleData"); // No I18N
		
		try{
			while(ruleDetRows.hasNext()){
				Row ruleDetRow = ruleDetRows.next();
				boolean isAllAccountsRule = false;
				UniqueValueHolder ruleId = (UniqueValueHolder)ruleDetRow.get("RULEID");
				String ruleName = (String)ruleDetRow.get("RULENAME");
				SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
				// The same ruleSelAccounts value is applied to every rule row in this data object.
				String selectedAccounts = req.getParameter("ruleSelAccounts");
				Map copyRuleAccounts = (HashMap)req.getAttribute("copyRuleAccs");
				if(selectedAccounts != null && !"".equals(selectedAccounts))
				{			
					String[] accIdArray = selectedAccounts.split(",");
					addRuleAccRow(dObj, accIdArray, ruleId);
				}
				else if(copyRuleAccounts != null && !copyRuleAccounts.isEmpty())
				{
					Set<String> keySet = copyRuleAccounts.keySet();
					Iterator iter = keySet.iterator();
					while(iter.hasNext())
					{
						String key = (String)iter.next(); 
						// Only the entry whose key equals this rule's name is used. If no key
						// matches, ALL_ACCOUNTS is set to false and no mapping rows are added.
						if(ruleName.equals(key))
						{
							String value = (String)copyRuleAccounts.get(key);
							if(!"".equals(value))
							{
								String[] accArray = value.split(",");
								addRuleAccRow(dObj, accArray, ruleId);
							}
							else //when copied from a "All Accounts" rule
							{
								isAllAccountsRule = true;
							}
							break;
						}
					}
				}
				else
				{
					isAllAccountsRule = true;
				}
				ruleDetRow.set("ALL_ACCOUNTS", isAllAccountsRule); // No I18N
				dObj.updateRow(ruleDetRow);
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Adds one active mapping row per id, all sharing the rule's RULEID object, so "3,5" yields
	 * rows for accounts 3 and 5. A non-numeric id throws NumberFormatException, and rows added
	 * before it stay in the data object.
	 */
	private void addRuleAccRow(DataObject dObj,String[] accIdArray,UniqueValueHolder ruleId) throws Exception
	{
		if(accIdArray != null)
		{			
			for (int i=0; i<accIdArray.length;i++)
			{
				Row ruleAccMappingRow = new Row("RuleAccountMapping"); // No I18N
				Long accountId = Long.parseLong(accIdArray[i]);
				ruleAccMappingRow.set("RULEID", ruleId); // No I18N
				ruleAccMappingRow.set("ACCOUNTID", accountId); // No I18N
				ruleAccMappingRow.set("INACTIVE", Boolean.FALSE);
				dObj.addRow(ruleAccMappingRow);
			}
		}
	}

}
