/* Stand-in for the persistence framework's DataObject: rows by table in order, with the rows that it
 * adds, the rows updated and the deletes that DataAccess.update carries out. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject
{
    public void addRow(Row row)
    {
        rows(row.getTableName()).add(row);
        this.added.add(row);
    }

    public void updateRow(Row row)
    {
        List<Row> tableRows = rows(row.getTableName());
        if (!containsRow(tableRows, row))
        {
            tableRows.add(row);
        }
        if (!containsRow(this.added, row) && !containsRow(this.updated, row))
        {
            this.updated.add(row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria)
    {
        this.deletes.add(criteria);
    }

    public Row getRow(String tableName)
    {
        List<Row> tableRows = this.tables.get(tableName);
        return tableRows == null || tableRows.isEmpty() ? null : tableRows.get(0);
    }

    public Iterator<Row> getRows(String tableName)
    {
        List<Row> tableRows = this.tables.get(tableName);
        return tableRows == null ? Collections.<Row>emptyIterator() : tableRows.iterator();
    }

    public boolean containsTable(String tableName)
    {
        return this.tables.containsKey(tableName);
    }

    List<Row> getAddedRows()
    {
        return this.added;
    }

    List<Criteria> getDeletes()
    {
        return this.deletes;
    }

    void addStoredRow(Row row)
    {
        rows(row.getTableName()).add(row);
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder("DataObject");
        for (List<Row> tableRows : this.tables.values())
        {
            for (Row row : tableRows)
            {
                String mark = containsRow(this.added, row) ? "added" : containsRow(this.updated, row) ? "updated" : "";
                str.append("\n  ").append(String.format("%-8s", mark)).append(row);
            }
        }
        for (Criteria criteria : this.deletes)
        {
            str.append("\n  deleted ").append(criteria.getColumn().getTableAlias()).append(" WHERE ").append(criteria);
        }
        return str.toString();
    }

    private List<Row> rows(String tableName)
    {
        return this.tables.computeIfAbsent(tableName, name -> new ArrayList<Row>());
    }

    /** Whether the list holds this very Row object. */
    static boolean containsRow(List<Row> rows, Row row)
    {
        for (Row each : rows)
        {
            if (each == row)
            {
                return true;
            }
        }
        return false;
    }

    private Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private List<Row> added = new ArrayList<Row>();
    private List<Row> updated = new ArrayList<Row>();
    private List<Criteria> deletes = new ArrayList<Criteria>();
}
