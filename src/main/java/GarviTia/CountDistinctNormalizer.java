/*
 * Rewrites a grouped SELECT with COUNT(DISTINCT col) into a plain count over a derived table.
 * normalizeSelect first checks every GROUP BY item, select item and clause, returning with the
 * statement untouched at the first one that does not fit. Only when all checks pass does it build
 * the inner DISTINCT query and edit the outer statement in place.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Counts distinct values over a derived table of the distinct rows: SELECT g, COUNT(DISTINCT x)
 * FROM t WHERE c GROUP BY g becomes SELECT g, COUNT(x) FROM (SELECT DISTINCT g, x FROM t WHERE c)
 * AS q GROUP BY g. The select list may hold only COUNT(DISTINCT) of one column and the GROUP BY
 * columns, and there may be no HAVING or ORDER BY.
 */
final class CountDistinctNormalizer extends SelectNormalizer {

  CountDistinctNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.Count_Distinct, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    SqlColumn counted = null;
    // grouped compares the printed text of whole GROUP BY items; names compares bare column names
    // ignoring case, and later also takes the counted column so it cannot clash with a group
    // column.
    Set<String> grouped = new TreeSet<>(), names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    SqlCollection<SqlColumn> inner = new SqlCollection<>();
    for (SqlExpression g : select.getGroupBy()) {
      // An expression in GROUP BY, or two items with one name such as t.a and u.A, stops the
      // rewrite, since the inner select list would then hold two columns named alike.
      if (!(g instanceof SqlGeneralColumn) || !names.add(((SqlColumn) g).getColumnName()))
        return;
      grouped.add(text(g));
      inner.add((SqlColumn) g);
    }
    for (SqlColumn c : select.getColumns()) {
      boolean count = isCountDistinct(c);
      // arg stays null unless the COUNT_DISTINCT has exactly one parameter, and a null arg then
      // fails the instanceof test below.
      SqlExpression arg = count && ((SqlFormulaColumn) c).getParameters().size() == 1 ? ((SqlFormulaColumn) c).getParameters().get(0) : null;
      // Every COUNT_DISTINCT must count the same column by text, and every other item's body must
      // match a GROUP BY item's text; COUNT(DISTINCT x) next to COUNT(DISTINCT y) therefore stops
      // the rewrite.
      if (count ? !(arg instanceof SqlGeneralColumn) || counted != null && !text(arg).equals(text(counted))
          : !grouped.contains(text(body(c))))
        return;
      counted = count ? (SqlColumn) arg : counted;
    }
    // A query with no COUNT_DISTINCT ends here too, as does a counted column named like a group
    // column, e.g. GROUP BY x with COUNT(DISTINCT x).
    if (counted == null || counted instanceof SqlWildcardColumn || select.getHavingClause() != null || !select.getOrderBy().isEmpty()
        || !names.add(counted.getColumnName()))
      return;
    inner.add(counted);
    SqlSelectStatement distinct = new SqlSelectStatement(select.getDialectProcessor());
    distinct.setColumns(inner);
    distinct.setDistinct(true);
    distinct.setTables(select.getTables());
    // WHERE and WITH move into the inner query so they apply before DISTINCT; the outer copies are
    // cleared below.
    distinct.setCriteria(select.getCriteria());
    distinct.setWithClause(select.getWithClause());
    SqlCollection<SqlTable> from = new SqlCollection<>();
    from.add(new SqlTable(distinct, "q"));
    select.setTables(from);
    select.setCriteria(null);
    select.setWithClause(null);
    // Table qualifiers are dropped because the outer query now reads only from q, where t.x is
    // just x.
    SqlColumn value = withTable(counted, null);
    // Every plain column in the outer clauses loses its qualifier for the same reason. Each
    // COUNT_DISTINCT is rebuilt under the name functionName gives, keeping its alias, with the
    // unqualified counted column as its only argument.
    mapClauses(select, e -> e instanceof SqlGeneralColumn ? withTable((SqlColumn) e, null) : isCountDistinct(e)
        ? new SqlFormulaColumn(functionName((SqlColumn) e), ((SqlColumn) e).getAlias(), list(value), ((SqlColumn) e).hasAlias(), null) : e);
  }

  private static boolean isCountDistinct(SqlExpression e) {
    return e instanceof SqlFormulaColumn && ((SqlColumn) e).getColumnName().equalsIgnoreCase("COUNT_DISTINCT");
  }
}
