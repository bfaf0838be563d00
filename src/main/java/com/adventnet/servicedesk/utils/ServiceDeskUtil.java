/*
 * Resolves the signed-in user and that user's roles from SDUser and SDUserRole. It finds the
 * request under key "15" of MSPThreadLocal, so the thread map must be set first. Every call
 * queries the store again; nothing is cached.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ServiceDeskUtil
{
    private static ServiceDeskUtil instance = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance()
    {
        return instance;
    }

    /** The signed-in user: the SDUser whose LOGINNAME is the remote user of this thread's request. */
    public Long getUserId()
    {
        HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
        // A remote user with no SDUser row gives null.
        Row userRow = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "LOGINNAME"), request.getRemoteUser(), 0)).getRow("SDUser"); // No I18N
        return userRow == null ? null : userRow.getLong("USERID");
    }

    public String getUserName(Long userId)
    {
        Row userRow = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getRow("SDUser"); // No I18N
        // Returns FIRSTNAME, not LOGINNAME; user 102 gives "Jane".
        return userRow == null ? null : (String) userRow.get("FIRSTNAME");
    }

    /** Role names of the signed-in user. */
    public List getRole()
    {
        return getRoles(getUserId());
    }

    public boolean isUserContainsRole(String roleName)
    {
        return isUserContainsRole(roleName, getUserId());
    }

    public boolean isUserContainsRole(String roleName, Long userId)
    {
        // An exact, case-sensitive match against the user's role names.
        return getRoles(userId).contains(roleName);
    }

    /**
     * No licence server runs here, so this answers false, as a licence server that refuses would:
     * the installation is never taken for the single-company edition.
     */
    public boolean isSCPLicense()
    {
        return false;
    }

    private List<String> getRoles(Long userId)
    {
        List<String> roles = new ArrayList<String>();
        // Each SDUserRole row adds one name, so a duplicated row lists the same role twice.
        Iterator<Row> roleRows = DataAccess.get("SDUserRole", new Criteria(Column.getColumn("SDUserRole", "USERID"), userId, 0)).getRows("SDUserRole"); // No I18N
        while (roleRows.hasNext())
        {
            roles.add((String) roleRows.next().get("ROLENAME"));
        }
        return roles;
    }
}
