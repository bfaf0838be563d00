/* Stand-in for the persistence framework's DataAccess: an in-memory database of Rows by table.
 * Values compare by their text, as a database compares '5' with 5. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess
{
    /** The stored rows of the table that match the criteria (all of them for null): the same Row objects. */
    public static synchronized DataObject get(String tableName, Criteria criteria)
    {
        DataObject dObj = new DataObject();
        for (Row row : rows(tableName))
        {
            if (criteria == null || criteria.matches(row))
            {
                dObj.addStoredRow(row);
            }
        }
        return dObj;
    }

    /** Saves the DataObject: its deletes first, then its added rows not stored yet, with their new keys generated. */
    public static synchronized void update(DataObject dObj)
    {
        for (Criteria criteria : dObj.getDeletes())
        {
            delete(criteria);
        }
        for (Row row : dObj.getAddedRows())
        {
            List<Row> tableRows = rows(row.getTableName());
            if (DataObject.containsRow(tableRows, row))
            {
                continue;
            }
            for (Map.Entry<String, Object> value : row.getValues().entrySet())
            {
                if (value.getValue() instanceof UniqueValueHolder)
                {
                    UniqueValueHolder holder = (UniqueValueHolder) value.getValue();
                    if (holder.getValue() == null)
                    {
                        holder.setValue(nextValue(row.getTableName(), value.getKey()));
                    }
                    value.setValue(holder.getValue());
                }
            }
            tableRows.add(row);
        }
    }

    /** Removes at once the rows of the criteria's table that match it. */
    public static synchronized void delete(Criteria criteria)
    {
        rows(criteria.getColumn().getTableAlias()).removeIf(criteria::matches);
    }

    private static Long nextValue(String tableName, String columnName)
    {
        long max = 0;
        for (Row row : rows(tableName))
        {
            Object value = row.get(columnName);
            if (value instanceof Number)
            {
                max = Math.max(max, ((Number) value).longValue());
            }
        }
        return max + 1;
    }

    private static List<Row> rows(String tableName)
    {
        return TABLES.computeIfAbsent(tableName, name -> new ArrayList<Row>());
    }

    private static final Map<String, List<Row>> TABLES = new HashMap<String, List<Row>>();
}
