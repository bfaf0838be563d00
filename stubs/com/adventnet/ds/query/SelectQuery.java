/* Stand-in for the query framework's SelectQuery. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
    List<Table> getTableList();

    void addJoin(Join join);

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addSelectColumn(Column column);
}
