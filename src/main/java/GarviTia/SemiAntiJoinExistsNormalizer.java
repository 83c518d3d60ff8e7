/*
 * Rewrites EXISTS and NOT EXISTS conjuncts of a select's WHERE into joins on the subquery's table.
 * normalizeSelect hands each WHERE conjunct to replaceConjuncts. join makes every check and then
 * the rewrite; the IN normalizer also calls it, passing the equality it builds as link. join
 * either changes nothing and returns null, or appends one join to the select's FROM chain. In that
 * case it returns the conjuncts that take the place of the original one: none for a semi join, one
 * IS NULL test for an anti join.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a WHERE conjunct EXISTS (SELECT ... FROM u WHERE c) into a LEFT SEMI JOIN u ON c, and NOT
 * EXISTS into a LEFT JOIN u ON c that keeps the rows where u has no match.
 */
final class SemiAntiJoinExistsNormalizer extends SelectNormalizer {

  SemiAntiJoinExistsNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.SemiAntiJoinEXISTS, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    replaceConjuncts(select, p -> {
      // anti is true only when the NOT wraps an EXISTS directly; a NOT around anything else is not
      // an EXISTS either, so it gives null.
      boolean anti = p instanceof SqlConditionNot && ((SqlConditionNot) p).getCondition() instanceof SqlConditionExists;
      SqlExpression exists = anti ? ((SqlConditionNot) p).getCondition() : p;
      // The link is null because EXISTS has no outer value to compare, so the ON is the subquery's
      // WHERE alone.
      return exists instanceof SqlConditionExists ? join(select, ((SqlConditionExists) exists).getSubQuery(), null, anti) : null;
    });
  }

  /**
   * Joins the one table of query to the end of the select's FROM chain, ON link and the query's
   * WHERE (whose unqualified columns are taken as that table's): a LEFT SEMI JOIN, or for anti a
   * LEFT JOIN and, returned for WHERE, an IS NULL test of the table's column in an equality of the
   * ON, which only rows without a match pass. Null, with nothing joined, when the select has more
   * than one FROM item, the query is not a plain select of one table whose name is free in the
   * select, or an anti join finds no such equality or would add the table's columns to a *.
   */
  static List<SqlExpression> join(SqlSelectStatement select, SqlQueryStatement query, SqlExpression link, boolean anti) {
    // A * is refused for an anti join because the LEFT JOIN would add the table's columns to the
    // output. The size test refuses comma-separated FROM items.
    if (!(query instanceof SqlSelectStatement) || select.getTables().size() != 1 || anti && selectsAll(select))
      return null;
    SqlSelectStatement sub = (SqlSelectStatement) query;
    SqlTable table = sub.getTable();
    // Grouping, HAVING, LIMIT, OFFSET, WITH, an aggregate or a join inside the subquery change
    // which rows of u count, or how many there are, and none of these can move into an ON.
    if (sub.getTables().size() != 1 || table.getValidName() == null || table.hasJoin() || !sub.getGroupBy().isEmpty() || sub.getHavingClause() != null
        || sub.getLimitExpr() != null || sub.getOffsetExpr() != null || sub.getWithClause() != null || hasAggregate(sub.getColumns()))
      return null;
    // Every table in the select's FROM tree is compared by name, ignoring case, so the joined
    // table never clashes with one already there.
    for (SqlTable t : leaves(select))
      if (table.getValidName().equalsIgnoreCase(t.getValidName()))
        return null;
    // Unqualified subquery columns are tied to own, so that after the move they still name u and
    // not a table of the outer select.
    SqlTable own = qualifier(table);
    List<SqlExpression> on = conjuncts(map(sub.getCriteria(),
        e -> e instanceof SqlGeneralColumn && ((SqlColumn) e).getTable() == null ? withTable((SqlColumn) e, own) : e));
    // The link goes first, so the equality x = u.a built for IN heads the ON.
    if (link != null)
      on.add(0, link);
    SqlExpression probe = null;
    // probe comes from the first equi-join conjunct with a side that names the table; an equi-join
    // naming only other tables leaves probe null and the search goes on. For ON t.id = u.tid,
    // probe is u.tid.
    for (SqlExpression p : on)
      if (probe == null && EquiInnerJoinNormalizer.isEquiJoin(p)) {
        SqlCriteria c = (SqlCriteria) p;
        probe = qualifiers(c.getLeft()).contains(table.getValidName()) ? c.getLeft()
            : qualifiers(c.getRight()).contains(table.getValidName()) ? c.getRight() : null;
      }
    // An empty ON gives nothing to join on. An anti join also needs probe, because only a column
    // that the ON requires to be equal is null exactly on the rows that have no match.
    if (on.isEmpty() || anti && probe == null)
      return null;
    // and(on) folds the conjuncts back into one condition for the new join on the current FROM
    // item.
    select.setTable(ExpressionRewriter.join(select.getTable(), table, anti ? JoinType.LEFT : JoinType.LEFT_SEMI, false, false, and(on)));
    List<SqlExpression> rest = new ArrayList<>();
    // Matched rows have a non-null probe, since an equality is never true on null; unmatched rows
    // get nulls from the LEFT JOIN and pass this test.
    if (anti)
      rest.add(new SqlCriteria(probe, ComparisonType.IS_NULL, null));
    // For a semi join the list is empty, so nothing takes the place of the EXISTS conjunct.
    return rest;
  }
}
