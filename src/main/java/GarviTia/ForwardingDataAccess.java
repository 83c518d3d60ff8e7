/*
 * Passes IDataAccess calls on to the next link in a chain and adds local query handling on top of
 * it. Nearly all methods forward to next when it exists and otherwise return a fixed default. The
 * exception is executeQuery, which decides whether a query passes through untouched and handles
 * unions and table-less selects itself. Otherwise it rewrites a select with rewriteSelect, binds
 * parameters, lets next run it, and wraps next's result in a ResultSetBuilder that evaluates the
 * original statement's columns. Connection properties read through MetadataProvider steer each of
 * these choices.
 */
package GarviTia;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.NormalizationOptionBuilder;
import cdata.sql.NormalizationOptions;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.TableInfo;

import java.util.Vector;

public class ForwardingDataAccess implements IDataAccess {
    /**
     * May be null; each forwarding method checks it and falls back to a default such as an empty
     * array, true or 0.
     */
    protected IDataAccess next;
    protected MetadataProvider connection;
    private boolean queryPassthrough;

    public ForwardingDataAccess(IDataConnection connection, IDataAccess next) {
        // Throws ClassCastException unless the connection is a MetadataProvider; the
        // QueryPassthrough property is read once here and not again.
        this.connection = (MetadataProvider)connection;
        this.next = next;
        this.queryPassthrough = this.connection.getBooleanProperty("QueryPassthrough", false);
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        if (this.next != null) {
            return this.next.getAutoCommit();
        }
        return true;
    }

    @Override
    public void setAutoCommit(boolean autocommit) throws Exception {
        if (this.next != null) {
            this.next.setAutoCommit(autocommit);
        }
    }

    @Override
    public void beginTransaction() throws Exception {
        if (this.next != null) {
            this.next.beginTransaction();
        }
    }

    @Override
    public void commitTransaction() throws Exception {
        if (this.next != null) {
            this.next.commitTransaction();
        }
    }

    @Override
    public void rollbackTransaction() throws Exception {
        if (this.next != null) {
            this.next.rollbackTransaction();
        }
    }

    @Override
    public int getIsolationLevel() throws Exception {
        if (this.next != null) {
            return this.next.getIsolationLevel();
        }
        return 0;
    }

    @Override
    public void setIsolationLevel(int level) throws Exception {
        if (this.next != null) {
            this.next.setIsolationLevel(level);
        }
    }

