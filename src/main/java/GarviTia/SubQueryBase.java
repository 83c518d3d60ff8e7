/*
 * Runs a subquery through the driver on the connection's statement and keeps its value for reuse.
 * Outer-row values arrive as named parameters bound through one ParamSource, and the list of bound
 * values is the cache key: a correlated subquery runs again only when those values change, an
 * uncorrelated one only once. Subclasses check the shape of the result and turn it into a value.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A subquery the engine runs for the query around it (through the model, as any statement): its
 * value for a row is toValue of its result, once matches has taken the result. A subquery that
 * reads columns of the outer row (nonCacheColumns) names each such value as a parameter, which a
 * child node reads from the outer row; its result is kept for the outer values it was read for,
 * an uncorrelated subquery's for the whole query.
 */
abstract class SubQueryBase extends QueryElement implements SubQueryResult {
  private final SqlSubQueryExpression exp;
  /**
   * When false the first result is kept for every later call; when true it is kept only while the
   * outer values equal key.
   */
  private final boolean nonCacheColumns;
  private final ExecModelContract driver;
  private final ConnectionContext connection;
  private final List<String> names = new ArrayList<String>();
  /**
   * Built on the first evaluateLiteral that has names and then reused, so every readOuter call has
   * to come before that first evaluation.
   */
  private ParamSource params;
  /**
   * The parameter values the current result was read for; an empty list when the subquery has no
   * names.
   */
  private List<Object> key;
  private RowValueItem result;
  private ColumnInfo[] metadata;

  /** causeColumn: the text of the expression the subquery stands in, the node's name. */
  protected SubQueryBase(SqlSubQueryExpression exp, String causeColumn, QueryNode parent, boolean nonCacheColumns, ExecModelContract driver,
      ConnectionContext connection) {
    super(causeColumn, parent);
    this.exp = exp;
    this.nonCacheColumns = nonCacheColumns;
    this.driver = driver;
    this.connection = connection;
  }

  protected abstract SubQueryResult copyWith(SqlSubQueryExpression exp, String causeColumn, QueryNode parent, boolean nonCacheColumns,
      ExecModelContract driver, ConnectionContext connection);

  /** Whether the result has the shape the subquery's place takes. */
  protected abstract boolean matches(IResultSet rs) throws Exception;

  protected abstract RowValueItem toValue(IResultSet rs) throws Exception;

  protected abstract String describe() throws Exception;

  /** The result as rows of literals; null for none. */
  protected abstract List<List<SqlExpression>> buildRows() throws Exception;

  protected ConnectionContext connection() {
    return connection;
  }

  protected RowValueItem result() {
    return result;
  }

  /** The columns of the last result. */
  protected ColumnInfo[] metadata() {
    return metadata;
  }

  /** The parameter (@name) of the subquery that takes the value the node reads of the outer row. */
  void readOuter(String name, TreeNode node) {
    names.add(name);
    replaceChild(null, node);
  }

  /**
   * The names (lower case) that columns of the query are qualified by and none of its tables goes
   * by (its alias, else its name): those of tables of the query around it.
   */
  static Set<String> outerNames(SqlQueryStatement query) throws Exception {
    // Example: in SELECT c.id FROM orders o WHERE c.id = o.cust, own is {o} and used is {c, o}, so
    // {c} is returned; both sides are lower-cased, so the comparison ignores case.
    Set<String> own = new HashSet<String>(), used = new HashSet<String>();
    new SqlModifier() {
      public SqlTable modifyTable(SqlTable table) throws Exception {
        if (table != null)
          own.add((table.hasAlias() ? table.getAlias() : table.getName()).toLowerCase());
        return super.modifyTable(table);
      }

      public SqlColumn modifyColumn(SqlColumn column) throws Exception {
        // Unqualified columns are skipped, so they never count as outer.
        if (column.getTable() != null)
          used.add(column.getTable().getName().toLowerCase());
        return super.modifyColumn(column);
      }
    }.modifyStatement(query);
    used.removeAll(own);
    return used;
  }

  /** The value for the outer row; null: for the parameters of the query the engine runs. */
  public RowValueItem evaluateLiteral(DataRow row) throws Exception {
    List<Object> values = new ArrayList<Object>();
    if (!names.isEmpty()) {
      if (params == null)
        params = new ParamSource(names, getChildren());
      // Without a row the parameters are bound from the connection rather than from an outer row.
      if (row == null)
        params.bindContext(connection);
      else
        params.bindRow(row);
      for (QueryParameter p : params.getParameters())
        values.add(DecomposedResultSet.normal(p.getOriginalValue()));
    }
    // Example: one outer parameter with values 5, 5, 7 on three rows runs the query for the first
    // row, reuses the result for the second and runs it again for the third; only the last key and
    // result are kept.
    if (result == null || nonCacheColumns && !values.equals(key)) {
      ExecStatement statement = driver.wrapStatement(connection.getStatement(), new SqlParser(exp.getQuery()), null, params);
      IResultSet rs = driver.executeStatement(statement, 0, false);
      try {
        // A rejected shape throws before result, key and metadata change, so the next call runs
        // the query again; the finally still closes rs.
        if (!matches(rs))
          throw new SqlException("ExecModel", "The subquery returns " + rs.getColumnCount() + " columns, which [" + getName() + "] does not take.");
        metadata = rs.getMetadata();
        result = toValue(rs);
        key = values;
      } finally {
        rs.close();
      }
    }
    return result;
  }
}
