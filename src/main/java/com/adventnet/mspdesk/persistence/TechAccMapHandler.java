/*
 * When an account is added, maps it to technicians by adding TechnicianAccountMapping rows to the
 * same data object. Candidates are all technicians with the SDAdmin role, plus the current user if
 * that user has SDAccountAdmin. A map keyed by user id keeps each technician only once. Only
 * candidates that also hold ViewAssociatedAccountData get a row.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.mdh.MDHSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechAccMapHandler implements CustomDataHandler{
    private static final String CLASS_NAME = TechAccMapHandler.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    
    @Override
    public void handleDataObject(DataObject dObj) throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        Map techList = new HashMap();
        Map tempTechList = MSPDeskUtil.getInstance().getTechsWithRole("SDAdmin");
        if(tempTechList != null){
            techList.putAll(tempTechList); 
        }
        if(sd.isUserContainsRole("SDAccountAdmin")){
            techList.put(sd.getUserId(), sd.getUserName(sd.getUserId()) );
        }
        logger.log(Level.FINE, "TechnicianAccountMapping entry added for techs {0}",techList.keySet()); // No I18N
        if(techList != null && techList.size() > 0 ){
            Row accRow = dObj.getRow("AccountDefinition"); // No I18N
            // The account id is read from the ORG_ID column of the AccountDefinition row, and the
            // map keys must be Long user ids for the casts below.
            Long accId= (Long)accRow.get("ORG_ID"); // No I18N
            Iterator it = techList.keySet().iterator();
            while(it.hasNext()){
                Long userID= (Long)it.next();
                if(sd.isUserContainsRole("ViewAssociatedAccountData",userID)){ // No I18N
                    DataObject techDO = MDHSettings.getInstance().getPortalUserDO(userID); // No I18N
                    Row techRow = techDO.getRow("PortalUsers");  // No I18N
                    Row techAccRow = new Row("TechnicianAccountMapping"); // No I18N
		    techAccRow.set("TECHNICIANID", userID); // No I18N
                    techAccRow.set("ACCOUNTID", accId); // No I18N
                    // TECHNICIANID_AUTOID takes the ID column of the user's PortalUsers row, which
                    // is fetched separately for each technician.
                    techAccRow.set("TECHNICIANID_AUTOID", techRow.get("ID")); // No I18N
                    dObj.addRow(techAccRow);
                }
            }
        }
   }

}
