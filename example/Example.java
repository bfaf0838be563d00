/*
 * Runs the account handlers end to end against the persistence store, in the order a server would.
 * seed writes the organizations, accounts, sites, users, roles and the one service template that
 * later steps look up. serve builds the MSPThreadLocal map for a request; every handler and
 * ServiceDeskUtil then read that map on this thread, so serve must run before any save. Each save
 * passes a DataObject through a handler and stores the result. The last steps update template 301
 * and print a WorkOrder query before and after MSPSQLGenerator rewrites it.
 */
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.persistence.CustomDataHandler;
import com.adventnet.mspdesk.persistence.DataRow;
import com.adventnet.mspdesk.persistence.DataTable;
import com.adventnet.mspdesk.persistence.DomainAccountMappingHandler;
import com.adventnet.mspdesk.persistence.OrgRolesAccMappingHandler;
import com.adventnet.mspdesk.persistence.ReqTemplateAccountDataHandler;
import com.adventnet.mspdesk.persistence.RuleAccountMappingHandler;
import com.adventnet.mspdesk.persistence.SiteDepartmentHandler;
import com.adventnet.mspdesk.persistence.TechAccMapHandler;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Plays the host server's part: seeds the store, takes a technician's request as the web container
 * would, sets MSPThreadLocal for it, runs each handler on the DataObject that the persistence
 * framework would hand it, saves it, and narrows a request list query to the account.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        // seed must come first, because serve looks up jane's user id, roles and technician
        // accounts in the rows it writes.
        seed();

        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ServiceCatalog.do");
        request.setServletPath("/ServiceCatalog.do");
        request.setRemoteUser("jane");
        // serve reads the account from the session attribute that MSPSQLGenerator names for the
        // page, and puts it under key "1" of the thread map. This value gets there only if that
        // name is persistentAccountId.
        request.getSession().setAttribute("persistentAccountId", "2");
        request.setParameter("mode", "list");
        // The handlers read these parameters through the request wrapper. Going by the tests,
        // selectedAccounts lists the accounts a domain is shared with, ruleSelAccounts a rule's
        // accounts, and associated_accounts those of the service template.
        request.setParameter("selectedAccounts", "3");
        request.setParameter("ruleSelAccounts", "2,3");
        request.setParameter("associated_accounts", "2");
        serve(request);

        // A UniqueValueHolder key marks each of these as a new record, the same way the tests
        // build new records.
        save("New site", new SiteDepartmentHandler(), row("SiteDefinition", "SITEID", new UniqueValueHolder(), "SITENAME", "Berlin"));
        save("New domain", new DomainAccountMappingHandler(), row("DomainInfo", "DOMAINID", new UniqueValueHolder(), "DOMAINNAME", "acme.example"));
        save("New rule", new RuleAccountMappingHandler(), row("RuleData", "RULEID", new UniqueValueHolder(), "RULENAME", "Printers"));
        // Site 12 is the site seed mapped to account 3 (3 + 9). The tests expect a site role row
        // to get the account of its site.
        save("New site role", new OrgRolesAccMappingHandler(), row("SiteRoleToUserMapping", "SITEID", 12L, "USERID", 102L));
        save("New account", new TechAccMapHandler(), row("AccountDefinition", "ORG_ID", 4L, "INACTIVE", false));

        DataTable templateTable = new DataTable("RequestTemplate_List");
        // Describes the ServiceTempAccMapping rows. Going by the tests, accounts come from
        // associated_accounts split at commas, and a select_allaccounts parameter marks the
        // template in ALL_ACCOUNTS instead of adding rows.
        DataRow mapping = templateTable.addRow("ServiceTempAccMapping", "associated_accounts", ",", "IU", "select_allaccounts", "ALL_ACCOUNTS");
        // TemplateAccountGroupDataHandler reads a column that names a reference table this way:
        // the value is copied from the template row, and the column links mapping rows to that
        // row.
        mapping.addColumn("TEMPLATEID", "RequestTemplate_List", "TEMPLATEID", false, null);
        // The $_THD_ prefix makes the column take each listed account id in turn. With no list,
        // the column keeps its own insert value.
        mapping.addColumn("ACCOUNTID", "$_THD_ACCOUNT_ID", false, null);
        ReqTemplateAccountDataHandler templateHandler = new ReqTemplateAccountDataHandler();
        templateHandler.setDataTable(templateTable);
        // Template 301 comes from the store with a real key, not a UniqueValueHolder. The tests
        // expect such an update to keep only the accounts in associated_accounts, here 2, dropping
        // account 3. They also expect ALL_ACCOUNTS to become false, since select_allaccounts is
        // not sent.
        save("Service template 301, account 3 taken off", templateHandler,
            DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), 301L, 0)));
        // The tests expect the workflow of a removed account to be deleted too, which leaves only
        // the workflow of account 2.
        System.out.println("Workflows left: " + DataAccess.get("ServiceCatalogWorkflow", null) + "\n");

        MockHttpServletRequest listRequest = new MockHttpServletRequest("GET", "/WOListView.do");
        listRequest.setServletPath("/WOListView.do");
        listRequest.setRemoteUser("jane");
        // Sharing the first request's session gives the list request the same account, 2. serve
        // replaces the thread map with one built for this page.
        listRequest.setSession(request.getSession());
        serve(listRequest);
        // Built with no account criteria, so the two printed queries show exactly what
        // getQueryForMSP adds.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        System.out.println("Request list query:\n  " + query);
        System.out.println("For account 2:\n  " + new MSPSQLGenerator().getQueryForMSP(query));
    }

    /** Sets MSPThreadLocal for the request, as the host's request filter does. */
    private static void serve(MockHttpServletRequest request)
    {
        String page = request.getServletPath();
        // The page's parameters, read from the request, go under key "12" and into the printed
        // line.
        Map paramMap = MSPSQLGenerator.getParamMap(page, request);
        String accountId = (String) request.getSession().getAttribute(MSPSQLGenerator.getSessionAttribute(page, paramMap));
        HashMap resources = new HashMap();
        // The request must be in the map, and the map set on the thread, before the
        // ServiceDeskUtil calls below, because getUserId reads the request from key "15". The puts
        // after set still reach later readers, since the thread holds this same HashMap.
        resources.put("15", request);
        MSPThreadLocal.set(resources);
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        resources.put("1", accountId);
        resources.put("10", page);
        // For jane this is false: seed gives her SDAccountAdmin and ViewAssociatedAccountData, not
        // SDAdmin.
        resources.put("11", sd.isUserContainsRole("SDAdmin"));
        resources.put("12", paramMap);
        // Looks up the technician's accounts in TechnicianAccountMapping by user id; for jane,
        // user 102, that gives [2].
        resources.put("13", MSPDeskUtil.getInstance().getAccountsForItem(String.valueOf(sd.getUserId()), "TechnicianAccountMapping", "TECHNICIANID", "ACCOUNTID"));
        resources.put("14", false);
        resources.put("17", new SDRequestWrapper(request));
        System.out.println("Request " + page + " by " + request.getRemoteUser() + ", page parameters " + paramMap + ", account " + accountId + "\n");
    }

    private static void save(String title, CustomDataHandler handler, DataObject dObj) throws Exception
    {
        // The handler runs before DataAccess.update, so the rows it adds are saved in the same
        // update as the record.
        handler.handleDataObject(dObj);
        DataAccess.update(dObj);
        System.out.println(title + ": " + dObj + "\n");
    }

    /**
     * Builds a one-row DataObject from alternating column names and values. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
     * ClassCastException.
     */
    private static DataObject row(String tableName, Object... columnsAndValues)
    {
        Row row = new Row(tableName);
        for (int i = 0; i < columnsAndValues.length; i += 2)
        {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dObj = new DataObject();
        dObj.addRow(row);
        return dObj;
    }

    /**
     * Account n gets site n + 9, with department n + 19 under it: account 2 gets site 11 and
     * department 21, account 3 gets site 12 and department 22. Account 4 has only an organization
     * row, and organization 1 is the one with ISMSP set.
     */
    private static void seed()
    {
        DataAccess.update(row("SDOrganization", "ORG_ID", 1L, "ISMSP", true));
        for (long account = 2; account <= 4; account++)
        {
            DataAccess.update(row("SDOrganization", "ORG_ID", account, "ISMSP", false));
        }
        for (long account = 2; account <= 3; account++)
        {
            DataAccess.update(row("AccountDefinition", "ORG_ID", account, "INACTIVE", false));
            DataAccess.update(row("SiteDefinition", "SITEID", account + 9, "SITENAME", "Site " + (account + 9)));
            DataAccess.update(row("AccountSiteMapping", "ACCOUNTID", account, "SITEID", account + 9));
            DataAccess.update(row("DepartmentDefinition", "DEPTID", account + 19, "DEPTNAME", "IT", "SITEID", account + 9));
            // Template 301 starts with a mapping and a workflow for both accounts 2 and 3, so the
            // update in main has an account to take off.
            DataAccess.update(row("ServiceTempAccMapping", "TEMPLATEID", 301L, "ACCOUNTID", account));
            DataAccess.update(row("ServiceCatalogWorkflow", "TEMPLATEID", 301L, "ACCOUNTID", account));
        }
        // admin (101) holds SDAdmin. jane (102) holds SDAccountAdmin and is mapped to account 2,
        // with TECHNICIANID_AUTOID equal to her PortalUsers id, 502.
        DataAccess.update(row("SDUser", "USERID", 101L, "LOGINNAME", "admin", "FIRSTNAME", "Admin"));
        DataAccess.update(row("SDUser", "USERID", 102L, "LOGINNAME", "jane", "FIRSTNAME", "Jane"));
        DataAccess.update(row("SDUserRole", "USERID", 101L, "ROLENAME", "SDAdmin"));
        DataAccess.update(row("SDUserRole", "USERID", 101L, "ROLENAME", "ViewAssociatedAccountData"));
        DataAccess.update(row("SDUserRole", "USERID", 102L, "ROLENAME", "SDAccountAdmin"));
        DataAccess.update(row("SDUserRole", "USERID", 102L, "ROLENAME", "ViewAssociatedAccountData"));
        DataAccess.update(row("PortalUsers", "ID", 501L, "USERID", 101L));
        DataAccess.update(row("PortalUsers", "ID", 502L, "USERID", 102L));
        DataAccess.update(row("TechnicianAccountMapping", "TECHNICIANID", 102L, "ACCOUNTID", 2L, "TECHNICIANID_AUTOID", 502L));
        DataAccess.update(row("RequestTemplate_List", "TEMPLATEID", 301L, "TEMPLATENAME", "New laptop", "IS_CATALOG_TEMPLATE", true, "ALL_ACCOUNTS", false));
    }
}
