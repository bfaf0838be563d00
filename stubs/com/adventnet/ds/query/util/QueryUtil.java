/* Stand-in for the query framework's QueryUtil. The real one sets column types from the data
 * dictionary; this stand-in keeps no data dictionary, so both methods set nothing. */
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

public class QueryUtil
{
    public static void setType(String tableName, Column column)
    {
    }

    public static void setTypeForCriteria(Criteria criteria)
    {
    }
}
