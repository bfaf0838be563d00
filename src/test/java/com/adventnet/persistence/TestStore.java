/*
 * Builds a one-row DataObject from alternating column names and values, and can store it at once
 * through DataAccess.update.
 */
package com.adventnet.persistence;

/** Makes the records that a test hands to a handler or puts into the store. */
public class TestStore
{
    /** A DataObject with one new row of the table. */
    public static DataObject newRecord(String tableName, Object... columnsAndValues)
    {
        Row row = new Row(tableName);
        // Arguments alternate name and value: an odd count throws ArrayIndexOutOfBoundsException
        // at the last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < columnsAndValues.length; i += 2)
        {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dObj = new DataObject();
        dObj.addRow(row);
        return dObj;
    }

    public static void insert(String tableName, Object... columnsAndValues)
    {
        DataAccess.update(newRecord(tableName, columnsAndValues));
    }
}
