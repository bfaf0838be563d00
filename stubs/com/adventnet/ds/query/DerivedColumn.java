/* Stand-in for the query framework's DerivedColumn: a named subquery, used as the list of an IN. */
package com.adventnet.ds.query;

public class DerivedColumn
{
    public DerivedColumn(String columnName, SelectQuery subQuery)
    {
        this.columnName = columnName;
        this.subQuery = subQuery;
    }

    @Override
    public String toString()
    {
        return this.subQuery.toString();
    }

    private String columnName;
    private SelectQuery subQuery;
}
