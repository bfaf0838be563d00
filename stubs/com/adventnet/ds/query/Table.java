/* Stand-in for the query framework's Table: a table by name. */
package com.adventnet.ds.query;

public class Table
{
    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    private Table(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return this.tableName;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Table && this.tableName.equals(((Table) obj).tableName);
    }

    @Override
    public int hashCode()
    {
        return this.tableName.hashCode();
    }

    @Override
    public String toString()
    {
        return this.tableName;
    }

    private String tableName;
}
