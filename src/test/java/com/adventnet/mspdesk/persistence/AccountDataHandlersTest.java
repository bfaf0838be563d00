/*
 * Drives each account handler the way the persistence layer would, on records built by TestStore.
 * It checks the mapping rows the handlers add, both in the DataObject and, after
 * DataAccess.update, in the store. request sets the thread map before each handler call, because
 * the handlers read the request and account from MSPThreadLocal; clearThread resets the map after
 * each test. rows and stored turn rows into "a:b" strings, so one assertEquals can check a table's
 * contents in order.
 */
package com.adventnet.mspdesk.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TestStore;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AccountDataHandlersTest
{
    /** Sets the thread as the host does for a request of the user in the account. */
    private static MockHttpServletRequest request(String user, String accountId, String... params)
    {
        // Only keys "1", "15" and "17" are set, so code that reads any other key of the thread map
        // gets null. params come as name, value pairs.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteUser(user);
        for (int i = 0; i < params.length; i += 2)
        {
            request.setParameter(params[i], params[i + 1]);
        }
        HashMap resources = new HashMap();
        resources.put("1", accountId);
        resources.put("15", request);
        resources.put("17", new SDRequestWrapper(request));
        MSPThreadLocal.set(resources);
        return request;
    }

    /** column values of the table's rows, each row's values joined by ":". */
    private static List<String> rows(DataObject dObj, String tableName, String... columns)
    {
        List<String> values = new ArrayList<String>();
        Iterator<Row> rows = dObj.getRows(tableName);
        while (rows.hasNext())
        {
            Row row = rows.next();
            StringBuilder value = new StringBuilder();
            for (String column : columns)
            {
                // A null column value prints as "null". A row with TECHNICIANID 201, ACCOUNTID 9
                // and autoid 501 reads "201:9:501".
                value.append(value.length() == 0 ? "" : ":").append(row.get(column));
            }
            values.add(value.toString());
        }
        return values;
    }

    private static List<String> stored(String tableName, String keyColumn, Object key, String... columns)
    {
        // Reads the store, not the DataObject, so it shows what DataAccess.update actually saved.
        return rows(DataAccess.get(tableName, new Criteria(Column.getColumn(tableName, keyColumn), key, 0)), tableName, columns);
    }

    @AfterEach
    void clearThread()
    {
        // Without this reset, a later test on the same thread would still see this test's request
        // and account.
        MSPThreadLocal.set(null);
    }

    @Test
    void newSiteGetsItsGeneralDepartment() throws Exception
    {
        DataObject site = TestStore.newRecord("SiteDefinition", "SITEID", new UniqueValueHolder());
        new SiteDepartmentHandler().handleDataObject(site);
        DataAccess.update(site);
        // Read after DataAccess.update, so the lookup uses the key that the saved site row ends up
        // with.
        Object siteId = site.getRow("SiteDefinition").get("SITEID");
        assertEquals(List.of("General"), stored("DepartmentDefinition", "SITEID", siteId, "DEPTNAME"));
    }

    @Test
    void newDomainIsMappedToTheAccountAndSharedWithTheSelected() throws Exception
    {
        // Thread account 2 becomes the domain's owner. The "#----#"-separated 3 and 4 become the
        // accounts it is shared with.
        request("jane", "2", "selectedAccounts", "3#----#4");
        DataObject domain = TestStore.newRecord("DomainInfo", "DOMAINID", new UniqueValueHolder());
        new DomainAccountMappingHandler().handleDataObject(domain);
        DataAccess.update(domain);
        Object domainId = domain.getRow("DomainInfo").get("DOMAINID");
        assertEquals(List.of("2"), stored("DomainAccountMapping", "DOMAINID", domainId, "ACCOUNTID"));
        assertEquals(List.of("3", "4"), stored("SharedDomainAccMapping", "DOMAINID", domainId, "ACCOUNTID"));

        // Without selectedAccounts, only the owner row is added and no shared table appears.
        request("jane", "2");
        domain = TestStore.newRecord("DomainInfo", "DOMAINID", new UniqueValueHolder());
        new DomainAccountMappingHandler().handleDataObject(domain);
        assertEquals(List.of("2"), rows(domain, "DomainAccountMapping", "ACCOUNTID"));
        assertFalse(domain.containsTable("SharedDomainAccMapping"));
    }

    private static DataObject newRule(String name) throws Exception
    {
        DataObject rule = TestStore.newRecord("RuleData", "RULEID", new UniqueValueHolder(), "RULENAME", name);
        new RuleAccountMappingHandler().handleDataObject(rule);
        return rule;
    }

    @Test
    void ruleIsMappedToItsAccountsOrToAll() throws Exception
    {
        request("jane", "2", "ruleSelAccounts", "2,3");
        DataObject rule = newRule("Printers");
        DataAccess.update(rule);
        assertEquals(List.of("false"), rows(rule, "RuleData", "ALL_ACCOUNTS"));
        // Each listed account gets a mapping row with INACTIVE false, and ALL_ACCOUNTS stays
        // false.
        assertEquals(List.of("2:false", "3:false"), stored("RuleAccountMapping", "RULEID", rule.getRow("RuleData").get("RULEID"), "ACCOUNTID", "INACTIVE"));
        request("jane", "2", "ruleSelAccounts", "2,x");
        // A non-numeric entry fails the whole handler call. newRule never updates, so nothing is
        // stored.
        assertThrows(NumberFormatException.class, () -> newRule("Scanners"));

        // copyRuleAccs maps a rule name to its accounts. "4" maps the copy to account 4, while an
        // empty string makes the copy an all-accounts rule.
        HashMap copied = new HashMap();
        copied.put("Printers copy", "4");
        copied.put("Network copy", "");
        request("jane", "2").setAttribute("copyRuleAccs", copied);
        rule = newRule("Printers copy");
        assertEquals(List.of("false"), rows(rule, "RuleData", "ALL_ACCOUNTS"));
        assertEquals(List.of("4"), rows(rule, "RuleAccountMapping", "ACCOUNTID"));
        rule = newRule("Network copy");
        assertEquals(List.of("true"), rows(rule, "RuleData", "ALL_ACCOUNTS"));
        assertFalse(rule.containsTable("RuleAccountMapping"));

        // With no account list at all, the rule applies to every account and gets no mapping rows.
        request("jane", "2");
        rule = newRule("Everyone");
        assertEquals(List.of("true"), rows(rule, "RuleData", "ALL_ACCOUNTS"));
        assertFalse(rule.containsTable("RuleAccountMapping"));
    }

    @Test
    void roleRowsGetTheAccountOfTheirSite() throws Exception
    {
        // Site 121 belongs to account 12, and department 1211 is in site 121. So both role rows
        // resolve to account 12, the department row through its site.
        TestStore.insert("AccountSiteMapping", "ACCOUNTID", 12L, "SITEID", 121L);
        TestStore.insert("DepartmentDefinition", "DEPTID", 1211L, "SITEID", 121L);
        DataObject siteRole = TestStore.newRecord("SiteRoleToUserMapping", "SITEID", 121L);
        new OrgRolesAccMappingHandler().handleDataObject(siteRole);
        assertEquals(List.of("12"), rows(siteRole, "SiteRoleToUserMapping", "ACCOUNTID"));
        DataObject deptRole = TestStore.newRecord("DeptRoleToUserMapping", "DEPTID", 1211L);
        new OrgRolesAccMappingHandler().handleDataObject(deptRole);
        assertEquals(List.of("12"), rows(deptRole, "DeptRoleToUserMapping", "ACCOUNTID"));
        DataObject regionRole = TestStore.newRecord("RegionRoleToUserMapping", "REGIONID", 1L);
        new OrgRolesAccMappingHandler().handleDataObject(regionRole);
        // A region role has no site to go through, so its ACCOUNTID stays null.
        assertNull(regionRole.getRow("RegionRoleToUserMapping").get("ACCOUNTID"));
    }

    @Test
    void newAccountIsMappedToItsAdministrators() throws Exception
    {
        // Each entry gives the user id, login, role, and whether the user also gets
        // ViewAssociatedAccountData. Each PortalUsers id is the user id plus 300.
        Object[][] users = {{201L, "boss", "SDAdmin", true}, {202L, "helper", "SDAdmin", false}, {203L, "acc", "SDAccountAdmin", true}, {204L, "tech", "SDTechnician", true}};
        for (Object[] user : users)
        {
            TestStore.insert("SDUser", "USERID", user[0], "LOGINNAME", user[1], "FIRSTNAME", user[1]);
            TestStore.insert("SDUserRole", "USERID", user[0], "ROLENAME", user[2]);
            if ((Boolean) user[3])
            {
                TestStore.insert("SDUserRole", "USERID", user[0], "ROLENAME", "ViewAssociatedAccountData");
            }
            TestStore.insert("PortalUsers", "ID", (Long) user[0] + 300, "USERID", user[0]);
        }
        // When acc, an account admin, creates account 9, boss and acc are mapped. helper (SDAdmin
        // without the view role) and tech are not.
        request("acc", "0");
        DataObject account = TestStore.newRecord("AccountDefinition", "ORG_ID", 9L);
        new TechAccMapHandler().handleDataObject(account);
        List<String> mapped = rows(account, "TechnicianAccountMapping", "TECHNICIANID", "ACCOUNTID", "TECHNICIANID_AUTOID");
        // Sorted so the assertion does not depend on the order in which the handler adds rows.
        mapped.sort(null);
        assertEquals(List.of("201:9:501", "203:9:503"), mapped);

        // When a technician creates account 10, only boss is mapped, not the creator.
        request("tech", "0");
        account = TestStore.newRecord("AccountDefinition", "ORG_ID", 10L);
        new TechAccMapHandler().handleDataObject(account);
        assertEquals(List.of("201:10:501"), rows(account, "TechnicianAccountMapping", "TECHNICIANID", "ACCOUNTID", "TECHNICIANID_AUTOID"));
    }

    private static ReqTemplateAccountDataHandler templateHandler()
    {
        // The same DataTable as in Example: ServiceTempAccMapping rows from associated_accounts,
        // with TEMPLATEID from the template row and ACCOUNTID from each listed account.
        DataTable table = new DataTable("RequestTemplate_List");
        DataRow mapping = table.addRow("ServiceTempAccMapping", "associated_accounts", ",", "IU", "select_allaccounts", "ALL_ACCOUNTS");
        mapping.addColumn("TEMPLATEID", "RequestTemplate_List", "TEMPLATEID", false, null);
        mapping.addColumn("ACCOUNTID", "$_THD_ACCOUNT_ID", false, null);
        ReqTemplateAccountDataHandler handler = new ReqTemplateAccountDataHandler();
        handler.setDataTable(table);
        return handler;
    }

    private static DataObject newTemplate() throws Exception
    {
        // A UniqueValueHolder key sends the template down the insert path.
        DataObject template = TestStore.newRecord("RequestTemplate_List", "TEMPLATEID", new UniqueValueHolder(), "IS_CATALOG_TEMPLATE", true);
        templateHandler().handleDataObject(template);
        return template;
    }

    @Test
    void newTemplateIsMappedToTheSelectedAccounts() throws Exception
    {
        // Listed accounts 5 and 6 each get a mapping row.
        request("jane", "2", "associated_accounts", "5,6");
        DataObject template = newTemplate();
        DataAccess.update(template);
        assertEquals(List.of("5", "6"), stored("ServiceTempAccMapping", "TEMPLATEID", template.getRow("RequestTemplate_List").get("TEMPLATEID"), "ACCOUNTID"));

        // With no account list, the accounts of group 31 in AccountGroupMapping are used instead.
        TestStore.insert("AccountGroupMapping", "GROUPID", 31L, "ACCOUNTID", 7L);
        TestStore.insert("AccountGroupMapping", "GROUPID", 31L, "ACCOUNTID", 8L);
        request("jane", "2", "accountGroupId", "31");
        assertEquals(List.of("7", "8"), rows(newTemplate(), "ServiceTempAccMapping", "ACCOUNTID"));

        // With neither a list nor a group, one row gets the thread account 2. With thread account
        // "0", no row is added at all.
        request("jane", "2");
        assertEquals(List.of("2"), rows(newTemplate(), "ServiceTempAccMapping", "ACCOUNTID"));
        request("jane", "0");
        assertFalse(newTemplate().containsTable("ServiceTempAccMapping"));
        // A checked select_allaccounts overrides the list, so no mapping rows are added.
        request("jane", "2", "associated_accounts", "5", "select_allaccounts", "on");
        assertFalse(newTemplate().containsTable("ServiceTempAccMapping"));
    }

    @Test
    void updatedServiceTemplateLosesTheAccountsTakenOff() throws Exception
    {
        // Starts as an all-accounts template that is also mapped, with workflows, to accounts 5
        // and 6.
        TestStore.insert("RequestTemplate_List", "TEMPLATEID", 401L, "IS_CATALOG_TEMPLATE", true, "ALL_ACCOUNTS", true);
        for (long account = 5; account <= 6; account++)
        {
            TestStore.insert("ServiceTempAccMapping", "TEMPLATEID", 401L, "ACCOUNTID", account);
            TestStore.insert("ServiceCatalogWorkflow", "TEMPLATEID", 401L, "ACCOUNTID", account);
        }
        request("jane", "2", "associated_accounts", "5");
        // Read from the store, so its key is a real value and the handler takes the update path.
        DataObject template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), 401L, 0));
        templateHandler().handleDataObject(template);
        DataAccess.update(template);
        // With no select_allaccounts parameter, ALL_ACCOUNTS becomes false. Account 6's mapping is
        // dropped and its workflow is deleted as well.
        assertEquals(List.of("false"), stored("RequestTemplate_List", "TEMPLATEID", 401L, "ALL_ACCOUNTS"));
        assertEquals(List.of("5"), stored("ServiceTempAccMapping", "TEMPLATEID", 401L, "ACCOUNTID"));
        assertEquals(List.of("5"), stored("ServiceCatalogWorkflow", "TEMPLATEID", 401L, "ACCOUNTID"));
    }
}
