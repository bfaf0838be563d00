/*
 * A plain property holder: each setter stores its argument and each getter returns it. The arrays,
 * the column and sessionAttribute stay null, and addGlobalItems stays false, until set.
 */
package com.adventnet.servicedesk.db.generator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;

/** One Generator of a Page in AccountTablesInfo.xml. */
public class AccountBasedTable
{
    public String[] getTablesToExist()
    {
        // Returns the stored array itself, not a copy, so changing its elements changes this
        // object. The array setters likewise keep the caller's array.
        return this.tablesToExist;
    }

    public void setTablesToExist(String[] tablesToExist)
    {
        this.tablesToExist = tablesToExist;
    }

    public String[] getTablesToNotExist()
    {
        return this.tablesToNotExist;
    }

    public void setTablesToNotExist(String[] tablesToNotExist)
    {
        this.tablesToNotExist = tablesToNotExist;
    }

    public Join[] getJoins()
    {
        return this.joins;
    }

    public void setJoins(Join[] joins)
    {
        this.joins = joins;
    }

    public Column getCriteriaColumn()
    {
        return this.criteriaColumn;
    }

    public void setCriteriaColumn(Column criteriaColumn)
    {
        this.criteriaColumn = criteriaColumn;
    }

    public boolean getAddGlobalItems()
    {
        return this.addGlobalItems;
    }

    public void setAddGlobalItems(boolean addGlobalItems)
    {
        this.addGlobalItems = addGlobalItems;
    }

    public void setSessionAttribute(String sessionAttribute)
    {
        this.sessionAttribute = sessionAttribute;
    }

    private String[] tablesToExist = null;
    private String[] tablesToNotExist = null;
    private Join[] joins = null;
    private Column criteriaColumn = null;
    private boolean addGlobalItems = false;
    private String sessionAttribute = null;
}
