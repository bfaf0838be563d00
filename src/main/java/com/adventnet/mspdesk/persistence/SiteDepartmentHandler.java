/*
 * When a site is created, adds a default department named "General" to the same data object. The
 * new department is bound to the site by setting the very SITEID value held in the SiteDefinition
 * row, rather than a separate number. The department description is a fixed text.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

public class SiteDepartmentHandler implements CustomDataHandler {
	
	
    
	/**
	 *  Adds a row in DepartmentDefinition table
	 */
	@Override
	public void handleDataObject(DataObject dObj) throws Exception {
		
		Row siteRow        = dObj.getRow("SiteDefinition");
		UniqueValueHolder siteId = (UniqueValueHolder) siteRow.get("SITEID");
		String deptName = "General";
		String deptDescription = "Default department for new requesters who send requests by EMail but have not been added to the requesters list";
		Row deptRow = new Row("DepartmentDefinition");
		deptRow.set("DEPTNAME", deptName);
		deptRow.set("DEPTDESC", deptDescription);
		deptRow.set("SITEID", siteId);
		dObj.addRow(deptRow);
	}
	
}
