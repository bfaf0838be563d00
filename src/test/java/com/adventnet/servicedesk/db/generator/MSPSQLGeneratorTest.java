/*
 * Checks how MSPSQLGenerator narrows a SelectQuery by account, comparing the SQL text of the stub
 * query classes with expected strings. Each test first fills a resource map through thread, which
 * hands it to MSPThreadLocal.set. It then calls narrow, which runs getQueryForMSP on the query and
 * prints the result. clearThread resets the thread-local after every test, so a test that sets
 * nothing starts with null resources. Rows inserted through TestStore go to the static in-memory
 * DataAccess store, which no test clears, so they stay for tests that run later in the same JVM.
 */
package com.adventnet.servicedesk.db.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.TestStore;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class MSPSQLGeneratorTest
{
    /**
     * Expected join text when WorkOrder queries are narrowed; an INNER JOIN drops work orders
     * whose site has no AccountSiteMapping row.
     */
    private static final String REQUESTS_JOIN = "INNER JOIN AccountSiteMapping ON WorkOrder.SITEID=AccountSiteMapping.SITEID";
    /**
     * A LEFT JOIN keeps solutions with no SolutionAccMapping row, and the expected criteria then
     * match those rows through ACCOUNTID IS NULL.
     */
    private static final String SOLUTIONS_JOIN = "LEFT JOIN SolutionAccMapping ON Solution.SOLUTIONID=SolutionAccMapping.SOLUTIONID";

    /**
     * Puts the arguments under the keys "1", "10", "11" and "12", always the list [2, 3] under
     * "13" and false under "14", then hands the map to MSPThreadLocal.set. The map is returned so
     * that a test can add "15" or change "14" afterwards.
     */
    private static HashMap thread(String page, String accountId, boolean admin, Map params)
    {
        HashMap resources = new HashMap();
        resources.put("1", accountId);
        resources.put("10", page);
        resources.put("11", admin);
        resources.put("12", params);
        resources.put("13", new ArrayList(Arrays.asList(2L, 3L)));
        resources.put("14", false);
        MSPThreadLocal.set(resources);
        return resources;
    }

    /**
     * A new generator is made on every call, so only static and thread-local state carries from
     * one call to the next.
     */
    private static String narrow(SelectQuery query)
    {
        return new MSPSQLGenerator().getQueryForMSP(query).toString();
    }

    private static String narrow(String table)
    {
        // Starts from a plain SELECT * on the table, with no joins or criteria.
        return narrow(new SelectQueryImpl(Table.getTable(table)));
    }

    /**
     * Parameters alternate name and value, and an odd count throws at the last name. The remote
     * user matches an SDUser LOGINNAME only where a test inserted one, as for "guest".
     */
    private static MockHttpServletRequest request(String user, String... params)
    {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(user);
        for (int i = 0; i < params.length; i += 2)
        {
            request.setParameter(params[i], params[i + 1]);
        }
        return request;
    }

    @AfterEach
    void clearThread()
    {
        // Leaves no resources behind, so the next test starts with none.
        MSPThreadLocal.set(null);
    }

    @Test
    void oneAccountJoinsTheAccountTableAndNarrowsToIt()
    {
        // Account "5" is expected as a quoted literal because the stub Criteria quotes String
        // values.
        thread("/WOListView.do", "5", false, null);
        assertEquals("SELECT * FROM WorkOrder " + REQUESTS_JOIN + " WHERE AccountSiteMapping.ACCOUNTID = '5'", narrow("WorkOrder"));
    }

    @Test
    void allAccountsNarrowToTheTechniciansAccounts()
    {
        // Account "0" is expected to give an IN over the list put under "13", printed unquoted
        // because its elements are Longs.
        thread("/WOListView.do", "0", false, null);
        assertEquals("SELECT * FROM WorkOrder " + REQUESTS_JOIN + " WHERE AccountSiteMapping.ACCOUNTID IN (2,3)", narrow("WorkOrder"));
    }

    @Test
    void globalItemsAreKeptBesideTheAccounts()
    {
        thread("/SolutionsView.do", "5", false, null);
        assertEquals("SELECT * FROM Solution " + SOLUTIONS_JOIN
            + " WHERE (SolutionAccMapping.ACCOUNTID = '5') OR (SolutionAccMapping.ACCOUNTID IS NULL)", narrow("Solution"));

        // With account "0", the expected form filters Solution by SOLUTIONID IN a DISTINCT
        // subquery instead of joining directly. A solution mapped to both accounts 2 and 3
        // therefore still appears once.
        thread("/SolutionsView.do", "0", false, null);
        assertEquals("SELECT * FROM Solution WHERE Solution.SOLUTIONID IN (SELECT DISTINCT Solution.SOLUTIONID FROM Solution "
            + SOLUTIONS_JOIN + " WHERE (SolutionAccMapping.ACCOUNTID IN (2,3)) OR (SolutionAccMapping.ACCOUNTID IS NULL))", narrow("Solution"));
    }

    @Test
    void queriesThatNeedNoAccountCriteriaStayAsTheyAre()
    {
        // SiteDefinition on /SiteDef.do stays unchanged; pageLookups shows that this page is
        // site-restricted.
        thread("/SiteDef.do", "0", false, null);
        assertEquals("SELECT * FROM SiteDefinition", narrow("SiteDefinition"));

        // With the admin flag set and account "0", WorkOrder is expected to get no join and no
        // criteria.
        thread("/WOListView.do", "0", true, null);
        assertEquals("SELECT * FROM WorkOrder", narrow("WorkOrder"));

        // A table this page does not narrow, here Solution on /WOListView.do, is left unchanged.
        thread("/WOListView.do", "5", false, null);
        assertEquals("SELECT * FROM Solution", narrow("Solution"));
        // A query that already joins AccountSiteMapping (type 2 prints as INNER) is expected to
        // get no second join and no WHERE.
        SelectQuery joined = new SelectQueryImpl(Table.getTable("WorkOrder"));
        joined.addJoin(new Join("WorkOrder", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, "WorkOrder", "AccountSiteMapping", 2));
        assertEquals("SELECT * FROM WorkOrder " + REQUESTS_JOIN, narrow(joined));

        // The stored guest user with the SDGuest role keeps the catalog query unnarrowed. The tech
        // request in the next test has no SDUser row and gets the join.
        TestStore.insert("SDUser", "USERID", 901L, "LOGINNAME", "guest");
        TestStore.insert("SDUserRole", "USERID", 901L, "ROLENAME", "SDGuest");
        MockHttpServletRequest guestRequest = request("guest", "mode", "list");
        // The request is added under "15" through the returned map after the map has been set.
        thread("/ServiceCatalog.do", "5", false, MSPSQLGenerator.getParamMap("/ServiceCatalog.do", guestRequest)).put("15", guestRequest);
        assertEquals("SELECT * FROM RequestTemplate_List", narrow("RequestTemplate_List"));
    }

    @Test
    void dynamicAndParameterPagesFindTheirGenerators()
    {
        // A REST path that carries an id is expected to narrow WorkOrder just as /WOListView.do
        // does.
        thread("/api/v3/requests/12", "5", false, null);
        assertEquals("SELECT * FROM WorkOrder " + REQUESTS_JOIN + " WHERE AccountSiteMapping.ACCOUNTID = '5'", narrow("WorkOrder"));

        MockHttpServletRequest techRequest = request("tech", "mode", "list");
        // With mode=list, the catalog for a user without stored rows is expected to join
        // ServiceTempAccMapping on TEMPLATEID and match account "5".
        thread("/ServiceCatalog.do", "5", false, MSPSQLGenerator.getParamMap("/ServiceCatalog.do", techRequest)).put("15", techRequest);
        assertEquals("SELECT * FROM RequestTemplate_List INNER JOIN ServiceTempAccMapping ON RequestTemplate_List.TEMPLATEID=ServiceTempAccMapping.TEMPLATEID"
            + " WHERE ServiceTempAccMapping.ACCOUNTID = '5'", narrow("RequestTemplate_List"));
    }

    @Test
    void inactiveAccountsAreLeftOutWhenIntercepted()
    {
        // Without the flag and with no thread resources, AccountDefinition stays unnarrowed.
        SelectQuery accounts = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        assertEquals("SELECT * FROM AccountDefinition", narrow(accounts));
        // The flag is set through a static setter, so finally resets it even when an assertion
        // fails, which keeps it out of other tests.
        MSPSQLGenerator.setInterceptSQLForAccountInactiveCriteria(true);
        try
        {
            // With the flag set, AccountDefinition gains INACTIVE = false. The value prints
            // unquoted, so it is not a String. WorkOrder still gets no account criteria while no
            // resources are set.
            assertEquals("SELECT * FROM AccountDefinition WHERE AccountDefinition.INACTIVE = false", narrow(accounts));
            assertEquals("SELECT * FROM WorkOrder", narrow("WorkOrder"));
        }
        finally
        {
            MSPSQLGenerator.setInterceptSQLForAccountInactiveCriteria(false);
        }
    }

    @Test
    void pageLookups()
    {
        // Only mode=list gives the catalog page a parameter map; mode=edit, and a page with no
        // parameters, give null.
        Map params = MSPSQLGenerator.getParamMap("/ServiceCatalog.do", request("tech", "mode", "list"));
        assertEquals("{mode=list}", String.valueOf(params));
        assertNull(MSPSQLGenerator.getParamMap("/ServiceCatalog.do", request("tech", "mode", "edit")));
        assertNull(MSPSQLGenerator.getParamMap("/WOListView.do", request("tech")));

        // The session attribute name depends on the page: the solutions page has its own, and the
        // catalog with its list parameters shares the requests' persistentAccountId.
        assertEquals("persistentAccountId", MSPSQLGenerator.getSessionAttribute("/WOListView.do", null));
        assertEquals("solutionAccountId", MSPSQLGenerator.getSessionAttribute("/SolutionsView.do", null));
        assertEquals("persistentAccountId", MSPSQLGenerator.getSessionAttribute("/ServiceCatalog.do", params));

        assertTrue(MSPSQLGenerator.isSiteRestricted("/SiteDef.do", null));
        assertFalse(MSPSQLGenerator.isSiteRestricted("/WOListView.do", null));
        // Requester access on the catalog needs the list parameter map; null parameters give
        // false.
        assertTrue(MSPSQLGenerator.isRequesterAccessible("/ServiceCatalog.do", params));
        assertFalse(MSPSQLGenerator.isRequesterAccessible("/ServiceCatalog.do", null));

        // /WOListView.do has one entry in its generator map, and an unknown page has no map at
        // all.
        assertEquals(1, MSPSQLGenerator.getGeneratorMapForClassName("/WOListView.do").size());
        assertNull(MSPSQLGenerator.getGeneratorMapForClassName("/Unknown.do"));
    }

    @Test
    void accountCriteriaAreAppendedUnlessAllAccountsMayBeSeen()
    {
        // The expected trace: with no resources set, false; account "5" with the admin flag, true;
        // account "0" with the admin flag, false; account "0" without the flag and with "14" set
        // to true, false; the same with "14" removed, still false.
        assertFalse(MSPSQLGenerator.canAppendAccountCriteria());
        thread("/WOListView.do", "5", true, null);
        assertTrue(MSPSQLGenerator.canAppendAccountCriteria());
        thread("/WOListView.do", "0", true, null);
        assertFalse(MSPSQLGenerator.canAppendAccountCriteria());
        thread("/WOListView.do", "0", false, null).put("14", true);
        assertFalse(MSPSQLGenerator.canAppendAccountCriteria());
        thread("/WOListView.do", "0", false, null).remove("14");
        assertFalse(MSPSQLGenerator.canAppendAccountCriteria());
    }

    @Test
    void accountCriteriaCoverTheSitesOfTheThreadsAccount()
    {
        // Site 81 belongs to account 8, so only sites 71 and 72 of account 7 are expected in the
        // list.
        TestStore.insert("AccountSiteMapping", "ACCOUNTID", 7L, "SITEID", 71L);
        TestStore.insert("AccountSiteMapping", "ACCOUNTID", 7L, "SITEID", 72L);
        TestStore.insert("AccountSiteMapping", "ACCOUNTID", 8L, "SITEID", 81L);
        thread("/WOListView.do", "7", false, null);
        // The thread's account "7" selects the sites, which are expected as an IN on the table and
        // column that were passed.
        assertEquals("WorkOrder.SITEID IN (71,72)", String.valueOf(MSPSQLGenerator.getAccountCriteria(1L, "WorkOrder", "SITEID")));
    }
}
