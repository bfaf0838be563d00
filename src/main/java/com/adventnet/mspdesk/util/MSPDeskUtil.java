/*
 * Generic lookups used by the handlers, the tests and Example: account ids through any
 * item-to-account mapping table, the difference of two lists, and technicians by role name.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MSPDeskUtil
{
    private static MSPDeskUtil instance = new MSPDeskUtil();

    public static MSPDeskUtil getInstance()
    {
        return instance;
    }

    /** The accounts that the mapping table holds for the item. */
    public ArrayList<Long> getAccountsForItem(String itemId, String tableName, String itemColumn, String accountColumn)
    {
        ArrayList<Long> accounts = new ArrayList<Long>();
        // Works for any table that has an item column and an account column. Example asks
        // TechnicianAccountMapping for TECHNICIANID "102" and gets [2]. No matching rows give an
        // empty list, never null.
        Iterator<Row> rows = DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, itemColumn), itemId, 0)).getRows(tableName);
        while (rows.hasNext())
        {
            accounts.add(rows.next().getLong(accountColumn));
        }
        return accounts;
    }

    /** The elements of first that are not in second. */
    public ArrayList getArrayMinus(ArrayList first, ArrayList second)
    {
        // Works on a copy of first, so neither argument changes. removeAll drops every occurrence
        // of an element that second holds.
        ArrayList minus = new ArrayList(first);
        minus.removeAll(second);
        return minus;
    }

    /** User id to name, for the technicians who have the role. */
    public Map getTechsWithRole(String roleName)
    {
        Map techs = new HashMap();
        Iterator<Row> roleRows = DataAccess.get("SDUserRole", new Criteria(Column.getColumn("SDUserRole", "ROLENAME"), roleName, 0)).getRows("SDUserRole"); // No I18N
        while (roleRows.hasNext())
        {
            Long userId = roleRows.next().getLong("USERID");
            // Makes one SDUser lookup per role row. A user listed twice keeps one map entry, and a
            // user with no SDUser row maps to null.
            techs.put(userId, ServiceDeskUtil.getInstance().getUserName(userId));
        }
        return techs;
    }
}
