/*
 * Holds the columns to insert for one table row, plus per-row settings (forEach, seperator,
 * operationName, globalCheckBox, allAccountsColumn) that this class only stores and returns.
 * DataTable.addRow creates rows, and addColumn builds DataColumn objects stamped with this row's
 * table name, picking the literal or reference form by overload.
 */
package com.adventnet.mspdesk.persistence;

import java.util.ArrayList;

public class DataRow
{
    public DataRow(String tableName)
    {
        this.tableName = tableName;
    }
    public DataRow(String tableName,String forEach,String seperator,String operationName, String globalCheckBox, String allAccountsColumn)
    {
        this.tableName = tableName;
        this.forEach = forEach;
        this.seperator = seperator;
        this.operationName = operationName;
        this.globalCheckBox = globalCheckBox;
        this.allAccountsColumn = allAccountsColumn;
    }

    public String getTableName()
    {
        return this.tableName;
    }

    /**
     * Adds a literal or "$_THD_"-placeholder column; colValue must not be null, because DataColumn
     * checks its prefix.
     */
    public void addColumn(String colName, String colValue, boolean allowNull, String defaultValue)
    {
        this.dataColumn.add(new DataColumn(this.tableName, colName, colValue, allowNull, defaultValue));
    }

    public String getForEach()
    {
        return this.forEach;
    }

    public String getSeperator()
    {
        return this.seperator;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public String getGlobalCheckBox(){
        return globalCheckBox;
    }

    /**
     * Adds a reference column; its value is left null.
     */
    public void addColumn(String colName, String refTableName, String refColName, boolean allowNull, String defaultValue)
    {
        this.dataColumn.add(new DataColumn(this.tableName, colName, refTableName, refColName, allowNull, defaultValue));
    }

    /**
     * Replaces the whole column list with the caller's list object itself, so later changes to
     * that list show up here, and columns added earlier are dropped.
     */
    public void setDataColumns(ArrayList dataColumns)
    {
        this.dataColumn = dataColumns;
    }

    /**
     * Returns the live list, not a copy; its elements are DataColumn objects when it was filled
     * through addColumn.
     */
    public ArrayList getDataColumns()
    {

        return this.dataColumn;
    }

    public String getAllAccountsColumn()
    {
        return this.allAccountsColumn;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder("\tRow to Add Table :"+this.tableName +"\n");
        str.append(this.dataColumn+"\n");
        str.append(this.forEach+"\n");
        str.append(this.seperator+"\n");
        str.append(this.operationName+"\n");
        str.append(this.globalCheckBox+"\n");
        str.append(this.allAccountsColumn+"\n");
        return str.toString();
    }

    private String tableName = null;
    private String forEach = null;
    private String seperator = null;
    private String operationName = null;
    private String globalCheckBox = null;
    private String allAccountsColumn = null;
    private ArrayList dataColumn = new ArrayList();
}
