/*
 * Looks up the site of a department in DepartmentDefinition.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class AssetUtil
{
    private static AssetUtil instance = new AssetUtil();

    public static AssetUtil getInstance()
    {
        return instance;
    }

    /** The site of the department. */
    public Long getSiteDepartment(Long deptId)
    {
        Row deptRow = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0)).getRow("DepartmentDefinition"); // No I18N
        // No row for the department id gives null. In the Example seed, department 21 gives site
        // 11.
        return deptRow == null ? null : deptRow.getLong("SITEID");
    }
}
