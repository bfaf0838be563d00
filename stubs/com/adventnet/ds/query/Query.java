/* Stand-in for the query framework's Query: a query that prints as its SQL. */
package com.adventnet.ds.query;

public interface Query
{
}