    /**
     * Does nothing and, unlike the other members, does not forward to next.
     */
    @Override
    public void reset() throws Exception {
    }

    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        if (this.next != null) {
            return this.next.getCatalogs();
        }
        return new CatalogInfo[0];
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        if (this.next != null) {
            return this.next.getSchemas(catalog);
        }
        return new SchemaInfo[0];
    }

    @Override
    public TableInfo[] getTables(String catalog, String schema, String pattern, String[] types) throws Exception {
        if (this.next != null) {
            return this.next.getTables(catalog, schema, pattern, types);
        }
        return new TableInfo[0];
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String table, String columnName) throws Exception {
        if (this.next != null) {
            return this.next.getColumns(catalog, schema, table, columnName);
        }
        return new ColumnInfo[0];
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        if (this.next != null) {
            return this.next.getPrimaryKeys(catalog, schema, table);
        }
        // Primary and foreign keys give null rather than an empty array when there is no next
        // link, so callers must check for null.
        return null;
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        if (this.next != null) {
            return this.next.getForeignKeys(catalog, schema, table, direction);
        }
        return null;
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        if (this.next != null) {
            return this.next.getIndexes(catalog, schema, table);
        }
        return new IndexInfo[0];
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
        if (this.next != null) {
            return this.next.getProcedures(catalog, schema, procedure);
        }
        return new SpInfo[0];
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
        if (this.next != null) {
            return this.next.getProcedureParameters(catalog, schema, procedure);
        }
        return new SpParameterInfo[0];
    }

    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception {
        if (this.next != null) {
            return this.next.createStatement(query);
        }
        return null;
    }

    @Override
    public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
        if (this.next != null) {
            return this.next.prepareQuery(statement);
        }
        return null;
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection params, int maxRecords) throws Exception {
        SQLQuery query = statement.getQuery();
        // Passthrough needs command type 1 plus any one of: the connection property, the
        // statement's own flag, or a parsed pass-through statement.
        boolean executePassthrough = query.getCommandType() == 1 && (this.queryPassthrough || statement.getQueryPassThrough() || query.getQuery().getStatement() instanceof SqlPassThroughStatement);
        // Without a next link, a passthrough query falls through to the local handling below.
        if (executePassthrough && this.next != null) {
            return this.next.executeQuery(statement, params, maxRecords);
        }
        SqlParser inputQuery = query.getQuery();
        if (inputQuery.getSelect() instanceof SqlSelectUnionStatement) {
            return this.executeUnion(statement, params, maxRecords);
        }
        // A SELECT with an empty table name, such as SELECT 1, is answered locally unless
        // passthrough or SupportNoTableQuery is on.
        if (!this.queryPassthrough && !this.connection.getBooleanProperty(DbOptions.SupportNoTableQuery, false) && inputQuery.getSelect() != null && inputQuery.getSelect().getTableName().equals("")) {
            return this.executeWithoutTable(inputQuery);
        }
        SqlParser rewrittenQuery = inputQuery;
        if (inputQuery.getSelect() != null) {
            // rewriteSelect works on a clone, so inputQuery keeps the original statement for
            // evaluating results while next receives the rewritten one through setQuery.
            rewrittenQuery = this.rewriteSelect(inputQuery);
            // Parameters are bound only into the rewritten copy, and binding is skipped for
            // schema-only requests signalled through maxRecords.
            if (!ExecutionFlags.isSchemaOnly(maxRecords)) {
                SqlUtils2.bindParameters(rewrittenQuery, params, this.connection.getParameterOptions());
            }
            statement.getQuery().setQuery(rewrittenQuery);
        }
        IResultSet input = null;
        if (this.next != null) {
            // input stays null when there is no next link, and the builder below then receives
            // null.
            input = this.next.executeQuery(statement, params, maxRecords);
        }
        try {
            SqlStatement stmt;
            SqlTable savedSourceTable = null;
            SqlStatement stmt2 = inputQuery.getStatement();
            if (stmt2 != null) {
                savedSourceTable = stmt2.getTable();
            }
            if (savedSourceTable == null) {
                savedSourceTable = new SqlTable("");
            }
            if (inputQuery.getSelect() == null) {
                // Statements other than SELECT return next's result as it is.
                return input;
            }
            if (rewrittenQuery.getSelect() != null && rewrittenQuery.getSelect().isAsteriskQuery() || inputQuery.getSelect() != null && inputQuery.getSelect().isAsteriskQuery()) {
                // Asterisks are expanded against the columns that input actually returned;
                // inputQuery is replaced only when expansion produced a different query.
                SqlParser expandedQuery = QueryRewriter.expandWildcards(inputQuery, input);
                if (!expandedQuery.equals(inputQuery)) {
                    inputQuery = expandedQuery;
                }
            }
            if ((stmt = inputQuery.getStatement()) instanceof SqlQueryStatement) {
                SqlCollection cols = stmt.getColumns();
                for (int i = 0; i < cols.size(); ++i) {
                    SqlColumn c = (SqlColumn)cols.get(i);
                    // Each subquery column is replaced by a plain column named by its alias, so
                    // the builder handles it like any other column.
                    if (!(c instanceof SqlSubQueryColumn)) continue;
                    cols.set(i, new SqlGeneralColumn(c.getAlias()));
                }
            }
            // SourceResolvesAliases is passed on as the builder's join-mode flag.
            boolean isJoinMode = this.connection.getBooleanProperty(DbOptions.SourceResolvesAliases, false);
            return new ResultSetBuilder(this.connection, input).withStatement(new ColumnEvaluator(), inputQuery.getStatement(), isJoinMode).build();
        }
        catch (Exception ex) {
            // On failure, input is closed and any close error is dropped, so next's result is not
            // left open; the original exception is then rethrown.
            if (input != null) {
                try {
                    input.close();
                }
                catch (Exception exception) {
                }
            }
            throw ex;
        }
    }

    @Override
    public void testConnection() throws Exception {
        if (this.next != null) {
            this.next.testConnection();
        }
    }

    @Override
    public void connect() throws Exception {
        if (this.next != null) {
            this.next.connect();
        }
    }

    @Override
    public void disconnect() throws Exception {
        if (this.next != null) {
            this.next.disconnect();
        }
    }

    @Override
    public IDataAccess getNext() throws Exception {
        return this.next;
    }

    @Override
    public void cancelQuery(IDataStatement statement) throws Exception {
        if (this.next != null) {
            this.next.cancelQuery(statement);
        }
    }

    /**
     * Runs the column, alias and function normalizers over a clone of the query. All three always
     * run, because each result is or-ed in a separate statement. When none changes anything, the
     * original query object is returned; otherwise the clone is normalized with FixUniqueAlias on
     * and returned. Requires a select statement. Failures inside the try become a SqlException
     * tagged FuncAliasContext, while errors from constructing the normalizers propagate unwrapped.
     */
    public SqlParser rewriteSelect(SqlParser query) throws Exception {
        SqlParser cloned = (SqlParser)query.clone();
        IFunctionResolver funcResolver = this.connection.getFunctionResolver(cloned.getStatement());
        ColumnNormalizer normalizer = new ColumnNormalizer(cloned.getSelect().getColumns());
        AliasNormalizer aliasNormalizer = new AliasNormalizer(cloned, this.connection.getBooleanProperty(DbOptions.SourceResolvesAliases, false));
        FunctionNormalizer functionNormalizer = new FunctionNormalizer(funcResolver, cloned);
        boolean queryModified = true;
        try {
            queryModified = normalizer.modify(cloned);
            queryModified |= aliasNormalizer.modify(cloned);
            queryModified |= functionNormalizer.modify(cloned);
            if (!queryModified) {
                return query;
            }
            NormalizationOptionBuilder builder = new NormalizationOptionBuilder();
            builder.config(NormalizationOptions.FixUniqueAlias, true);
            cloned.normalize(builder.build(), null);
        }
        catch (Exception ex) {
            throw new SqlException("FuncAliasContext", StringUtils2.errorMessage(ex), ex);
        }
        return cloned;
    }

    public IResultSet executeWithoutTable(SqlParser query) throws Exception {
        // A null query, statement or column list gives null.
        if (query == null || query.getStatement() == null || query.getStatement().getColumns() == null) {
            return null;
        }
        for (SqlColumn col : query.getStatement().getColumns()) {
            // Every column must be constant, so SELECT 1, 'a' passes and SELECT x throws.
            if (SqlUtilities.isConstantColumn(col)) continue;
            throw ExceptionFactory.create("Core", ExceptionFactory.localize("The table name is not specified."), new Object[0]);
        }
        ColumnInfo[] cols = new ColumnInfo[]{};
        Vector<Object> rows = new Vector<Object>();
        // The base result has no columns and no rows; the FilteredResultSet evaluates the
        // statement's constant columns on top of it, using the metadata that marks source function
        // resolution as disabled.
        IResultSet result = new ResultSetBuilder(this.connection, null).withRows(cols, rows).build();
        QueryMetadata metadata = new QueryMetadata(this.connection, null, cols);
        metadata.setOption(DbOptions.SourceResolvesFunctions, "Disable");
        FilteredResultSet filteredResult = new FilteredResultSet(this.connection, query.getStatement(), result);
        MetadataSchemaResolver schemaResolver = new MetadataSchemaResolver(result.getMetadata());
        filteredResult.setSchemaResolver(schemaResolver);
        filteredResult.setQueryMetadata(metadata);
        filteredResult.setAutoClose(false);
        filteredResult.initialize();
        return filteredResult;
    }

    /**
     * Builds a SELECT statement whose columns mirror those of next's union result, so
     * ResultSetBuilder can serve that result through the usual column evaluation.
     */
    private IResultSet executeUnion(IDataStatement statement, QueryParameterCollection params, int maxRecords) throws Exception {
        IResultSet input = null;
        SqlParser query = statement.getQuery().getQuery();
        if (this.next != null) {
            input = this.next.executeQuery(statement, params, maxRecords);
        }
        SqlCollection<SqlColumn> columns = new SqlCollection<SqlColumn>();
        for (ColumnInfo column : input.getMetadata()) {
            SqlGeneralColumn col;
            // A column without a table alias is bound by name and alias only, so column Name
            // aliased N gives SqlGeneralColumn(Name, N); otherwise a table built from the result's
            // catalog, schema and table alias qualifies it.
            if (StringUtils2.isNullOrEmpty(column.getTableAlias())) {
                col = new SqlGeneralColumn(column.getColumnName(), column.getColumnAlias());
            } else {
                SqlTable table = new SqlTable(column.getCatalogName(), column.getSchemaName(), column.getTableAlias());
                col = new SqlGeneralColumn(table, column.getColumnName(), column.getColumnAlias());
            }
            // Each column carries the result's own column metadata.
            col.setMetadata(new SqlColumnMeta(column));
            columns.add(col);
        }
        SqlStatement withClause = new SqlSelectStatement(null);
        withClause.setColumns(columns);
        SqlTable table = query.getStatement().getTable();
        // A union without a table gets the DUMMY table; an existing table is cloned, so the parsed
        // query's table object is not shared.
        if (table == null) {
            table = new SqlTable("DUMMY");
        } else {
            table = (SqlTable)table.clone();
        }
        withClause.setTable(table);
        // Join mode is always on here, whatever SourceResolvesAliases says.
        return new ResultSetBuilder(this.connection, input).withStatement(new ColumnEvaluator(), withClause, true).build();
    }
}
