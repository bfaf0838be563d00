/*
 * Removes the service catalog workflows of one template for chosen accounts.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;

public class MSPServiceCatalogUtil
{
    private static MSPServiceCatalogUtil instance = new MSPServiceCatalogUtil();

    public static MSPServiceCatalogUtil getInstance()
    {
        return instance;
    }

    /** Deletes the workflows of the service template for the given accounts. */
    public void deleteWorkflow(Long templateId, Object[] accountIds)
    {
        Criteria templateCriteria = new Criteria(Column.getColumn("ServiceCatalogWorkflow", "TEMPLATEID"), templateId, 0); // No I18N
        // The two conditions are ANDed, so workflows of other templates, and of accounts not in
        // the array, are kept.
        DataAccess.delete(templateCriteria.and(new Criteria(Column.getColumn("ServiceCatalogWorkflow", "ACCOUNTID"), accountIds, 8))); // No I18N
    }
}
