/* Stand-in for the query framework's Join: base table joined to a referenced table on pairs of
 * columns (type 2: INNER, 1: LEFT). */
package com.adventnet.ds.query;

public class Join
{
    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns,
        String baseTableAlias, String referencedTableAlias, int joinType)
    {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.baseTableAlias = baseTableAlias;
        this.referencedTableAlias = referencedTableAlias;
        this.joinType = joinType;
    }

    public String getBaseTableName()
    {
        return this.baseTableName;
    }

    public String getReferencedTableName()
    {
        return this.referencedTableName;
    }

    public String[] getBaseTableColumns()
    {
        return this.baseTableColumns;
    }

    public String[] getReferencedTableColumns()
    {
        return this.referencedTableColumns;
    }

    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder(this.joinType == 1 ? "LEFT JOIN " : "INNER JOIN ");
        str.append(this.referencedTableName);
        if (!this.referencedTableName.equals(this.referencedTableAlias))
        {
            str.append(" ").append(this.referencedTableAlias);
        }
        for (int i = 0; i < this.baseTableColumns.length; i++)
        {
            str.append(i == 0 ? " ON " : " AND ").append(this.baseTableAlias).append(".").append(this.baseTableColumns[i])
                .append("=").append(this.referencedTableAlias).append(".").append(this.referencedTableColumns[i]);
        }
        return str.toString();
    }

    private String baseTableName;
    private String referencedTableName;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private String baseTableAlias;
    private String referencedTableAlias;
    private int joinType;
}
