/*
 * Turns SQL text into a statement tree and keeps it together with the source text and the
 * statement kind. Parse reads the first token to choose a statement class, lets that class consume
 * its tokens, then allows only an optional ';' before the end of input. The normalize methods
 * rewrite the held statement in place, and the typed getters return it only when its class
 * matches. Nothing in this class assigns failedParseException; it is only carried into clones.
 */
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
        // Wraps a statement built in code, with no original text and a kind derived from its
        // class.
        this(null, statement, typeOf(statement));
    }

    public SqlParser(String original, SqlStatement statement, StatementType statementType) {
        this.original = original;
        this.statement = statement;
        this.statementType = statementType;
    }

    /**
     * The first matching instanceof test wins. Because no branch yields GETDELETED, a GETDELETED
     * statement wrapped through this path reports DELETE, whereas Parse records GETDELETED.
     */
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
        if (s instanceof SqlUpdateStatement)
            return StatementType.UPDATE;
        if (s instanceof SqlCreateTableStatement || s instanceof SqlCreateViewStatement)
            return StatementType.CREATE;
        if (s instanceof SqlCallSPStatement)
            return StatementType.CALL;
        if (s instanceof SqlCommitStatement)
            return StatementType.COMMIT;
        if (s instanceof SqlUseStatement)
            return StatementType.USE;
        // This is also reached for a null statement, since instanceof is false for null, and for
        // classes not listed, such as SqlPassThroughStatement.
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

    public SqlUpdateStatement getUpdate() {
        return statement instanceof SqlUpdateStatement ? (SqlUpdateStatement) statement : null;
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

    /**
     * Normalizes the statement for a provider: its table names as names says, then the steps flags
     * turns on, which read table columns from the provider.
     */
    public static void normalize(SqlParser parser, GarviTia.ProviderConfig provider, GarviTia.NameNormalizer names,
            NormalizationOption flags) throws Exception {
        // This runs before the flagged steps, so those steps work on the statement as names left
        // it.
        names.normalize(parser.getStatement());
        // The adapter answers column lookups from the provider for the given catalog, schema and
        // table, and always reports no view metadata.
        parser.normalize(flags, new IDataMetadata() {
            @Override
            public ColumnInfo[] getColumnMetadata(String catalog, String schema, String table) throws Exception {
                return provider.getColumns(catalog, schema, table);
            }

            @Override
            public TableInfo[] getViewMetadata(String catalog, String schema, String table) {
                return new TableInfo[0];
            }
        });
    }

    /**
     * Rewrites the statement in place by the normalization steps options turns on; metadata (may be
     * null) gives the columns of tables. Throws the first failure of a step once all steps ran.
     */
    public void normalize(NormalizationOption options, IDataMetadata metadata) throws Exception {
        GarviTia.NormalizationRunner.run(statement, options, metadata);
    }

    /** A copy holding a deep copy of the statement. */
    @Override
    public Object clone() {
        // original and statementType are immutable and shared, while the statement is deep-copied;
        // the exception object is shared, not copied.
        SqlParser clone = new SqlParser(original, SqlExpression.copy(statement), statementType);
        clone.failedParseException = failedParseException;
        return clone;
    }

    /**
     * Parses SQL text into a statement, choosing the statement class by the first keyword. An
     * optional ';' may end the text; anything else after the statement is an error.
     */
    public static SqlParser Parse(String sql) throws Exception {
        SqlTokenizer tokens = new SqlTokenizer(sql);
        // The one-element array lets parseStatement hand back the kind along with the statement.
        StatementType[] type = new StatementType[1];
        // A null dialect is passed, so statements parsed from text here carry no dialect.
        SqlStatement statement = parseStatement(tokens, null, type);
        // A single trailing ';' is consumed; in 'SELECT 1;;' the second ';' is left over and
        // raises the error below.
        if (tokens.LookaheadToken2().equals(";")) {
            tokens.NextToken();
        }
        if (!tokens.EOF()) {
            // The stray token is consumed first so that the error message can name it through
            // LastToken.
            tokens.NextToken();
            throw tokens.MalformedSql("Unexpected token encountered: [" + tokens.LastToken().Value + "].");
        }
        return new SqlParser(sql, statement, type[0]);
    }

    private static SqlStatement parseStatement(SqlTokenizer tokens, Dialect dialect, StatementType[] type) throws Exception {
        SqlToken first = tokens.LookaheadToken2();
        // The keyword is upper-cased, so 'select' and 'Select' both match. A leading '(' is
        // treated as a query, and any other non-identifier gives the empty word and falls to the
        // error branch.
        String word = first.isIdentifier() ? first.Value.toUpperCase() : first.equals("(") ? "SELECT" : "";
        switch (word) {
        case "SELECT":
        case "WITH":
            type[0] = StatementType.SELECT;
            return GarviTia.ExpressionUtils.parseQuery(tokens, dialect);
        case "INSERT":
            type[0] = StatementType.INSERT;
            return new SqlInsertStatement(tokens, dialect);
        case "UPSERT":
            type[0] = StatementType.UPSERT;
            return new SqlUpsertStatement(tokens, dialect);
        case "UPDATE":
            type[0] = StatementType.UPDATE;
            return new SqlUpdateStatement(tokens, dialect);
        case "DELETE":
        case "GETDELETED":
            // GETDELETED shares the DELETE parser; only the recorded kind differs.
            type[0] = word.equals("DELETE") ? StatementType.DELETE : StatementType.GETDELETED;
            return new SqlDeleteStatement(tokens, dialect);
        case "DROP":
            type[0] = StatementType.DROP;
            return new SqlDropStatement(tokens, dialect);
        case "CREATE":
            type[0] = StatementType.CREATE;
            // CREATE VIEW and CREATE LOCAL VIEW build a view; any other CREATE goes to the table
            // parser.
            boolean view = tokens.LookaheadToken(1).equals("VIEW")
                    || (tokens.LookaheadToken(1).equals("LOCAL") && tokens.LookaheadToken(2).equals("VIEW"));
            return view ? new SqlCreateViewStatement(tokens, dialect) : new SqlCreateTableStatement(tokens, dialect);
        case "ALTER":
            type[0] = StatementType.ALTER;
            // Only ALTER followed directly by VIEW picks the view parser; every other ALTER is
            // parsed as a table change.
            return tokens.LookaheadToken(1).equals("VIEW") ? new SqlAlterViewStatement(tokens, dialect)
                    : new SqlAlterTableStatement(tokens, dialect);
        case "CALL":
        case "EXEC":
        case "EXECUTE":
            type[0] = StatementType.CALL;
            return new SqlCallSPStatement(tokens, dialect);
        case "COMMIT":
            type[0] = StatementType.COMMIT;
            return new SqlCommitStatement(tokens, dialect);
        case "USE":
            type[0] = StatementType.USE;
            return new SqlUseStatement(tokens, dialect);
        case "CACHE":
            type[0] = StatementType.CACHE;
            return new SqlCacheStatement(tokens, dialect);
        case "CHECKCACHE":
            type[0] = StatementType.CHECKCACHE;
            return new SqlCheckCacheStatement(tokens, dialect);
        default:
            // The unmatched token is consumed before the error is raised. At end of input the
            // message says end of statement instead of showing an empty value.
            tokens.NextToken();
            throw tokens.MalformedSql("Unexpected token encountered: [" + (first.IsEmpty() ? "end of statement" : first.Value) + "].");
        }
    }
}
