/*
 * Resolves SQL function names to IFunction implementations and decides, per formula, whether it
 * runs on the server or on the client. A static builtin map, filled by the static initializer and
 * extended by registerGlobal, and a static list of server-side functions are shared by every
 * instance. Each instance also has custom and registered tables and a lazily built server cache
 * that merges configured server function names with that static list. init reads the parent
 * resolver and default precedence from the config, and until it runs both stay null; withStatement
 * calls it for its copy. resolveFunction ends in resolveFormula, which uses the precedence string
 * and canServerExecute to pick a lookup mode.
 */
package GarviTia;

import cdata.sql.DbOptions;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IQueryEvaluation;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public final class FunctionRegistry implements IFunctionResolver {
    /**
     * Holds functions added by registerCustom, keyed by upper-case name. The parent constructor
     * and withStatement share this table object, so entries added later show in both, but only if
     * the table already exists when the copy is made.
     */
    private Hashtable<String, IFunction> customFunctions;
    /**
     * Holds functions added through register. lookup reads this table only while fallbackEnabled
     * is true, and it is shared with copies in the same way as customFunctions.
     */
    private Hashtable<String, IFunction> registeredFunctions;
    /**
     * Built once per instance on first use, so a server-side function added by registerGlobal
     * after that point is not seen by this instance.
     */
    private Hashtable<String, IFunction> serverFunctionCache;
    /**
     * Stays null until the first server-side function is registered globally. Entries are
     * appended, not keyed, so the same name can appear twice; the last one wins when the cache is
     * built.
     */
    private static List<IFunction> serverSideFunctions;
    /**
     * Keyed by upper-case name; registerBuiltins replaces the whole map.
     */
    private static TreeMap<String, IFunction> builtinFunctions;
    /**
     * Copied by withStatement but not by the parent constructor.
     */
    private boolean fallbackEnabled = true;
    /**
     * Null unless set by withStatement. resolveFormula then treats the query as having no table,
     * and canServerExecute skips the canExecute check.
     */
    private SqlStatement statement;
    private ProviderConfig config;
    private IFunctionResolver parentResolver;
    /**
     * Used whenever lookup is given a null precedence, including the lookups that resolveFormula
     * and createBuiltin make internally.
     */
    private String defaultPrecedence;
    private boolean supportsSeparateParams;

    static {
        registerBuiltins();
    }

    public FunctionRegistry(ProviderConfig config) {
        this(config, null);
    }

    /**
     * Shares the parent's registered and custom tables but not its fallback setting, statement or
     * server cache, and does not call init.
     */
    public FunctionRegistry(ProviderConfig config, FunctionRegistry parent) {
        this.config = config;
        if (parent != null) {
            this.registeredFunctions = parent.registeredFunctions;
            this.customFunctions = parent.customFunctions;
        }
    }

    public void init() {
        this.parentResolver = (IFunctionResolver) this.config.getService(IFunctionResolver.class);
        this.defaultPrecedence = this.config.getString(DbOptions.SourceResolvesFunctions,
            "WithoutPrecedence");
        this.supportsSeparateParams = this.config.getBoolean(
            DbOptions.SupportServerFuncWithSeparateParams, false);
    }

    /**
     * Rebuilding the map drops any function that registerGlobal added earlier, and the five puts
     * replace any entries of the same name from the factory.
     */
    public static void registerBuiltins() {
        builtinFunctions = FunctionMapFactory.create();
        builtinFunctions.put("CASE",                                new CaseFunction());
        builtinFunctions.put("CAST",                                new CastFunction());
        builtinFunctions.put("ISNULL",                              new IsNullFunction());
        builtinFunctions.put("SCOPE_IDENTITY",                      new ScopeIdentityFunction());
        builtinFunctions.put("SYSTEM_VARIABLE",                     new SystemVariableFunction());
    }

    /**
     * The copy gets its own empty server cache, which it rebuilds on first lookup, while the
     * custom and registered tables stay shared with this instance.
     */
    public FunctionRegistry withStatement(SqlStatement statement) {
        FunctionRegistry copy = new FunctionRegistry(this.config);
        copy.init();
        copy.customFunctions = this.customFunctions;
        copy.registeredFunctions = this.registeredFunctions;
        copy.fallbackEnabled = this.fallbackEnabled;
        copy.statement = statement;
        return copy;
    }

    /**
     * A null function or one with an empty name is ignored. A server-side function goes into the
     * list; any other replaces a builtin of the same upper-case name.
     */
    public static void registerGlobal(IFunction function) {
        String name = function == null ? null : function.getName();
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }
        String key = name.toUpperCase();
        if (function.isServerSideFunction()) {
            if (serverSideFunctions == null) {
                serverSideFunctions = new ArrayList<IFunction>();
            }
            serverSideFunctions.add(function);
        } else {
            builtinFunctions.put(key, function);
        }
    }

    /**
     * Unlike register, this replaces an existing entry of the same name without any check.
     */
    public void registerCustom(IFunction function) {
        String name = function == null ? null : function.getName();
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }
        String key = name.toUpperCase();
        if (this.customFunctions == null) {
            this.customFunctions = new Hashtable<String, IFunction>();
        }
        this.customFunctions.put(key, function);
    }

    public void setFallbackEnabled(boolean enabled) {
        this.fallbackEnabled = enabled;
    }

    // mode 1: client-side functions, mode 2: server-side functions, mode 0: either, ordered by precedence
    @Override
    public IFunction lookup(String name, int mode, String precedence) {
        // A null precedence falls back to the value init read, which stays null if init was never
        // called.
        if (precedence == null) {
            precedence = this.defaultPrecedence;
        }
        IFunction function = null;
        // A non-null answer from the parent wins. An exception from the parent is swallowed,
        // unlike in resolveFunction.
        if (this.parentResolver != null) {
            try {
                function = this.parentResolver.lookup(name,
                    mode, precedence);
                if (function != null) {
                    return function;
                }
            } catch (Exception e) {
                // a failing parent resolver falls through to the local tables
            }
        }
        Hashtable<String, IFunction> serverFunctions = this.getServerFunctionCache();
        // Upper-casing the key makes the local tables case-insensitive, for example "isnull" finds
        // the ISNULL builtin.
        String key = name.toUpperCase();
        // Mode 1 checks only the builtin map; a miss falls through to the custom and registered
        // tables below.
        if (mode == 1) {
            if (builtinFunctions
                .containsKey((Object)key)) {
                return builtinFunctions
                    .get((Object)key);
            }
        } else if (mode == 2) {
            if (serverFunctions.containsKey((Object)key)) {
                return serverFunctions.get((Object)key);
            }
            // With "FullFunction" every name that is not in the cache still gets a generic
            // fallback, so mode 2 never returns null on this path.
            if (StringUtils.areEqual("FullFunction",
                precedence)) {
                return FunctionRegistry.createFallback(name);
            }
            // With "UnregisteredFunction", "FOO" (not a builtin) gets a fallback, while "CAST"
            // falls through and is then filtered out unless a custom or registered server-side
            // CAST exists.
            if (StringUtils.areEqual("UnregisteredFunction",
                precedence) && !builtinFunctions
                    .containsKey((Object)key)) {
                return FunctionRegistry.createFallback(name);
            }
        } else if (mode == 0) {
            // "WithoutPrecedence" tries builtins before the server cache, "Disable" tries builtins
            // only, and any other string tries the server cache first.
            if (StringUtils.areEqual("WithoutPrecedence",
                precedence)) {
                if (builtinFunctions
                    .containsKey((Object)key)) {
                    return builtinFunctions
                        .get((Object)key);
                }
                if (serverFunctions.containsKey((Object)key)) {
                    return serverFunctions.get((Object)key);
                }
            } else if (StringUtils.areEqual("Disable",
                precedence)) {
                if (builtinFunctions
                    .containsKey((Object)key)) {
                    return builtinFunctions
                        .get((Object)key);
                }
            } else {
                if (serverFunctions.containsKey((Object)key)) {
                    return serverFunctions.get((Object)key);
                }
                if (builtinFunctions
                    .containsKey((Object)key)) {
                    return builtinFunctions
                        .get((Object)key);
                }
            }
        }
        // Custom functions come before registered ones. These tables are also reached for a mode
        // value other than 0, 1 or 2.
        if (this.customFunctions != null && this.customFunctions
            .containsKey((Object)key)) {
            function = this.customFunctions.get((Object)key);
        }
        if (function == null && this.fallbackEnabled && this.registeredFunctions != null && this.registeredFunctions
            .containsKey((Object)key)) {
            function = this.registeredFunctions.get((Object)key);
        }
        if (function != null) {
            // This filter applies only to the result from the custom or registered tables; mode 0
            // accepts either kind.
            if (mode == 1 && function.isServerSideFunction()) {
                return null;
            }
            if (mode == 2 && !function.isServerSideFunction()) {
                return null;
            }
        }
        return function;
    }

    @Override
    public IFunction resolveFunction(SqlFormulaColumn column) throws Exception {
        // Exceptions from the parent propagate here, because this path has no try block.
        if (this.parentResolver != null) {
            IFunction function = this.parentResolver.resolveFunction(column);
            if (function != null) {
                return function;
            }
        }
        return FunctionRegistry.resolveFormula(this, this.config.getQueryEvaluation(),
            this.statement, column, this.defaultPrecedence);
    }

    @Override
    public void register(IFunction function) throws Exception {
        String name = function == null ? null : function.getName();
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }
        String key = name.toUpperCase();
        // A name that any source already resolves in mode 0 is rejected: the parent resolver, a
        // builtin, the server cache, a custom function, or a registered function while fallback is
        // enabled.
        IFunction existing = this.lookup(name, 0, this
            .defaultPrecedence);
        if (existing != null) {
            throw new FileSystemException("Functions",
                ErrorMessages.format(
                    "The function '{0}' already exists.", new Object[] {name}));
        }
        if (this.registeredFunctions == null) {
            this.registeredFunctions = new Hashtable<String, IFunction>();
        }
        this.registeredFunctions.put(key, function);
    }

    public Hashtable<String, IFunction> getServerFunctionCache() {
        // Configured names are added first as generic fallbacks. Globally registered server-side
        // functions then overwrite any of them with the same name. For example, a configured "sum"
        // becomes key "SUM" with createFallback's aggregate, unless a registered server-side Sum
        // replaces it.
        if (this.serverFunctionCache == null) {
            this.serverFunctionCache = new Hashtable<String, IFunction>();
            String[] names = this.config.getStringArray(
                DbOptions.ServerSideFunctions, (String[])null);
            // A null names array adds nothing. When a configured name appears twice, the first one
            // is kept.
            for (int idx = 0; names != null && idx < names.length; ++idx) {
                String key = names[idx].toUpperCase();
                if (!this.serverFunctionCache
                    .containsKey(key)) {
                    this.serverFunctionCache.put(key,
                        FunctionRegistry
                            .createFallback(key));
                }
            }
            if (serverSideFunctions != null) {
                for (int idx = 0; idx < serverSideFunctions.size(); ++idx) {
                    IFunction function = serverSideFunctions.get(idx);
                    if (function != null) {
                        String functionName = function.getName();
                        if (!StringUtils.isNullOrEmpty(functionName)) {
                            this.serverFunctionCache.put(
                                functionName.toUpperCase(), function);
                        }
                    }
                }
            }
        }
        return this.serverFunctionCache;
    }

    public boolean supportsSeparateParams() {
        return this.supportsSeparateParams;
    }

    public static IFunction resolveFormula(FunctionRegistry registry, IQueryEvaluation evaluation,
            SqlStatement statement, SqlFormulaColumn column, String precedence)
            throws Exception {
        String name = column.getColumnName();
        // This flag comes from ConnectionConfig.instance, not from the registry's own config.
        boolean supportNoTableQuery = ConnectionConfig.instance
            .getConfigAsBoolean(DbOptions.SupportNoTableQuery, false);
        // A missing statement or table counts as a no-table query; otherwise
        // SqlUtilities.isNoTable decides from the table name.
        boolean noTableQuery = statement == null || statement.getTable() == null ? true : SqlUtilities.isNoTable(statement.getTable().getName());
        IFunction function = null;
        // "Disable" builds builtins directly, and the no-table flag controls how the aggregate
        // functions are constructed.
        if (precedence != null && precedence.equalsIgnoreCase("Disable")) {
            function = FunctionRegistry.createBuiltin(registry, name, noTableQuery);
        } else if (precedence != null && precedence.equalsIgnoreCase("FullFunction")
                && (!noTableQuery || supportNoTableQuery)) {
            try {
                // The lookup gets a null precedence, so it runs with the registry's default
                // precedence, not the precedence argument. A failure or a null result becomes a
                // generic fallback.
                function = registry.lookup(name, 2, null);
            }
            catch (Exception e) {}
            if (function == null) {
                function = FunctionRegistry.createFallback(name);
            }
        } else {
            // A formula that cannot run on the server is looked up among client-side functions.
            if (FunctionRegistry.canServerExecute(registry, evaluation, statement, column)) {
                function = registry.lookup(name, 2, null);
            } else {
                function = registry.lookup(name, 1, null);
            }
            if (function == null && precedence != null && precedence
                .equalsIgnoreCase("UnregisteredFunction") && (!noTableQuery || supportNoTableQuery)) {
                // The generic function is named in upper case, whatever case the query used.
                function = new GenericFunction(name.toUpperCase(), -99, 0, 1000);
            }
        }
        return function;
    }

    private static boolean canServerExecute(FunctionRegistry registry, IQueryEvaluation evaluation, SqlStatement statement,
            SqlFormulaColumn column) throws Exception {
        // A known client-side function is rejected at once. A known server-side aggregate is
        // accepted without the evaluation or join checks.
        IFunction function = registry.lookup(column.getColumnName(), 0, null);
        if (function != null) {
            if (!function.isServerSideFunction()) {
                return false;
            }
            if (function.isAggregateFunction()) {
                return true;
            }
        }
        // With no statement, the unsupported list stays null, so only the alias and join checks in
        // hasUnsupportedJoin can reject.
        List unsupported = null;
        if (statement != null) {
            unsupported = evaluation.canExecute(new SQLQuery(new SqlParser(statement), 1)).getUnsupportedElements();
        }
        boolean isUnsupported = unsupported != null && unsupported.contains((Object)column);
        // The result of hasMatchingColumn is passed as hasChildStatement, so the join and subquery
        // checks run only when the select list holds a formula sharing this column's alias.
        if (isUnsupported || FunctionRegistry.hasUnsupportedJoin(registry, column, unsupported,
                registry.supportsSeparateParams(), FunctionRegistry.hasMatchingColumn(column, statement))) {
            return false;
        }
        // every nested formula must be executable on the server as well
        SqlCollection<SqlExpression> parameters = column.getParameters();
        // Parameters that are not formulas are skipped; the first nested formula that fails makes
        // the whole column fail.
        for (SqlExpression parameter : parameters) {
            if (!(parameter instanceof SqlFormulaColumn)
                    || FunctionRegistry.canServerExecute(registry, evaluation, statement, (SqlFormulaColumn) parameter)) continue;
            return false;
        }
        return true;
    }

    /**
     * Returns false for any statement that is not a query statement.
     */
    private static boolean hasMatchingColumn(SqlFormulaColumn column, SqlStatement statement) {
        if (statement instanceof SqlQueryStatement) {
            SqlCollection<SqlColumn> columns = ((SqlQueryStatement) statement).getColumns();
            for (int idx = 0; idx < columns.size(); ++idx) {
                SqlColumn selected = columns.get(idx);
                if (!(selected instanceof SqlFormulaColumn) || !FunctionRegistry.sharesAlias(column, (SqlFormulaColumn) selected)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the direct alias first, then searches other's nested formula parameters depth-first.
     * For example, a select item whose inner formula has alias "t" matches a column aliased "t".
     */
    private static boolean sharesAlias(SqlFormulaColumn column, SqlFormulaColumn other) {
        if (StringUtils.areEqual(column.getAlias(),
            other.getAlias())) {
            return true;
        }
        SqlCollection<SqlExpression> parameters = other.getParameters();
        for (int idx = 0; idx < parameters.size(); ++idx) {
            SqlExpression parameter = parameters.get(idx);
            if (!(parameter instanceof SqlFormulaColumn) || !FunctionRegistry.sharesAlias(column,
                    (SqlFormulaColumn) parameter)) continue;
            return true;
        }
        return false;
    }

    /**
     * Walks only the plain column parameters. Without separate-parameter support, two columns from
     * tables with different aliases, such as a.x and b.y, return true as soon as the second one is
     * seen.
     */
    private static boolean hasUnsupportedJoin(IFunctionResolver resolver, SqlFormulaColumn column, List<Object> unsupportedElems,
            boolean separateParams, boolean hasChildStatement) {
        String alias = null;
        SqlCollection<SqlExpression> parameters = column.getParameters();
        for (int idx = 0; idx < parameters.size(); ++idx) {
            SqlExpression parameter = parameters.get(idx);
            if (!(parameter instanceof SqlGeneralColumn)) continue;
            SqlTable table = ((SqlGeneralColumn) parameter).getTable();
            SqlQueryStatement query = null;
            if (table != null) {
                query = table.getQuery();
                // without separate-parameter support, all columns must come from the same table
                if (!separateParams) {
                    if (alias != null) {
                        if (!StringUtils.areEqual(alias,
                            table.getAlias())) {
                            return true;
                        }
                    } else {
                        alias = table.getAlias();
                    }
                }
            }
            // The checks against unsupported elements run only when a matching select column
            // exists and the evaluation reported a list.
            if (!hasChildStatement || unsupportedElems == null) continue;
            for (int elemIdx = 0; elemIdx < unsupportedElems.size(); ++elemIdx) {
                // An unsupported join matches when its table alias equals this column's table
                // alias. Any other element matches when its text equals the column's subquery
                // text. Join elements never reach the text comparison.
                if (unsupportedElems.get(elemIdx) instanceof SqlJoin) {
                    SqlJoin join = (SqlJoin)unsupportedElems.get(elemIdx);
                    if (table == null || !StringUtils.areEqual(
                        table.getAlias(), join.getTable().getAlias())) continue;
                    return true;
                }
                if (query == null || !query.toString()
                    .equals(unsupportedElems.get(elemIdx).toString())) continue;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column) {
        // A parent that reports server-side wins. Otherwise the function is resolved here, and a
        // resolution failure counts as client-side.
        if (this.parentResolver != null && this.parentResolver
            .isServerSideFunction(table, column)) {
            return true;
        }
        try {
            IFunction function = this.resolveFunction(column);
            return function != null && function.isServerSideFunction();
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * CAST, CASE, ISNULL and the aggregates get fresh instances, and the aggregates receive true
     * when the query has a table. Any other name goes to a client-side lookup that uses the
     * default precedence.
     */
    private static IFunction createBuiltin(IFunctionResolver resolver, String name, boolean noTableQuery) throws Exception {
        if (name.equalsIgnoreCase("CAST")) {
            return new CastFunction();
        }
        if (name.equalsIgnoreCase("CASE")) {
            return new CaseFunction();
        }
        if (name.equalsIgnoreCase("ISNULL")) {
            return new IsNullFunction();
        }
        if (name.equalsIgnoreCase("COUNT")) {
            return new CountFunction(!noTableQuery);
        }
        if (name.equalsIgnoreCase("BIG_COUNT")) {
            return new BigCountFunction(!noTableQuery);
        }
        if (name.equalsIgnoreCase("SUM")) {
            return new SumFunction(!noTableQuery);
        }
        if (name.equalsIgnoreCase("AVG")) {
            return new AvgFunction(!noTableQuery);
        }
        if (name.equalsIgnoreCase("MIN")) {
            return new MinFunction(!noTableQuery);
        }
        if (name.equalsIgnoreCase("MAX")) {
            return new MaxFunction(!noTableQuery);
        }
        if (name.equalsIgnoreCase("STRING_AGG")) {
            return new StringAggFunction(!noTableQuery);
        }
        return resolver.lookup(name, 1, null);
    }

    /**
     * The aggregates here are always built with false, and STRING_AGG has no dedicated branch. The
     * final map lookup uses the name as given, without upper-casing it.
     */
    public static IFunction getBuiltin(String name) {
        if (name.equalsIgnoreCase("CAST")) {
            return new CastFunction();
        }
        if (name.equalsIgnoreCase("CASE")) {
            return new CaseFunction();
        }
        if (name.equalsIgnoreCase("ISNULL")) {
            return new IsNullFunction();
        }
        if (name.equalsIgnoreCase("COUNT")) {
            return new CountFunction(false);
        }
        if (name.equalsIgnoreCase("BIG_COUNT")) {
            return new BigCountFunction(false);
        }
        if (name.equalsIgnoreCase("SUM")) {
            return new SumFunction(false);
        }
        if (name.equalsIgnoreCase("AVG")) {
            return new AvgFunction(false);
        }
        if (name.equalsIgnoreCase("MIN")) {
            return new MinFunction(false);
        }
        if (name.equalsIgnoreCase("MAX")) {
            return new MaxFunction(false);
        }
        if (builtinFunctions.containsKey((Object)name)) {
            return builtinFunctions.get((Object)name);
        }
        return null;
    }

    public static IFunction createFallback(String name) {
        int returnType;
        IFunction function;
        // Named aggregates become GenericFunction instances, and CASE, CAST, EXPR and ISNULL get
        // their own classes, all built with true.
        if (name.equalsIgnoreCase("SUM")) {
            function = new GenericFunction("SUM", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("AVG")) {
            function = new GenericFunction("AVG", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("MIN")) {
            function = new GenericFunction("MIN", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("MAX")) {
            function = new GenericFunction("MAX", -99, 1, 1, true);
        } else if (name.equalsIgnoreCase("COUNT")) {
            function = new GenericFunction("COUNT", 4, 0, 1, true);
        } else if (name.equalsIgnoreCase("COUNT_BIG")) {
            function = new GenericFunction("COUNT_BIG", -5, 1, 1, true);
        } else if (name.equalsIgnoreCase("COUNT_DISTINCT")) {
            function = new GenericFunction("COUNT_DISTINCT", 4, 1, 1, true);
        } else if (name.equalsIgnoreCase("STRING_AGG")) {
            function = new GenericFunction("STRING_AGG", 12, 1, 1, true);
        } else if (name.equalsIgnoreCase("CASE")) {
            function = new CaseFunction(true);
        } else if (name.equalsIgnoreCase("CAST")) {
            function = new CastFunction(true);
        } else if (name.equalsIgnoreCase("EXPR")) {
            function = new ExprFunction(true);
        } else if (name.equalsIgnoreCase("ISNULL")) {
            function = new IsNullFunction(true);
        } else {
            // take the return type of a matching builtin when it declares one
            returnType = -99;
            // The map is searched with the name as given. getServerFunctionCache passes an
            // upper-case key, while resolveFormula passes the query's own spelling.
            if (builtinFunctions.containsKey((Object)name)) {
                IFunction builtin = builtinFunctions.get((Object)name);
                if (builtin != null && builtin.getReturnDataType() != -99) {
                    returnType = builtin.getReturnDataType();
                }
            }
            // A name with no builtin, or whose builtin returns -99, keeps -99, the same value that
            // the check above treats as declaring nothing.
            function = new GenericFunction(name, returnType, 0, 255);
        }
        return function;
    }
}
