/*
 * Fills ACCOUNTID on role-to-user association rows already in the data object. It uses the first
 * table from ASSOCIATION_TABLES found in the object. The three parallel arrays are indexed by that
 * same position, so they must keep the same order and length. Only site and department
 * associations get an account; organization and region rows are left unchanged.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgRolesAccMappingHandler implements CustomDataHandler {
    private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "SiteRoleToUserMapping"}; // No I18N
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ", "REGIONID", "DEPTID", "SITEID"}; // No I18N
    private static final String[] ASSOCIATED_ENTITY = {"ORG", "REGION", "DEPARTMENT", "SITE"}; // No I18N
    private static Logger logger =Logger.getLogger(OrgRolesAccMappingHandler.class.getName());

    @Override
    public void handleDataObject(DataObject dObj) throws Exception {

        logger.log(Level.FINE, "In OrgRolesAccMappingHandler"); // No I18N

        // Stays 0 when none of the tables is present, so the organization table is read and the
        // loop only logs.
        int assocEntityIndex = 0;
        for(int i = 0; i <ASSOCIATION_TABLES.length ; i++) {
                if(dObj.containsTable(ASSOCIATION_TABLES[i])) {
                    assocEntityIndex = i;
                    break;
                }
        }

        logger.log(Level.FINE, "assocEntityIndex row added is: {0}", assocEntityIndex); // No I18N

        Iterator rowItr = dObj.getRows(ASSOCIATION_TABLES[assocEntityIndex]);

        while(rowItr.hasNext()) {
                Row rumRow = (Row)rowItr.next();

                String assoEntity = ASSOCIATED_ENTITY[assocEntityIndex];
                if(assoEntity.equals("SITE") || assoEntity.equals("DEPARTMENT")) {
                    // The entity id is read as text and then parsed, so a value whose text is not
                    // a number makes Long.valueOf throw.
                    Long entityVal = Long.valueOf(""+rumRow.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]));
                    Long accId = null;
                    if(assoEntity.equals("SITE")) {
                        accId = AccountUtil.getInstance().getAccountForSite(entityVal);
                    } else if(assoEntity.equals("DEPARTMENT")) {
                        // A department's account is found through its site: the department id is
                        // first mapped to a site, then the site is mapped to an account.
                        accId = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteDepartment(entityVal));
                    }
                    rumRow.set("ACCOUNTID", accId); // No I18N
                    logger.log(Level.FINE, "Account id set in OrgRolesAccMapping is {0} for entityVal {1}", new Object[]{accId, entityVal});
                } else {
                    logger.log(Level.FINE, "OrgRolesAccMapping row not added using Handler."); // No I18N
                }
        }
    }
}
