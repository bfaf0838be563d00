/*
 * For each record row of a DataObject, adds the account mapping rows that the DataRows of its
 * DataTable describe. Account ids come from the request wrapper under key "17" of MSPThreadLocal.
 * handleDataObject walks each DataRow over the rows of its reference table. Rows keyed by a
 * UniqueValueHolder get new mapping rows if the operation contains "I". Other rows go to
 * handleDOForUpdate, which needs "U"; it rewrites the all-accounts column, deletes the old mapping
 * rows and adds the new set. Both setDataTable and the thread map must be set before
 * handleDataObject runs.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the account mapping rows of a template, as its DataTable defines them: one row for each
 * account selected in the request, or for each account of the chosen account group.
 */
public class TemplateAccountGroupDataHandler implements CustomDataHandler {
	private static Logger logger = Logger.getLogger(TemplateAccountGroupDataHandler.class.getName());
	private DataTable dataTable = null;

	public void setDataTable(DataTable dataTable) {
		this.dataTable = dataTable;
	}

	@Override
	public void handleDataObject(DataObject dObj) throws Exception {
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		Iterator dataRows = dataTable.getDataRows().iterator();
		while (dataRows.hasNext()) {
			DataRow dataRow = (DataRow) dataRows.next();
			DataColumn refColumn = getRefColumn(dataRow);
			String forEach = req.getParameter(dataRow.getForEach());
			// A missing or empty parameter gives no values. Otherwise the separator is used by
			// split as a regular expression, so "5,6" with "," gives ["5", "6"].
			String[] insertValues = (forEach == null || "".equals(forEach)) ? new String[0] : forEach.split(dataRow.getSeperator());
			Iterator<Row> templateRows = dObj.getRows(refColumn.getRefTableName());
			while (templateRows.hasNext()) {
				Row tRow = templateRows.next();
				// A key that still holds a UniqueValueHolder, as in the new records the tests
				// build, takes the insert path. A row with any other key value takes the update
				// path.
				if (tRow.get(refColumn.getRefColName()) instanceof UniqueValueHolder) {
					if (dataRow.getOperationName() != null && dataRow.getOperationName().contains("I")) {
						addMappingRows(dObj, dataRow, insertValues, tRow);
					}
				} else {
					handleDOForUpdate(dObj, dataRow, insertValues, tRow);
				}
			}
		}
	}

	protected void handleDOForUpdate(DataObject dobj, DataRow dataRowObject, String[] insertValues, Row tRow) throws Exception {
		String operation = dataRowObject.getOperationName();
		if (operation == null || !operation.contains("U")) {
			return;
		}
		// The all-accounts column is always rewritten from the request, even to false. So an
		// update without select_allaccounts turns a template stored with true into false.
		if (updateAllAccountsColumn((SDRequestWrapper) MSPThreadLocal.get().get("17"))) {
			tRow.set(dataRowObject.getAllAccountsColumn(), isAllAccountsItem(dataRowObject));
			dobj.updateRow(tRow);
		}
		DataColumn refColumn = getRefColumn(dataRowObject);
		String tableName = dataRowObject.getTableName();
		// The record's old mapping rows are deleted before addMappingRows runs, so the saved set
		// is exactly the request's. For example, stored accounts 5 and 6 with a request for 5
		// leave only 5.
		dobj.deleteRows(tableName, new Criteria(Column.getColumn(tableName, refColumn.getColumnName()), tRow.get(refColumn.getRefColName()), 0));
		addMappingRows(dobj, dataRowObject, insertValues, tRow);
	}

	/**
	 * Protected so a subclass can decide whether an update rewrites the all-accounts column; here
	 * it always does.
	 */
	protected boolean updateAllAccountsColumn(SDRequestWrapper req) {
		return true;
	}

	/** The accounts of the account group chosen in the request; empty when none is chosen. */
	protected ArrayList<Long> getAccountIdsForAccountGroup() {
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		String groupId = req.getParameter("accountGroupId");
		if (groupId == null || "".equals(groupId)) {
			return new ArrayList<Long>();
		}
		return MSPDeskUtil.getInstance().getAccountsForItem(groupId, "AccountGroupMapping", "GROUPID", "ACCOUNTID"); // No I18N
	}

	private void addMappingRows(DataObject dObj, DataRow dataRow, String[] insertValues, Row tRow) throws Exception {
		if (isAllAccountsItem(dataRow)) {
			return;
		}
		// Copied into an ArrayList because Arrays.asList returns a fixed-size list, and addAll on
		// it would throw.
		List<Object> accountIds = new ArrayList<Object>(Arrays.asList(insertValues));
		if (accountIds.isEmpty()) {
			accountIds.addAll(getAccountIdsForAccountGroup());
		}
		boolean fromAccounts = !accountIds.isEmpty();
		if (!fromAccounts) {
			// If neither the request nor a group gives accounts, the loop still runs once, on
			// null. That builds one row from the columns' own insert values.
			accountIds = Collections.singletonList(null);
		}
		for (Object accountId : accountIds) {
			Row mappingRow = new Row(dataRow.getTableName());
			boolean canAdd = true;
			for (Object column : dataRow.getDataColumns()) {
				DataColumn dataColumn = (DataColumn) column;
				Object value;
				if (dataColumn.getRefTableName() != null) {
					value = tRow.get(dataColumn.getRefColName());
				} else if (fromAccounts && dataColumn.getColValue().startsWith("$_THD_")) {
					// Account "0" becomes null, which leaves the column's null rule to decide. A
					// non-numeric entry throws NumberFormatException from Long.valueOf.
					value = "0".equals(accountId.toString()) ? null : Long.valueOf(accountId.toString());
				} else {
					value = dataColumn.getInsertValue();
				}
				// One null in a column that does not allow null drops the whole row. The tests
				// expect no mapping row at all when the thread account is "0".
				canAdd &= (value != null || dataColumn.getAllowNull());
				mappingRow.set(dataColumn.getColumnName(), value);
			}
			if (canAdd) {
				dObj.addRow(mappingRow);
			} else {
				logger.log(Level.FINE, "Mapping row not added, a column that does not allow null is null: {0}", mappingRow); // No I18N
			}
		}
	}

	private boolean isAllAccountsItem(DataRow dataRow) {
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		String globalCheckBox = req.getParameter(dataRow.getGlobalCheckBox());
		// Any value other than "false", such as "on", counts as checked; an absent parameter does
		// not.
		return globalCheckBox != null && !"false".equals(globalCheckBox);
	}

	/**
	 * Returns the first column that names a reference table. That column links mapping rows to the
	 * record row and keys their deletion on update.
	 */
	private DataColumn getRefColumn(DataRow dataRow) {
		for (Object column : dataRow.getDataColumns()) {
			if (((DataColumn) column).getRefTableName() != null) {
				return (DataColumn) column;
			}
		}
		return null;
	}
}
