/*
 * Static helpers for the statement pipeline between parsing and execution: whether unparsed text
 * may run, which literal kind a java.sql.Types code maps to, reading provider columns and the
 * replication time-check option, reordering bound parameters to match the parsed markers, and
 * turning scoped table names into table functions in a cloned parser. No helper keeps state, and
 * bindParameters is the only one that changes what it is given (the parameter collection it
 * refills).
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ILogModule;
import cdata.sql.ILogger;
import cdata.sql.IDataConnection;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Types;

/** Helpers of the engine over queries, parameters and connections. */
public final class SqlUtils2 {
  private SqlUtils2() {
  }

  /** Whether the connection runs text it cannot parse: a text command (type 1) with QueryPassthrough on. */
  public static boolean allowsUnparsed(ConnectionContext2 connection, SQLQuery query) {
    // Both conditions must hold, so a stored-procedure call (type 4) never runs unparsed, whatever
    // the option says.
    return query.getCommandType() == 1 && connection.getBooleanOption("QueryPassthrough", false);
  }

  /** The kind of literal a value of that java.sql.Types code is written as. */
  public static SqlValueType toValueType(int sqlType) {
    // Any code not listed, such as Types.BLOB or Types.ARRAY, falls to UNKNOWN.
    switch (sqlType) {
      case Types.NULL:
        return SqlValueType.NULL;
      case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
      case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: case JdbcTypeNames.UUID:
        return SqlValueType.STRING;
      case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
      case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
        return SqlValueType.NUMBER;
      case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
        return SqlValueType.DATETIME;
      case Types.BIT: case Types.BOOLEAN:
        return SqlValueType.BOOLEAN;
      default:
        return SqlValueType.UNKNOWN;
    }
  }

  /** The parameter of that name (case and a leading '@' aside); null when there is none. */
  public static QueryParameter findParameter(QueryParameterCollection params, String name) {
    // A null collection answers null instead of failing.
    return params == null ? null : params.get(name);
  }

  /** The columns the connection reports for a table, through its provider settings. */
  public static ColumnInfo[] getColumns(IDataConnection connection, String catalog, String schema, String table) throws Exception {
    // The connection must also be a ProviderConfig; any other IDataConnection makes this cast
    // throw ClassCastException.
    return ((ProviderConfig) connection).getColumns(catalog, schema, table);
  }

  /**
   * The names of the columns that date a row of the table (CHECKCACHE compares and ranges rows by
   * the first the table has): the comma-separated ReplicationTimeCheckColumns option; null for
   * none.
   */
  public static String[] getKeyNames(DbConnection connection, SqlTable table, ILogger logger) {
    // An absent option stays null here, and split gives null for null, so the method then answers
    // null.
    String names = connection.getStringOption(DbOptions.ReplicationTimeCheckColumns, null);
    if (names != null)
      logger.log(3, (ILogModule) null, "Time check columns of {0}: {1}", table.getName(), names);
    // The quoted split trims around commas and honours double quotes: " a , b " gives a and b, and
    // a name in quotes may hold a comma.
    return StringUtils2.split(names, true, ",");
  }

  /**
   * Puts the parameters in the order of the statement's markers, each found by its name, so a
   * layer that binds by position gets them right; parameters no marker names follow in their
   * order. Unparsed text keeps the given order. The options are the connection's parse options;
   * binding by name needs none of them.
   */
  public static void bindParameters(SqlParser parser, QueryParameterCollection params, Object options) {
    // Without parameters or without a parsed statement there is nothing to match markers against,
    // so the order is left as given.
    if (params == null || parser.getStatement() == null) {
      return;
    }
    QueryParameterCollection ordered = new QueryParameterCollection();
    // First pass, one entry per marker in statement order; a repeated marker or one naming no
    // parameter adds nothing. Example: markers @b, @a, @b over parameters [a, b, c] give [b, a],
    // and the second pass appends c, ending with [b, a, c].
    for (SqlExpression marker : parser.getStatement().getParameterList()) {
      // Every marker is cast to SqlValueExpression, and its parameter name is looked up in the
      // given collection.
      QueryParameter parameter = params.get(((SqlValueExpression) marker).getParameterName());
      if (parameter != null && !ordered.contains(parameter)) {
        ordered.add(parameter);
      }
    }
    for (QueryParameter parameter : params) {
      if (!ordered.contains(parameter)) {
        ordered.add(parameter);
      }
    }
    // The same collection object is refilled, so every holder of it sees the new order.
    params.clear();
    params.addAll(ordered);
  }

  /**
   * The query with each source table whose name starts with the scope (the engine's system
   * tables) made a table function of that name, as the engine answers it; the same query when
   * there is none. The query itself is not changed.
   */
  public static SQLQuery applyScope(SQLQuery query, String scope) throws Exception {
    // No scope, or no parsed statement, leaves the query untouched.
    if (StringUtils2.isNullOrEmpty(scope) || query.getStatement() == null) {
      return query;
    }
    // The rewrite works on a clone, so the caller's parser stays as it was even when tables are
    // replaced.
    SqlParser scoped = (SqlParser) query.getQuery().clone();
    boolean changed = new SqlModifier() {
      @Override
      public SqlTable modifyTable(SqlTable table) throws Exception {
        // The base modifier runs first, so the table's own nested parts are handled before the
        // name test.
        SqlTable t = super.modifyTable(table);
        // Only source tables whose name begins with the scope, ignoring case, are replaced: scope
        // sys_ matches SYS_TABLES but not mysys_tables.
        if (t == null || !t.isSourceTable() || !StringUtils2.startsWith(t.getName(), scope, true)) {
          return t;
        }
        // The replacement keeps catalog, schema, name, alias and the existing join, so the rest of
        // the join chain stays linked behind it; its value list starts empty.
        return new SqlTable(t.getCatalog(), t.getSchema(), t.getName(), t.getAlias(), t.getJoin(), null, null,
            new SqlTableValues(t.getName(), t.getAlias(), new SqlCollection<SqlExpression>(), null), null, null);
      }
    }.modify(scoped);
    // A new SQLQuery is built only when the modifier reports a change, and it keeps the original
    // command type.
    return changed ? new SQLQuery(scoped, query.getCommandType()) : query;
  }

  /** The name a result column of a call without an alias takes: the function name, as computed columns do. */
  public static String getDefaultAlias(SqlFormulaColumn column) {
    return column.getColumnName();
  }
}
