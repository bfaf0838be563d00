/* Stand-in for the query framework's Column: a column of a table (or of its alias). */
package com.adventnet.ds.query;

import java.util.Objects;

public class Column
{
    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName, false);
    }

    private Column(String tableAlias, String columnName, boolean distinct)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.distinct = distinct;
    }

    public String getTableAlias()
    {
        return this.tableAlias;
    }

    public String getColumnName()
    {
        return this.columnName;
    }

    public Column distinct()
    {
        return new Column(this.tableAlias, this.columnName, true);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Column && Objects.equals(this.tableAlias, ((Column) obj).tableAlias)
            && this.columnName.equals(((Column) obj).columnName);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.tableAlias, this.columnName);
    }

    @Override
    public String toString()
    {
        return (this.distinct ? "DISTINCT " : "") + this.tableAlias + "." + this.columnName;
    }

    private String tableAlias;
    private String columnName;
    private boolean distinct;
}
