/*
 * Runs as a SelectNormalizer pass over each SELECT. normalizeSelect walks the WITH clause in order
 * and turns each common table expression into a cloned query whose leftmost SELECT carries the
 * CTE's column names. It collects these in a map keyed by name ignoring case, then drops the WITH
 * clause and lets inline rewrite matching tables into derived tables. Each CTE is inlined into its
 * own query before it is stored, so a CTE may refer to any CTE declared before it.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlModifier;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts the queries of a WITH clause in place of the table names that use them: WITH c (x) AS
 * (SELECT a FROM t) SELECT x FROM c becomes SELECT x FROM (SELECT a AS x FROM t) AS c. A WITH
 * clause with a query that uses its own name (a recursive one) stays.
 */
final class TableExprWithQueryNormalizer extends SelectNormalizer {

  TableExprWithQueryNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors) {
    super(options, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) throws Exception {
    if (select.getWithClause() == null)
      return;
    Map<String, SqlQueryStatement> queries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (SqlCommonTableExpression cte : select.getWithClause()) {
      // Cloned so that renaming and inlining never touch the CTE itself, which is what remains if
      // the loop returns early.
      SqlQueryStatement query = (SqlQueryStatement) cte.getQuery().clone();
      // A CTE that names itself in any of its SELECTs makes the whole method return before
      // setWithClause(null), so the WITH clause and the outer SELECT stay as they were, including
      // the CTEs already processed.
      for (SqlSelectStatement s : selects(query))
        for (SqlTable t : leaves(s))
          if (t.isSourceTable() && cte.getName().equalsIgnoreCase(t.getName()))
            return;
      inline(query, queries);
      SqlQueryStatement named = query;
      // In a UNION the output names come from the leftmost SELECT, so only that SELECT gets the
      // aliases.
      while (named instanceof SqlSelectUnionStatement)
        named = ((SqlSelectUnionStatement) named).getLeft();
      SqlCollection<SqlColumn> columns = new SqlCollection<>();
      for (int i = 0; i < named.getColumns().size(); i++) {
        SqlColumn c = named.getColumns().get(i);
        // Aliases apply by position: CTE columns (x, y) over SELECT a, b, c give a AS x, b AS y
        // and c unchanged.
        columns.add(i < cte.getColumns().size() ? withAlias(c, cte.getColumns().get(i).getColumnName()) : c);
      }
      named.setColumns(columns);
      // A later CTE whose name equals an earlier one ignoring case replaces it in the map.
      queries.put(cte.getName(), query);
    }
    select.setWithClause(null);
    inline(select, queries);
  }

  /** Puts a copy of the named query in place of each unqualified table of that name in the statement. */
  private static void inline(SqlStatement statement, Map<String, SqlQueryStatement> queries) throws Exception {
    new SqlModifier() {
      @Override
      public SqlTable modifyTable(SqlTable t) throws Exception {
        // Only unqualified source tables are replaced; a table with a catalog or schema keeps its
        // place even when its name matches.
        SqlQueryStatement query = t != null && t.isSourceTable() && t.getCatalog() == null && t.getSchema() == null ? queries.get(t.getName()) : null;
        // Each use gets its own clone aliased by its valid name, so FROM c AS d becomes a derived
        // table aliased d, and two uses share no nodes.
        if (query != null)
          t = new SqlTable(null, null, t.getValidName(), t.getValidName(), t.getJoin(), null, (SqlQueryStatement) query.clone(), null,
              t.getCrossApply(), t.getPivot());
        return super.modifyTable(t);
      }
    }.modifyStatement(statement);
  }
}
