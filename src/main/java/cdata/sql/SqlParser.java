package cdata.sql;

/**
 * A statement with its original text and kind. The statement may be null for text kept unparsed
 * (UNPARSED, UNKNOWN); failedParseException then holds why parsing failed, if it was tried.
 */
public class SqlParser implements ISqlCloneable {
    public Exception failedParseException;

    private final String original;
    private final SqlStatement statement;
    private final StatementType statementType;

    public SqlParser(SqlStatement statement) {
        this(null, statement, typeOf(statement));
    }

    public SqlParser(String original, SqlStatement statement, StatementType statementType) {
        this.original = original;
        this.statement = statement;
        this.statementType = statementType;
    }

    private static StatementType typeOf(SqlStatement s) {
        if (s instanceof SqlQueryStatement)
            return StatementType.SELECT;
        if (s instanceof SqlInsertStatement)
            return StatementType.INSERT;
        if (s instanceof SqlUpsertStatement)
            return StatementType.UPSERT;
        if (s instanceof SqlDeleteStatement)
            return StatementType.DELETE;
        if (s instanceof SqlDropStatement)
            return StatementType.DROP;
        if (s instanceof SqlAlterTableStatement || s instanceof SqlAlterViewStatement)
            return StatementType.ALTER;
        if (s instanceof SqlCacheStatement)
            return StatementType.CACHE;
        if (s instanceof SqlCheckCacheStatement)
            return StatementType.CHECKCACHE;
        return StatementType.UNKNOWN;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public String getOriginal() {
        return original;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    /** The statement when it is a SELECT or UNION, else null. */
    public SqlQueryStatement getSelect() {
        return statement instanceof SqlQueryStatement ? (SqlQueryStatement) statement : null;
    }

    public SqlInsertStatement getInsert() {
        return statement instanceof SqlInsertStatement ? (SqlInsertStatement) statement : null;
    }

    public SqlDropStatement getDrop() {
        return statement instanceof SqlDropStatement ? (SqlDropStatement) statement : null;
    }

    public boolean IsStoredProcedure() {
        return statementType == StatementType.CALL;
    }

    /** A copy holding a deep copy of the statement. */
    @Override
    public Object clone() {
        SqlParser clone = new SqlParser(original, SqlExpression.copy(statement), statementType);
        clone.failedParseException = failedParseException;
        return clone;
    }
}
