/*
 * Holds a parsed CHECKCACHE statement. The cache table goes to the base statement's table and the
 * AGAINST reference is kept as written. sourceTable is the table actually read, taken from inside
 * a nested query when there is one. Trailing options are read in a loop, in any order, into flags
 * and optional date expressions. A second constructor sets every part directly, and clone rebuilds
 * an instance through copyFrom, which copies each part.
 */
package cdata.sql;

import GarviTia.ExpressionUtils;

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

    /**
     * Parses CHECKCACHE cache table AGAINST source [WITH REPAIR] [START date] [END date] [SKIP
     * DELETED] [SKIP MODIFIED], the options in any order. A source written as a nested query reads
     * that query's table.
     */
    public SqlCheckCacheStatement(SqlTokenizer tokens, Dialect dialect) throws Exception {
        super(dialect);
        tokens.EnsureNextIdentifier("CHECKCACHE");
        setTable(ExpressionUtils.parseTargetTable(tokens, dialect));
        tokens.EnsureNextIdentifier("AGAINST");
        againstTable = ExpressionUtils.parseTableReference(tokens, dialect);
        // For AGAINST (SELECT ... FROM src) the source is src, taken from the nested query; for
        // AGAINST src the source and against fields hold the same object.
        sourceTable = againstTable.isNestedQueryTable() ? againstTable.getQuery().getTable() : againstTable;
        // Only a nested query brings parameters; a plain table adds an empty collection, which
        // leaves the list unchanged.
        getParameterList().addAll(againstTable.isNestedQueryTable() ? againstTable.getQuery().getParameterList()
                : new SqlCollection<SqlExpression>());
        // Options end when the tokens run out or LookaheadToken2 shows ';', so a terminator is
        // never taken as an option.
        while (!tokens.EOF() && !tokens.LookaheadToken2().equals(";")) {
            SqlToken option = tokens.NextToken();
            if (option.equals("WITH")) {
                tokens.EnsureNextIdentifier("REPAIR");
                withRepair = true;
            } else if (option.equals("START")) {
                // A repeated START or END replaces the earlier expression; repeated flags simply
                // stay true.
                startDate = ExpressionUtils.parseExpression(tokens, this);
            } else if (option.equals("END")) {
                endDate = ExpressionUtils.parseExpression(tokens, this);
            } else if (option.equals("SKIP") && tokens.LookaheadToken2().equals("DELETED")) {
                tokens.NextToken();
                skipDeleted = true;
            } else if (option.equals("SKIP")) {
                tokens.EnsureNextIdentifier("MODIFIED");
                skipModified = true;
            } else {
                // Any other option word, such as a misspelled keyword, stops parsing with the
                // offending token in the message.
                throw tokens.MalformedSql("Unexpected token encountered: [" + option + "].");
            }
        }
    }

    /**
     * Takes sourceTable and againstTable separately, so the caller decides whether they match;
     * unlike the parser, it adds no parameters.
     */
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
