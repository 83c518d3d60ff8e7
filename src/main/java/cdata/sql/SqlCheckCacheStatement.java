package cdata.sql;

/**
 * CHECKCACHE cache table AGAINST source [WITH REPAIR] [START date] [END date] [SKIP DELETED] [SKIP
 * MODIFIED]. The source table is the named table read for the comparison; the against table is
 * the AGAINST part as written (it may be a nested query).
 */
public class SqlCheckCacheStatement extends SqlStatement {
    private SqlTable sourceTable;
    private SqlTable againstTable;
    private SqlExpression startDate;
    private SqlExpression endDate;
    private boolean withRepair;
    private boolean skipDeleted;
    private boolean skipModified;

    public SqlCheckCacheStatement(Dialect dialect) {
        super(dialect);
    }

    public SqlCheckCacheStatement(SqlTable cacheTable, SqlTable sourceTable, SqlTable againstTable,
            SqlExpression startDate, SqlExpression endDate, boolean withRepair, boolean skipDeleted,
            boolean skipModified, Dialect dialect) {
        super(dialect);
        setTable(cacheTable);
        this.sourceTable = sourceTable;
        this.againstTable = againstTable;
        this.startDate = startDate;
        this.endDate = endDate;
        this.withRepair = withRepair;
        this.skipDeleted = skipDeleted;
        this.skipModified = skipModified;
    }

    public SqlTable getSourceTable() {
        return sourceTable;
    }

    public SqlTable getAgainstTable() {
        return againstTable;
    }

    public SqlExpression getStartDate() {
        return startDate;
    }

    public SqlExpression getEndDate() {
        return endDate;
    }

    public boolean isWithRepair() {
        return withRepair;
    }

    public boolean isSkipDeleted() {
        return skipDeleted;
    }

    public boolean isSkipModified() {
        return skipModified;
    }

    @Override
    public Object clone() {
        SqlCheckCacheStatement clone = new SqlCheckCacheStatement(null);
        clone.copyFrom(this);
        return clone;
    }

    @Override
    protected void copyFrom(SqlStatement other) {
        super.copyFrom(other);
        SqlCheckCacheStatement o = (SqlCheckCacheStatement) other;
        sourceTable = SqlExpression.copy(o.sourceTable);
        againstTable = SqlExpression.copy(o.againstTable);
        startDate = SqlExpression.copy(o.startDate);
        endDate = SqlExpression.copy(o.endDate);
        withRepair = o.withRepair;
        skipDeleted = o.skipDeleted;
        skipModified = o.skipModified;
    }
}
