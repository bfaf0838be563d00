/* Stand-in for the query framework's SelectQueryImpl: a SELECT on a base table with its joins and
 * criteria, printed as SQL. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
    public SelectQueryImpl(Table baseTable)
    {
        this.baseTable = baseTable;
    }

    @Override
    public List<Table> getTableList()
    {
        List<Table> tables = new ArrayList<Table>();
        tables.add(this.baseTable);
        for (Join join : this.joins)
        {
            tables.add(Table.getTable(join.getReferencedTableName()));
        }
        return tables;
    }

    @Override
    public void addJoin(Join join)
    {
        this.joins.add(join);
    }

    @Override
    public Criteria getCriteria()
    {
        return this.criteria;
    }

    @Override
    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public void addSelectColumn(Column column)
    {
        this.selectColumns.add(column);
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder("SELECT ");
        str.append(this.selectColumns.isEmpty() ? "*" : String.join(", ", this.selectColumns.stream().map(Column::toString).toArray(String[]::new)));
        str.append(" FROM ").append(this.baseTable);
        for (Join join : this.joins)
        {
            str.append(" ").append(join);
        }
        if (this.criteria != null)
        {
            str.append(" WHERE ").append(this.criteria);
        }
        return str.toString();
    }

    private Table baseTable;
    private List<Join> joins = new ArrayList<Join>();
    private List<Column> selectColumns = new ArrayList<Column>();
    private Criteria criteria = null;
}
