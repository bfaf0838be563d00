/*
 * Reads a user's PortalUsers rows.
 */
package com.manageengine.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class MDHSettings
{
    private static MDHSettings instance = new MDHSettings();

    public static MDHSettings getInstance()
    {
        return instance;
    }

    /** The PortalUsers row of the user. */
    public DataObject getPortalUserDO(Long userId)
    {
        // Returns whatever DataObject DataAccess gives back. In the Example seed, user 102 has
        // PortalUsers id 502.
        return DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0)); // No I18N
    }
}
