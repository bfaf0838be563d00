/*
 * Describes one column of a row to be written: a literal value, a value looked up in
 * MSPThreadLocal when the literal starts with "$_THD_", or a reference to another table's column.
 * DataRow creates these through its two addColumn overloads, and the overload's argument list
 * picks the constructor. Callers read getInsertValue for the value to store. Thread-local values
 * are resolved when getInsertValue is called, not when the column is built, so the same column can
 * return different values on different threads.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

public class DataColumn
{
    /* To store Absolute values in Column */
    public DataColumn(String tableName, String colName, String colValue, boolean allowNull, String defaultValue)
    {
        this.tableName = tableName;
        this.colName = colName;
        this.colValue = colValue;
        // colValue must be non-null here. A "$_THD_" prefix marks it as a placeholder that
        // getInsertValue resolves later, not a literal.
        if(colValue.startsWith("$_THD_"))
        {
            this.fromThreadLocal = true;
        }
        this.allowNull = allowNull;
        this.defaultValue = defaultValue;
    }

    /* To store Foreign Key values in Column */
    public DataColumn(String tableName, String colName, String refTblName, String refColName, boolean allowNull, String defaultValue)
    {
        // colValue stays null, and toString uses that to tell a reference column from a value
        // column; fromThreadLocal also stays false.
        this.tableName = tableName;
        this.colName = colName;
        this.refTblName = refTblName;
        this.refColName = refColName;
        this.allowNull = allowNull;
        this.defaultValue = defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getTableName()
    {
        return this.tableName;
    }

    public String getColumnName()
    {
        return this.colName;
    }

    public Object getInsertValue()
    {
        if(this.fromThreadLocal)
        {
            String threadVariable = null;
            // The "$_THD_ACCOUNT_ID" placeholder maps to key "1". Every other placeholder drops
            // the six-character "$_THD_" prefix, so "$_THD_FOO" is looked up as "FOO".
            if (colValue.equalsIgnoreCase("$_THD_ACCOUNT_ID")) {
                threadVariable = "1";
            } else {
                threadVariable = colValue.substring(6, colValue.length());
            }
            Object columnValue = MSPThreadLocal.get().get(threadVariable);
            // A stored string "0" is returned as null. A missing key falls back to defaultValue,
            // which may itself be null.
            if(columnValue != null)
            {
                if("0".equals(columnValue))
                {
                    columnValue = null;
                }
            }
            else
            {
                // If not available in thread local, then use default value
                columnValue = this.defaultValue;
            }
            return columnValue;
        }
        // Normal value, so return it directly.
        return this.colValue;
    }

    public String getColValue()
    {
        return this.colValue;
    }

    public String getRefTableName()
    {
        return this.refTblName;
    }

    public String getRefColName()
    {
        return this.refColName;
    }

    public boolean getAllowNull()
    {
        return this.allowNull;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder("Column :: "+
            "Name :" + this.colName);
        if (this.colValue == null) {
            str.append(" RefTableName :" + this.refTblName);
            str.append(" RefColumnName :" + this.refColName);
        } else {
            str.append(" value :"+this.colValue);
        }

        str.append(" defaultValue :"+this.defaultValue);
        str.append(" allowNull :"+this.allowNull);
        str.append("\n");
        return str.toString();
    }

    private String tableName = null;
    private String colName = null;
    private String colValue = null;
    private String refTblName = null;
    private String refColName = null;
    private boolean allowNull = false;
    private boolean fromThreadLocal = false;
    private String defaultValue = null;
}
