/* Stand-in for the persistence framework's Row: one row of a table, its values by column name. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;

public class Row
{
    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return this.tableName;
    }

    public void set(String columnName, Object value)
    {
        this.values.put(columnName, value);
    }

    public Object get(String columnName)
    {
        return this.values.get(columnName);
    }

    public Long getLong(String columnName)
    {
        Object value = get(columnName);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public Boolean getBoolean(String columnName)
    {
        Object value = get(columnName);
        return value == null ? null : Boolean.valueOf(value.toString());
    }

    LinkedHashMap<String, Object> getValues()
    {
        return this.values;
    }

    @Override
    public String toString()
    {
        return this.tableName + this.values;
    }

    private String tableName = null;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
}
