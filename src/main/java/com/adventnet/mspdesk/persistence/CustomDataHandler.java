/*
 * Lets a caller add the related rows to a DataObject before it is saved.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;

/** Adds to a DataObject, before it is saved, the rows that go with it. */
public interface CustomDataHandler
{
    void handleDataObject(DataObject dObj) throws Exception;
}
