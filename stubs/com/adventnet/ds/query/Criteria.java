/* Stand-in for the query framework's Criteria: a condition on a column (0: equal, or IS NULL for a
 * null value; 8: IN a list or a subquery), or two criteria joined by AND or OR. */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Arrays;
import java.util.stream.Collectors;

public class Criteria
{
    public Criteria(Column column, Object value, int comparator)
    {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    private Criteria(Criteria left, String operator, Criteria right)
    {
        this.column = left.getColumn();
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria)
    {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria)
    {
        return new Criteria(this, "OR", criteria);
    }

    public Criteria getLeftCriteria()
    {
        return this.left;
    }

    public Criteria getRightCriteria()
    {
        return this.right;
    }

    /** The column of the condition; for joined criteria, that of the left one. */
    public Column getColumn()
    {
        return this.column;
    }

    /** Whether a row of the column's table meets the criteria; values compare by their text. */
    public boolean matches(Row row)
    {
        if (this.left != null)
        {
            return "AND".equals(this.operator) ? this.left.matches(row) && this.right.matches(row)
                : this.left.matches(row) || this.right.matches(row);
        }
        Object rowValue = row.get(this.column.getColumnName());
        if (this.comparator == 8)
        {
            return rowValue != null && Arrays.stream((Object[]) this.value).anyMatch(v -> String.valueOf(v).equals(rowValue.toString()));
        }
        return this.value == null ? rowValue == null : rowValue != null && this.value.toString().equals(rowValue.toString());
    }

    @Override
    public String toString()
    {
        if (this.left != null)
        {
            return "(" + this.left + ") " + this.operator + " (" + this.right + ")";
        }
        if (this.comparator == 8)
        {
            String list = this.value instanceof Object[]
                ? Arrays.stream((Object[]) this.value).map(Criteria::sqlValue).collect(Collectors.joining(","))
                : String.valueOf(this.value);
            return this.column + " IN (" + list + ")";
        }
        return this.value == null ? this.column + " IS NULL" : this.column + " = " + sqlValue(this.value);
    }

    private static String sqlValue(Object value)
    {
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    private Column column;
    private Object value;
    private int comparator;
    private Criteria left;
    private String operator;
    private Criteria right;
}
