/*
 * Rewrites select queries so they return only rows for the account, or list of accounts, bound to
 * the current thread, using rules read from AccountTablesInfo.xml in the configuration directory.
 * Loading reads Page elements into lists of AccountBasedTable rules. It then reads Page-Mapping
 * elements, which bind a class name (optionally suffixed with the toString of a request parameter
 * map) to one of those lists, plus flags for site restriction, requester access and a session
 * attribute name. At query time getQueryForMSP reads the thread-local resources and picks a rule
 * list by exact key or by regex for dynamic mappings. It applies the first rule whose table checks
 * pass, adding that rule's joins and an account criteria ANDed onto the existing criteria. All
 * lookup maps are static and are rebuilt together by loadGeneratorXML, which runs in the static
 * initializer and again on demand while generatorMap is still null.
 */
package com.adventnet.servicedesk.db.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MSPSQLGenerator
{
    /**
     * Changed only through setInterceptSQLForAccountInactiveCriteria. While true, every query
     * passed to getQueryForMSP is first handed to AccountUtil, even when no account criteria is
     * added afterwards.
     */
    private static boolean interceptSQLForAccountInactiveCriteria = false;
	// key - accountBasedTable identifier(className), value- arraylist of ABT's
	private static HashMap generatorMap;
	/**
	 * Page Name to list of AccountBasedTable rules; it exists only during loadGeneratorXML and is
	 * set to null when loading ends.
	 */
	private static HashMap accountPagesMap;
	/**
	 * Page Name to true for pages marked SiteRestricted; temporary like accountPagesMap.
	 */
	private static HashMap<String, Boolean> accountPagesSiteRestrictionMap;
	/**
	 * Lookup key (class name, or class name plus parameter map text) to true; only true values are
	 * ever stored, so containsKey alone answers the question.
	 */
	private static HashMap<String, Boolean> siteRestrictionMap;
	/**
	 * Page Name to true for pages marked RequesterAccessible; temporary like accountPagesMap.
	 */
	private static HashMap<String, Boolean> accountPagesRequesterAccessMap;
	/**
	 * Same key scheme as siteRestrictionMap; a match lets guest-role users receive the query
	 * unchanged.
	 */
	private static HashMap<String, Boolean> requesterAccessMap;
	
	/**
	 * Cached parsed root of the XML file; getGeneratorRootElement re-parses the file whenever this
	 * is null.
	 */
	private static Element generatorRootElement;
	/**
	 * Lookup key to the session attribute name configured on the Page-Mapping, defaulting to
	 * persistentAccountId.
	 */
	private static HashMap attributeMap;
	/**
	 * Class name to the list of parameter maps declared for it, in XML order; getParamMap walks
	 * this list to find the request's key suffix.
	 */
	private static HashMap parameterMap;
	/**
	 * Regex pattern (the ClassName of a Dynamic mapping) to a rule list, consulted only when the
	 * exact key misses in generatorMap.
	 */
	private static HashMap dynamicMap;
	
	private static Logger logger = Logger.getLogger(MSPSQLGenerator.class.getName());

	static
	{
		try
		{
			// A missing file is ignored here, which leaves the maps null; getQueryForMSP retries
			// the load on each call while generatorMap is null.
			loadGeneratorXML();
		}
		catch (FileNotFoundException ex1)
		{
			//Do nothing
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Drops the cached DOM once the maps are built, so any later load parses the file again
		// from disk.
		generatorRootElement = null;
		logger = Logger.getLogger(MSPSQLGenerator.class.getName());
		}

    public static void setInterceptSQLForAccountInactiveCriteria(boolean  interceptSQL){
    	interceptSQLForAccountInactiveCriteria = interceptSQL;
    	logger.log(Level.INFO, "interceptSQLForAccountInactiveCriteria set to {0}", interceptSQLForAccountInactiveCriteria);
    }
    
    /**
     * Returns the same query object after changing it in place. Any failure is caught and logged,
     * and the query is returned as modified up to that point.
     */
    public Query  getQueryForMSP(Query query) {
    	if(interceptSQLForAccountInactiveCriteria){
    		logger.log(Level.FINER,"Before Account Inactive Criteria processing, query : {0}",query);
    		// Runs before the canAppendAccountCriteria check, so it applies even for admin or
    		// view-all users.
    		AccountUtil.getInstance().updateAccountInactiveCriteria(query);
    		logger.log(Level.FINER,"After Account Inactive Criteria processing, query : {0}",query);
    	}
    	    	
    	if(!canAppendAccountCriteria()){
    		return query;
    	}
    	
    	// Keys "10", "1", "12", "13", "11" and "14" are the slots this class reads from the
    	// thread-local resource map.
    	HashMap resources = MSPThreadLocal.get();
    	
    	String accountId = null;
    	String className = null;
    	boolean isAdmin = false;
    	Map paramsMap = null;
    	ArrayList accountsList = null;
    	
    	try
    	{
    		className = (String)resources.get("10");
    		accountId = (String)resources.get("1");
    		paramsMap = (Map)resources.get("12");
    		accountsList = (ArrayList)resources.get("13");
    		// Unboxing a missing "11" entry throws here, so the values read before it keep their
    		// values and the rest stay at their defaults.
    		isAdmin = (Boolean)resources.get("11");
    	}
    	catch (Exception ex)
    	{
    		logger.log(Level.FINE, "Exception while getting data from MSPThreadLocal");
    		logger.log(Level.FINE, "ACCOUNTID, CLASS_NAME, IS_ADMIN are mandatory fields when setting MSPThreadLocal");
    		MSPThreadLocal.set(null);
    		logger.log(Level.FINE, "Setting MSPThreadLocal as null");
    	}
    	
    	//Declared outside the try block so that they can be logged on exception.
    	
    	String[] tablesToExist = null;
		String[] tablesToNotExist = null;
		Join[] joins = null;
		
		ArrayList queryTablesList = null;
		try
		{
			// Covers a failed load in the static initializer; if the file is still missing, the
			// exception is caught by the general handler below.
			if (generatorMap == null)
			{
				loadGeneratorXML();
			}
			
			Column criteriaColumn = null;
			if (paramsMap != null && paramsMap.size() > 0)
			{
				// Builds the same key that loadGeneratorXML stored, relying on the Map's toString.
				// For example, className "Foo" with params {view=all} becomes "Foo{view=all}".
				className = className + paramsMap;
			}
			
			// With accountId "0", a site-restricted page is left untouched. The explicit true
			// comparison unboxes the stored Boolean.
			if ("0".equals(accountId) && siteRestrictionMap.containsKey(className) && siteRestrictionMap.get(className) == true)
			{
				return query;
			}
			else if (requesterAccessMap.containsKey(className) && requesterAccessMap.get(className) == true && ServiceDeskUtil.getInstance().getRole().contains("SDGuest"))
			{
				return query;
			}
						
			// Exact key match first; dynamic regex patterns are tried only when this is null.
			ArrayList accountPages = (ArrayList) generatorMap.get(className);
			
			// If not found, then go through all the dynamic classes to find a match
			if (accountPages == null)
			{
				String classPattern;
				// HashMap iteration order is unspecified, so when several patterns match, which
				// one wins is not fixed. matches() requires the whole class name to fit the
				// pattern.
				Iterator it = dynamicMap.keySet().iterator();
				while(it.hasNext()){
					classPattern = (String) it.next();
					Pattern pattern = Pattern.compile(classPattern);
					Matcher matcher = pattern.matcher(className);
					if(matcher.matches()){
						accountPages = (ArrayList) dynamicMap.get(classPattern);
						break;
					}
				}
			}
			
			if (accountPages != null)
			{
				Iterator accountPageIter = accountPages.iterator();
				AccountBasedTable accountPage=null;
				while (accountPageIter.hasNext()) // The criteria is added to the query for only the first matching account based table handled in the xml
				{
					accountPage = (AccountBasedTable) accountPageIter.next();
					tablesToExist = accountPage.getTablesToExist();
					tablesToNotExist = accountPage.getTablesToNotExist();
					joins = accountPage.getJoins();
					/**
					 * The following three variables are used, when the table with the F_KEY reference is not part of the query.
					 */
					boolean useSubQueryHandling = false;
					SelectQuery subQuery = null;
					Column subQueryBaseColumn = null;
					criteriaColumn = accountPage.getCriteriaColumn();
					// Without an AccountCriteriaColumn element, AccountSiteMapping.ACCOUNTID is
					// used, and the subquery path is never taken for this rule.
					if(criteriaColumn == null) {
						criteriaColumn = Column.getColumn("AccountSiteMapping", "ACCOUNTID");
					}
					// The addGlobalItems tag in the index may be false or true. We check whether we need to manually add G_KEY inclusion by the below condition. If yes we add subquery for optimization.
					else if(("0".equals(accountId)) && (accountPage.getAddGlobalItems())){
						useSubQueryHandling = true;
					}
					// Getting tables in query and adding it to a list to check whether the current API has the tables declared in the XML
					List queryTables = ((SelectQuery) query).getTableList();
					queryTablesList = new ArrayList();
					Iterator iter = queryTables.iterator();
					Table listTable = null;
					while (iter.hasNext())
					{
						listTable = (Table) iter.next();
						queryTablesList.add(listTable.getTableName());
					}
					boolean addJoins = false;
					//Check for tables to exist in queryTablesList, if declared in xml
					if (tablesToExist != null && tablesToExist.length > 0)
					{
						if (queryTablesList.containsAll(Arrays.asList(tablesToExist)))
						{
							addJoins = true;
						}
						else
						{
							addJoins = false;
						}
					}
					//Check for tables to not exist in queryTablesList, if declared in xml
					if (addJoins && tablesToNotExist != null && tablesToNotExist.length > 0)
					{
						if (containsNone(queryTablesList, new ArrayList(Arrays.asList(tablesToNotExist))))
						{
							addJoins = true;
						}
						else
						{
							addJoins = false;
						}
					}
					if (addJoins)
					{
						//Declared tables exist/not-exist in the query.
						if(useSubQueryHandling){
							/**
							 * Check whether accountcriteria has already been handled
							 */
							if(isAccountCriteriaAlreadyHandled((SelectQuery)query, criteriaColumn)) {
								return query;
							}
						}
						//Set type for joins and then add joins to the query
						for (int i = 0; joins != null && i < joins.length; i++) // Checking if any joins are present
						{
							Join join = joins[i];
							// Resolves the type of the referenced table's first join column before
							// the join is used, so the join carries typed columns.
							setType(join.getReferencedTableName(), join.getReferencedTableColumns()[0]);
							if(useSubQueryHandling){
								// If the criteria coloumn itself has a join we have the base table and base coloumns correct. So we check here and modify.
								if(criteriaColumn.getTableAlias().equals(join.getReferencedTableName())){
									String baseTableName = join.getBaseTableName();
									subQuery = new SelectQueryImpl(Table.getTable(baseTableName));
									subQueryBaseColumn = Column.getColumn(baseTableName, join.getBaseTableColumns()[0]);
									subQuery.addSelectColumn(subQueryBaseColumn.distinct());
								}
								subQuery.addJoin(joins[i]);
							}
							else {
								((SelectQuery) query).addJoin(joins[i]);
							}
						}
						//Build account criteria to be added in the query
						Criteria accountCriteria = null;
						if(!("0".equals(accountId))){
							// A specific account compares the criteria column with accountId using
							// comparator code 0. For example, accountId "5" yields a single
							// criteria on that column against "5".
							accountCriteria = new Criteria(criteriaColumn, accountId, 0);
						}
						else{
							// The criteria is not added when the user is an admin user
							// or the requested page is site restricted.
							if(!isAdmin && !siteRestrictionMap.getOrDefault(className, false)){
								// With accountId "0" and a non-admin user on a page that is not
								// site-restricted, the column is checked against every id in the
								// thread's account list using comparator code 8. Otherwise no
								// account criteria is built here.
								accountCriteria = new Criteria(criteriaColumn, accountsList.toArray(), 8);
							}
						}
						//Check if current query needs to contain global items(G_KEY) along with account criteria 
						if(accountPage.getAddGlobalItems()){
							// Global rows are those whose criteria column compares to null; they
							// are ORed with the account criteria, or used alone when no account
							// criteria was built.
							Criteria cr = new Criteria(criteriaColumn, null, 0);
							if(accountCriteria == null){
								accountCriteria = cr;
							}
							else{
								accountCriteria = accountCriteria.or(cr);
							}
						}
						//Set the column types for the account criteria
						if(accountCriteria != null){
							QueryUtil.setTypeForCriteria(accountCriteria);
						}
						//Add the criteria to query or query to criteria based on whether subquery has to be used or not
						if(useSubQueryHandling){
							subQuery.setCriteria(accountCriteria);
							// Turns the criteria into a membership test on the base column, using
							// comparator code 8. The base column must appear in the distinct
							// values selected by the subquery, which carries the joins and the
							// account criteria.
							DerivedColumn derivedCol = new DerivedColumn(subQueryBaseColumn.getColumnName(), subQuery);
							accountCriteria = new Criteria(subQueryBaseColumn, derivedCol, 8);
						}
						//Add the created criteria to existing query
						Criteria oldCriteria = ((SelectQuery) query).getCriteria();
						if (oldCriteria != null)
						{
							// The account criteria is ANDed onto whatever the caller already
							// filtered by, so existing conditions are never widened.
							oldCriteria = oldCriteria.and(accountCriteria);
						}
						else
						{
							oldCriteria = accountCriteria;
						}
						((SelectQuery) query).setCriteria(oldCriteria);
						// Only the first rule whose table checks pass is applied; later rules in
						// the list are not evaluated.
						break;
					}
					else
					{
						continue;
					}
				}
			}
		}
		catch (IllegalArgumentException e)
		{
			// Logs the rule state that failed. Joins added before the failure stay on the returned
			// query.
			logger.log(Level.FINE, "Exception while adding SQLGenerator joins: {0}", e.toString());
			logger.log(Level.FINE, "Query tables: {0}", queryTablesList);
			if (tablesToExist != null)
			{
				logger.log(Level.FINE, "Tables to exist: {0}", Arrays.asList(tablesToExist));
			}

			if (tablesToNotExist != null)
			{
				logger.log(Level.FINE, "Tables to not exist: {0}", Arrays.asList(tablesToNotExist));
			}
			
			if (joins != null)
			{
				logger.log(Level.FINE, "Trying to add: {0}", Arrays.asList(joins));
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.FINE, "Exception creating SQL Query: {0}", ex.toString());
		}
		return query;
	}
    
	private static String[] getTablesToExistFromXML(Element generator) throws Exception
	{
		return getTables("TablesToExist", generator);
	}
	
	private static String[] getTablesToNotExistFromXML(Element generator) throws Exception
	{
		return getTables("TablesToNotExist", generator);
	}
	
	/**
	 * Reads only the first Joins element and returns null when it is missing or has no Join
	 * children. getAttribute returns an empty string for an absent attribute, so each alias falls
	 * back to its table name.
	 */
	private static Join[] getJoinsFromXML(Element generator) throws Exception
	{
		
		NodeList joinParentList = generator.getElementsByTagName("Joins");
		if (joinParentList.getLength() > 0)
		{
			Element joinParent = (Element) joinParentList.item(0);
			NodeList joinList = joinParent.getElementsByTagName("Join");
			Join[] sqlJoin = null;
			if (joinList.getLength() > 0)
			{
				sqlJoin = new Join[joinList.getLength()];
				String baseTableName = null, baseTableColumn = null, joinTableName = null, joinTableColumn = null, baseTableAlias = null, joinTableAlias = null;
				// Set to 2 for INNER_JOIN and 1 for LEFT_JOIN. It is not reset inside the loop, so
				// a Join with any other value reuses the previous Join's code, or -1 for the
				// first.
				int joinCondition = -1;
				String strJoinCondition = null;
				Element joinElement = null;
				for (int i = 0; i < joinList.getLength(); i++)
				{
					joinElement = (Element) joinList.item(i);
					baseTableName = joinElement.getAttribute("baseTableName");
					baseTableColumn = joinElement.getAttribute("baseTableColumn");
					baseTableAlias = joinElement.getAttribute("baseTableAlias");
					if (baseTableAlias == null || "".equals(baseTableAlias))
					{
						baseTableAlias = baseTableName;
					}
					joinTableName = joinElement.getAttribute("joinTableName");
					joinTableColumn = joinElement.getAttribute("joinTableColumn");
					joinTableAlias = joinElement.getAttribute("joinTableAlias");
					if (joinTableAlias == null || "".equals(joinTableAlias))
					{
						joinTableAlias = joinTableName;
					}
					strJoinCondition = joinElement.getAttribute("joinCondition");
					if ("INNER_JOIN".equals(strJoinCondition))
					{
						joinCondition = 2;
					}
					else if ("LEFT_JOIN".equals(strJoinCondition))
					{
						joinCondition = 1;
					}

					sqlJoin[i] = new Join(baseTableName, joinTableName, new String[] { baseTableColumn }, new String[] { joinTableColumn }, baseTableAlias, joinTableAlias, joinCondition);
				}
			}
			return sqlJoin;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns a column from the table and column attributes of the first AccountCriteriaColumn, or
	 * null when the element is absent; the caller then falls back to AccountSiteMapping.ACCOUNTID.
	 */
	private static Column getCriteriaColumnFromXML(Element generator) throws Exception
	{
		NodeList criteriaList = generator.getElementsByTagName("AccountCriteriaColumn");
		Element criteriaElement = null;
		if (criteriaList.getLength() > 0)
		{
			criteriaElement = (Element) criteriaList.item(0);
			String criteriaColumnTable = criteriaElement.getAttribute("table");
			String criteriaColumnName = criteriaElement.getAttribute("column");
			return Column.getColumn(criteriaColumnTable, criteriaColumnName);
		}
		else
		{
			return null;
		}
	}
	
	
	/**
	 * True only for the exact string "true" on the first AccountCriteriaColumn; a missing element
	 * or attribute gives false.
	 */
	private static boolean getAddGlobalItemsFromXML(Element generator) throws Exception
	{
		NodeList criteriaList = generator.getElementsByTagName("AccountCriteriaColumn");
		Element criteriaElement = null;
		if (criteriaList.getLength() > 0)
		{
			criteriaElement = (Element) criteriaList.item(0);
			String addGlobal = criteriaElement.getAttribute("addGlobal");
			if("true".equals(addGlobal)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the text of the first descendant element with the given tag, or defaultValue when
	 * there is none.
	 */
	private static String getNodeValue(Element node, String nodeName, String defaultValue){
		NodeList elementsList = node.getElementsByTagName(nodeName);
		if (elementsList.getLength() > 0)
		{
			defaultValue = elementsList.item(0).getTextContent();
		}
		return defaultValue;
		
	}
		
	/**
	 * Searches only the first CheckTables element and the first tagName element inside it. Returns
	 * null when either is missing, and an empty array when the tag has no Table children.
	 */
	private static String[] getTables(String tagName, Element generator) throws Exception
	{
		NodeList checkTablesList = generator.getElementsByTagName("CheckTables");
		if (checkTablesList.getLength() > 0)
		{
			Element checkTable = (Element) checkTablesList.item(0);
			NodeList tablesParent = checkTable.getElementsByTagName(tagName);
			String[] tablesString;
			if (tablesParent.getLength() > 0)
			{
				Element tablesParentElement = (Element) tablesParent.item(0);
				NodeList tables = tablesParentElement.getElementsByTagName("Table");
				tablesString = new String[tables.getLength()];
				Element tableElement = null;
				for (int i = 0; i < tables.getLength(); i++)
				{
					tableElement = (Element) tables.item(i);
					tablesString[i] = tableElement.getTextContent();
				}
				return tablesString;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first declared parameter map whose entries all equal the request's parameters,
	 * or null when none matches or the servlet has none. A value of "null" matches an absent
	 * parameter; for example, {mode=edit, id=null} matches a request with mode=edit and no id. An
	 * empty map matches any request.
	 */
	public static Map getParamMap(String servletName, HttpServletRequest request)
	{
		ArrayList mapList = (ArrayList) parameterMap.get(servletName);
		if (mapList != null)
		{
			Iterator iterator = mapList.iterator();
			while (iterator.hasNext())
			{
				Map paramMap = (Map) iterator.next();
				Iterator keysIter = paramMap.keySet().iterator();
				boolean flag = true;
				while (keysIter.hasNext())
				{
					String paramName = (String) keysIter.next();
					String paramValue = (String) paramMap.get(paramName);
					if (paramValue.equals(request.getParameter(paramName)) || ("null".equals(paramValue) && request.getParameter(paramName) == null))
					{
						flag &= true;
					}
					else
					{
						flag &= false;
					}
				}
				if (flag == true)
				{
					return paramMap;
				}
			}
			return null;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Uses the same servlet-plus-parameter-map key as generatorMap and returns null for an
	 * unmapped key.
	 */
	public static String getSessionAttribute(String servletName, Map paramsMap){
		StringBuffer cName = new StringBuffer(servletName);
		if(paramsMap!=null){
			cName.append(paramsMap);
		}
		return (String)attributeMap.get(cName.toString());
	}
	
	/**
	 * Containment alone is enough, because the map holds only true values.
	 */
	public static boolean isSiteRestricted(String servletName, Map paramsMap){
		StringBuffer cName = new StringBuffer(servletName);
		if(paramsMap!=null){
			cName.append(paramsMap);
		}
		boolean isSiteRestricted = false;
		if(siteRestrictionMap.containsKey(cName.toString())){
			isSiteRestricted = true;
		}
		return isSiteRestricted;
	}
	
	public static boolean isRequesterAccessible(String servletName, Map paramsMap){
		StringBuffer cName = new StringBuffer(servletName);
		if(paramsMap!=null){
			cName.append(paramsMap);
		}
		boolean isRequesterAccessible = false;
		if(requesterAccessMap.containsKey(cName.toString())){
			isRequesterAccessible = true;
		}
		return isRequesterAccessible;
	}
	
	/**
	 * Must run before the Page-Mapping pass, which resolves each mapping's Name against the
	 * temporary maps filled here. Boolean.parseBoolean treats a missing attribute as false and
	 * ignores case. A duplicate Page Name replaces the earlier entry.
	 */
	private static void loadAccountPagesFromXML() throws Exception
	{
		Element root = getGeneratorRootElement();
		NodeList pageElements = root.getElementsByTagName("Page");
		Element page=null, generator=null;
		String name = null;
		boolean isSiteRestricted = false;
		boolean isRequesterAccessible = false;
		
		accountPagesMap = new HashMap();
		accountPagesSiteRestrictionMap = new HashMap<String, Boolean>();
		accountPagesRequesterAccessMap = new HashMap<String, Boolean>();
		for (int i = 0; i < pageElements.getLength(); i++)
		{
			page = (Element) pageElements.item(i);
			name = page.getAttribute("Name");
			isSiteRestricted = Boolean.parseBoolean(page.getAttribute("SiteRestricted"));
			isRequesterAccessible = Boolean.parseBoolean(page.getAttribute("RequesterAccessible"));
			if (isSiteRestricted)
			{
				accountPagesSiteRestrictionMap.put(name, isSiteRestricted);
			}
			if (isRequesterAccessible)
			{
				accountPagesRequesterAccessMap.put(name, isRequesterAccessible);
			}
			NodeList tempList = page.getElementsByTagName("Generator");
			ArrayList generatorList = new ArrayList();
			for (int j = 0; j < tempList.getLength(); j++)
			{
				generator = (Element) tempList.item(j);
				AccountBasedTable accountPage=new AccountBasedTable();
				accountPage.setTablesToExist(getTablesToExistFromXML(generator));
				accountPage.setTablesToNotExist(getTablesToNotExistFromXML(generator));
				accountPage.setJoins(getJoinsFromXML(generator));
				accountPage.setCriteriaColumn(getCriteriaColumnFromXML(generator));
				accountPage.setAddGlobalItems(getAddGlobalItemsFromXML(generator));
				
				accountPage.setSessionAttribute(getNodeValue(generator,"Attribute","persistentAccountId"));
				
				generatorList.add(accountPage);
			}
			accountPagesMap.put(name, generatorList);
		}
	}
	
	/**
	 * Builds all lookup maps afresh on every call, then discards the temporary page maps. A
	 * mapping whose Name matches no Page stores a null rule list, which getQueryForMSP treats as
	 * nothing to do.
	 */
	private static void loadGeneratorXML() throws Exception
	{
		Element root = getGeneratorRootElement();
		NodeList pageElements = root.getElementsByTagName("Page-Mapping");
		Element pageMapping = null;
		String className = null;
		String name = null;
		String attributeName = null;
		String dynamicClassName = null;
		
		generatorMap = new HashMap();
		attributeMap = new HashMap();
		parameterMap = new HashMap();
		dynamicMap = new HashMap();
		siteRestrictionMap = new HashMap<String, Boolean>();
		requesterAccessMap = new HashMap<String, Boolean>();
		
		loadAccountPagesFromXML();
		for (int i = 0; i < pageElements.getLength(); i++)
		{
			pageMapping = (Element) pageElements.item(i);
			className = pageMapping.getAttribute("ClassName");
			name = pageMapping.getAttribute("Name");
			attributeName = pageMapping.getAttribute("Attribute");
			dynamicClassName = pageMapping.getAttribute("Dynamic");
			boolean isDynamic = false;
			// Only the exact value "true" marks the mapping as dynamic; its ClassName is then used
			// as a regex.
			if(dynamicClassName.equals("true")){
				isDynamic = true;
			}
			
			if(attributeName.equals("")){
				attributeName="persistentAccountId";
			}
			
			NodeList parametersList = pageMapping.getElementsByTagName("Parameters");
			
			if (parametersList.getLength() > 0)
			{
				Element parameters=null,param=null;
				NodeList paramList;
				// Each Parameters element produces its own key, so one class can map to several
				// rule sets that differ only by request parameters.
				for (int j = 0; j < parametersList.getLength(); j++)
				{
					parameters = (Element) parametersList.item(j);
					paramList = parameters.getElementsByTagName("Param");
					
					HashMap paramsMap = new HashMap();
					for (int k = 0; k < paramList.getLength(); k++)
					{
						param = (Element) paramList.item(k);
						String paramName = param.getAttribute("Name");
						String paramValue = param.getAttribute("Value");
						paramsMap.put(paramName, paramValue);
					}
					
					ArrayList arrayList = (ArrayList) parameterMap.get(className);
					if (arrayList == null)
					{
						arrayList = new ArrayList();
						parameterMap.put(className, arrayList);
					}
					
					arrayList.add(paramsMap);
					parameterMap.put(className, arrayList);
					/* Note that the generatorMap, attributeMap or siteRestrictionMap with parameters have
                     * the key as 'servletRequest + paramsMap' which is the toString() of a HashMap.
                     * This would uniquely identify the servletRequest + paramsMap pattern.
                     * While accessing generatorMap, attributeMap or siteRestrictionMap for a servletRequest
                     * having parameters, the calling method must pass the entire URL
                     * (servlet request followed by parameters and their values)
                     */
					generatorMap.put(className + paramsMap, accountPagesMap.get(name));
					attributeMap.put(className + paramsMap, attributeName);
					if(accountPagesSiteRestrictionMap.containsKey(name)){
						siteRestrictionMap.put(className + paramsMap, accountPagesSiteRestrictionMap.get(name));
					}
					if(accountPagesRequesterAccessMap.containsKey(name)){
						requesterAccessMap.put(className + paramsMap, accountPagesRequesterAccessMap.get(name));
					}
					if (isDynamic){
						// Dynamic entries are keyed by class name alone, so with several
						// Parameters elements the last one's rule list is kept.
						dynamicMap.put(className, accountPagesMap.get(name));
					}
				}
			}
			else
			{
				generatorMap.put(className, accountPagesMap.get(name));
				attributeMap.put(className, attributeName);
				if(accountPagesSiteRestrictionMap.containsKey(name)){
					siteRestrictionMap.put(className, accountPagesSiteRestrictionMap.get(name));
				}
				if(accountPagesRequesterAccessMap.containsKey(name)){
					requesterAccessMap.put(className, accountPagesRequesterAccessMap.get(name));
				}
				if (isDynamic){
					dynamicMap.put(className, accountPagesMap.get(name));
				}
			}
		}
		accountPagesMap = null;
		accountPagesSiteRestrictionMap = null;
		accountPagesRequesterAccessMap = null;
	}
	
	/**
	 * Returns the cached root if present. Otherwise it parses the file and caches the root, and
	 * the stream is closed even when parsing fails. A missing file surfaces as
	 * FileNotFoundException.
	 */
	private static Element getGeneratorRootElement() throws Exception
	{
		if (generatorRootElement != null)
		{
			return generatorRootElement;
		}
		
		FileInputStream fileStream = null;
		try
		{
			StringBuffer filePath = new StringBuffer(SDDataManager.getInstance().getConfDir());
			filePath.append(File.separator);
			filePath.append("AccountTablesInfo.xml");
			fileStream = new FileInputStream(filePath.toString());
			DocumentBuilder builder = SecurityUtil.createDocumentBuilder(false, false, null);
			Document document = builder.parse(fileStream);
			generatorRootElement = document.getDocumentElement();
			return generatorRootElement;
		}
		finally
		{
			if (fileStream != null)
			{
				fileStream.close();
			}
		}
	}
	
	/**
	 * True when no element of check occurs in base; an empty check list gives true.
	 */
	private boolean containsNone(ArrayList base, ArrayList check)
	{
		Iterator iter = check.iterator();
		Object element = null;

		while (iter.hasNext())
		{
			element = iter.next();
			if (base.contains(element))
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Exact lookup only: it does not match dynamic patterns or add a parameter suffix.
	 */
	public static ArrayList getGeneratorMapForClassName(String className){
		return (ArrayList) generatorMap.get(className);
	}
	
	/**
	 * False when the thread has no resources, when a required entry is missing or of the wrong
	 * type, or when accountId is "0" and the user is admin or has view-all. For example, accountId
	 * "0" with viewAll true skips all account filtering.
	 */
	public static boolean canAppendAccountCriteria()
	{
		HashMap resources = MSPThreadLocal.get();
		if (resources == null || resources.isEmpty())
		{
			return false;
		}
		
		String accountId = null;
		boolean isAdmin = false;
		boolean viewAll = false;
		
		try
		{
			accountId = (String) resources.get("1");
			isAdmin = (Boolean) resources.get("11");
			viewAll = (Boolean)resources.get("14");
		}
		catch (Exception ex)
		{
			logger.log(Level.INFO, "ACCOUNTID, IS_ADMIN,VIEW_ALL are mandatory for appending account criteria {0}", ex.getMessage());
			return false;
		}
		return !("0".equals(accountId) && (isAdmin || viewAll));
	}
	
	/**
	 * Builds a criteria with comparator code 8 on tAlias.colAlias against the ids of every site
	 * AccountUtil returns for the thread's account and the given user. Any exception is logged and
	 * gives null.
	 */
	public static Criteria getAccountCriteria(Long userId, String tAlias, String colAlias)
	{
		Criteria mspCriteria = null;
		try
		{
			Long accountId = MSPThreadLocal.getAccountId();
			
			Map siteMap = new HashMap();
			Iterator sitesIter = null;
			Long siteId = null;
			ArrayList<Long> sitesList = new ArrayList<Long>();
			siteMap = AccountUtil.getInstance().getSitesForAccounts(new Long[] { accountId }, userId, false);
			sitesIter = siteMap.keySet().iterator();

			while (sitesIter.hasNext())
			{
				siteId = (Long) sitesIter.next();
				sitesList.add(siteId);
			}
			mspCriteria = new Criteria(Column.getColumn(tAlias, colAlias), sitesList.toArray(), 8);
			return mspCriteria;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while getting account criteria {0}", e);
		}
		return null;
	}
	
	/*
	 * Sets the type of the given table column using QueryUtil.setType()
	 */
	private static void setType(String tableName, String columnName) {
		Column column = Column.getColumn(tableName, columnName);
		QueryUtil.setType(tableName, column);
	}
	
	/*
	 * Check whether the criteria column is already part of the query's criteria
	 */
	private boolean isAccountCriteriaAlreadyHandled(SelectQuery query, Column criteriaColumn){
		String tableName = criteriaColumn.getTableAlias();
		List<Table> queryTables = query.getTableList();
		// First check whether table list has the configured criteria table
		if(!queryTables.contains(Table.getTable(tableName))){
			return false;
		}
		Criteria queryCri = query.getCriteria();
		if(queryCri == null){
			return false;
		}
		return isColumnPresentInCriteria(queryCri, criteriaColumn);
	}
	
	/*
	 * Check whether a column is already present in a criteria. 
	 */
	private boolean isColumnPresentInCriteria(Criteria cri, Column criteriaColumn){
		// A node without a left branch is treated as a leaf and compared by its column. Otherwise
		// both branches are searched recursively, stopping at the first match.
		Criteria lcrit = cri.getLeftCriteria();
		if(lcrit == null){
			return criteriaColumn.equals(cri.getColumn());
		}
		else{
			return isColumnPresentInCriteria(lcrit, criteriaColumn) || isColumnPresentInCriteria(cri.getRightCriteria(), criteriaColumn);
		}
	}

}
