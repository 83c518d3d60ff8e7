/*
 * Wraps a derived query together with the statement it came from, and answers the engine's
 * questions about it by combining its own state with the parent's. Parameters, table results and
 * table mappings fall back to the parent only when the parent is itself an ExecStatement; any
 * other parent contributes nothing. The ParamSource can be replaced at any time, and the next
 * getQueryParameters call picks the new one up.
 */
package GarviTia;

import cdata.sql.IDataStatement;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlTable;

import java.util.Hashtable;

/**
 * A statement the engine derives from another (parent): a decomposed query or the SELECT pushed
 * for one of its tables. Without parameters of its own it takes the parent's; the values its
 * ParamSource binds are added over them, by name.
 */
public class PreparedStatementNode implements ExecStatement {
  private final IDataStatement parent;
  private final SQLQuery query;
  private final QueryParameterCollection params;
  private ParamSource paramSource;
  private boolean passThrough;
  /**
   * Mappings set on this node only; being a Hashtable, it takes neither a null table nor a null
   * mapping, as put and get throw NullPointerException.
   */
  private final Hashtable<SqlTable, Object> tableMappings = new Hashtable<>();

  public PreparedStatementNode(IDataStatement parent, SQLQuery query, QueryParameterCollection params, ParamSource paramSource) {
    this.parent = parent;
    this.query = query;
    this.params = params;
    this.paramSource = paramSource;
  }

  public SQLQuery getQuery() {
    return query;
  }

  public QueryParameterCollection getQueryParameters() {
    // Built anew on every call, so callers that add to or remove from the result leave params
    // untouched.
    QueryParameterCollection all = new QueryParameterCollection();
    // A params collection that is set, even an empty one, hides the parent's parameters entirely;
    // only a null params with an ExecStatement parent inherits.
    QueryParameterCollection own = params != null || !(parent instanceof ExecStatement) ? params
        : ((ExecStatement) parent).getQueryParameters();
    if (own != null)
      all.addAll(own);
    if (paramSource != null) {
      // Each bound value replaces a same-named one and is appended: parent @b=1, @a=2 plus bound
      // @b=5 gives @a=2, @b=5.
      for (QueryParameter p : paramSource.getParameters()) {
        all.remove(all.get(p.getName()));
        all.add(p);
      }
    }
    return all;
  }

  /** A derived select that needs no evaluation again (DerivedSelect.isReevaluationRequired). */
  public boolean isDecompositionForced() {
    return query.getQuery().getSelect() instanceof DerivedSelect
        && !((DerivedSelect) query.getQuery().getSelect()).isReevaluationRequired();
  }

  /** The parent's, when it is an engine statement. */
  public CachedResultSet getTableResult(String tableName) {
    return parent instanceof ExecStatement ? ((ExecStatement) parent).getTableResult(tableName) : null;
  }

  public void setTableMapping(SqlTable table, Object mapping) {
    tableMappings.put(table, mapping);
  }

  /** Its own mapping of the table, else the parent's. */
  public Object getTableMapping(SqlTable table) {
    Object mapping = tableMappings.get(table);
    return mapping == null && parent instanceof ExecStatement ? ((ExecStatement) parent).getTableMapping(table) : mapping;
  }

  public boolean getQueryPassThrough() {
    return passThrough;
  }

  public void setQueryPassThrough(boolean passThrough) {
    this.passThrough = passThrough;
  }

  public ParamSource getParamSource() {
    return paramSource;
  }

  public void setParamSource(ParamSource paramSource) {
    this.paramSource = paramSource;
  }

  /** The parent belongs to whoever made it. */
  public void close() {
  }
}
