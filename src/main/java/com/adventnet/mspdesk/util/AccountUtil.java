/*
 * Answers account questions from the stored mapping and organization tables. Each method runs its
 * own DataAccess query, and nothing is cached between calls. updateAccountInactiveCriteria changes
 * the query it is given instead of returning a result.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AccountUtil
{
    private static AccountUtil instance = new AccountUtil();

    public static AccountUtil getInstance()
    {
        return instance;
    }

    /** The account that the site belongs to, or null. */
    public Long getAccountForSite(Long siteId)
    {
        ArrayList<Long> accounts = MSPDeskUtil.getInstance().getAccountsForItem(String.valueOf(siteId), "AccountSiteMapping", "SITEID", "ACCOUNTID"); // No I18N
        // When a site has several mapping rows, only the first row read counts. No row gives null.
        return accounts.isEmpty() ? null : accounts.get(0);
    }

    /** Site id to account id, for every site of the given accounts; the user and the flag narrow nothing. */
    public Map getSitesForAccounts(Long[] accountIds, Long userId, boolean flag)
    {
        Map sites = new HashMap();
        Iterator<Row> siteRows = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, 8)).getRows("AccountSiteMapping"); // No I18N
        while (siteRows.hasNext())
        {
            Row siteRow = siteRows.next();
            // A site mapped to two of the given accounts keeps the account of the last row read,
            // since each put replaces the previous value.
            sites.put(siteRow.getLong("SITEID"), siteRow.getLong("ACCOUNTID"));
        }
        return sites;
    }

    /** The organization that runs the service desk for its accounts. */
    public Long getMSPOrganization()
    {
        Row orgRow = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ISMSP"), Boolean.TRUE, 0)).getRow("SDOrganization"); // No I18N
        // With no SDOrganization row flagged ISMSP the result is null. In the Example seed, it is
        // organization 1.
        return orgRow == null ? null : orgRow.getLong("ORG_ID");
    }

    /** A query that reads AccountDefinition gets the criteria that leaves out inactive accounts. */
    public void updateAccountInactiveCriteria(Query query)
    {
        // Queries that are not a SelectQuery, or that do not read AccountDefinition, are left
        // unchanged.
        if (query instanceof SelectQuery && ((SelectQuery) query).getTableList().contains(Table.getTable("AccountDefinition")))
        {
            SelectQuery selectQuery = (SelectQuery) query;
            Criteria activeCriteria = new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"), Boolean.FALSE, 0); // No I18N
            // ANDs the new criteria with any existing criteria instead of replacing it, so the
            // caller's filter still holds. Calling this twice adds the INACTIVE condition twice.
            selectQuery.setCriteria(selectQuery.getCriteria() == null ? activeCriteria : selectQuery.getCriteria().and(activeCriteria));
        }
    }
}
