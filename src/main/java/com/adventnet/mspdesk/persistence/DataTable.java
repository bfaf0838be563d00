/*
 * Groups the rows to be added for one table. addRow builds a DataRow, appends it in call order and
 * returns it so the caller can add columns to it.
 */
package com.adventnet.mspdesk.persistence;

import java.util.ArrayList;

/** 
 * Defines each data for particular table.
 * A data table will contain more than one row.
 */
public class DataTable
{
    public DataTable(String tableName)
    {
        this.tableName = tableName;
    }

    /**
     * The row's table name comes from the argument, not from this table's own name, so the two can
     * differ.
     */
    public DataRow addRow(String tableName)
    {
        DataRow row = new DataRow(tableName);
        dataRows.add(row);
        return row;
    }

    public DataRow addRow(String tableName , String iterate, String seperator, String operationName, String globalCheckBox, String allAccountsColumn)
    {
        DataRow row = new DataRow(tableName, iterate, seperator, operationName, globalCheckBox, allAccountsColumn);
        dataRows.add(row);
        return row;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder("[ ForTable :"+this.tableName+"\n");
        str.append(this.dataRows);
        str.append(" ]");
        return str.toString();
    }

    /**
     * Returns the live list, in insertion order.
     */
    public ArrayList getDataRows()
    {
        return dataRows;
    }

    private ArrayList dataRows = new ArrayList();
    private String tableName = null;
}
