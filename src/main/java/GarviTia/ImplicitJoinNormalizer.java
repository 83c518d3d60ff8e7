/*
 * Rewrites the FROM and WHERE of a SELECT for the one implicit join form held in options. Each
 * FROM head is split into lists where joins[i] joins tables[i] to tables[i+1]. Each implicit join
 * takes its ON from natural or from linking, which moves comparisons out of the WHERE conjuncts,
 * and link rebuilds the chain. The statement is written back only when some join was replaced,
 * with the remaining conjuncts ANDed as the new WHERE.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Makes the implicit join form the option names explicit. Comma-separated FROM tables, CROSS JOIN
 * and JOIN without ON become INNER JOIN ON the WHERE comparisons joining the table to the tables
 * before it (taken out of WHERE), else CROSS JOIN; NATURAL JOIN becomes INNER JOIN ON the
 * equalities of the columns both tables have, unless the select list holds *. A chain with a RIGHT
 * or FULL join stays.
 */
final class ImplicitJoinNormalizer extends SelectNormalizer {

  ImplicitJoinNormalizer(NormalizationOptions form, IDataMetadata metadata, List<Exception> errors) {
    super(form, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) throws Exception {
    // SELECT * gives the columns a NATURAL JOIN matches on once, an INNER JOIN twice.
    if (options == NormalizationOptions.ImplicitNaturalJoin && selectsAll(select))
      return;
    // linking removes the comparisons it uses from this list, so each conjunct ends up either in
    // one ON or in the final WHERE.
    List<SqlExpression> where = conjuncts(select.getCriteria());
    SqlCollection<SqlTable> from = new SqlCollection<>();
    List<SqlTable> tables = new ArrayList<>();
    List<SqlJoin> joins = new ArrayList<>();
    boolean changed = false;
    for (SqlTable head : select.getTables()) {
      // Comma-separated tables are read as one chain of comma joins.
      if (!tables.isEmpty() && options == NormalizationOptions.ImplicitCommaJoin)
        joins.add(new SqlJoin(JoinType.COMMA, null, null, false, false));
      split(head, tables, joins);
      // In comma mode all heads gather into one chain, handled only at the last head, so FROM gets
      // a single entry.
      if (options == NormalizationOptions.ImplicitCommaJoin && head != select.getTables().get(select.getTables().size() - 1))
        continue;
      // hasOuterRight is tested at each step, so a chain with a RIGHT or FULL join is left as it
      // is.
      for (int i = 0; i < joins.size() && !hasOuterRight(joins); i++) {
        SqlJoin j = joins.get(i);
        if (!isImplicit(j))
          continue;
        // Only tables up to i+1 are visible, so a comparison with a later table waits for that
        // table's join. For example FROM a, b, c WHERE a.x = b.x AND b.y = c.y AND a.z = 1 gives a
        // JOIN b ON a.x = b.x JOIN c ON b.y = c.y WHERE a.z = 1.
        SqlConditionNode on = options == NormalizationOptions.ImplicitNaturalJoin ? natural(tables.subList(0, i + 1), tables.get(i + 1))
            : linking(where, tables.subList(0, i + 2));
        // A null condition turns the join into CROSS JOIN; isEach is kept from the replaced join.
        joins.set(i, new SqlJoin(on == null ? JoinType.CROSS : JoinType.INNER, null, on, j.isEach(), false));
        changed = true;
      }
      from.add(link(tables, joins));
      tables.clear();
      joins.clear();
    }
    if (changed) {
      select.setTables(from);
      select.setCriteria(and(where));
    }
  }

  private boolean isImplicit(SqlJoin join) {
    switch (options) {
      case ImplicitCommaJoin:
        return join.getJoinType() == JoinType.COMMA;
      case ImplicitCrossJoin:
        return join.getJoinType() == JoinType.CROSS;
      case ImplicitNaturalJoin:
        return join.getJoinType() == JoinType.NATURAL;
      default:
        return (join.getJoinType() == JoinType.INNER || join.getJoinType() == JoinType.NONE) && join.getCondition() == null;
    }
  }

  /**
   * Takes out of where the comparisons whose columns are all qualified by the visible tables and
   * that name the last of them and another; their AND, or null.
   */
  private static SqlConditionNode linking(List<SqlExpression> where, List<SqlTable> visible) {
    // Case-insensitive, so a and A name the same visible table.
    Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    visible.forEach(t -> names.add(t.getValidName()));
    String joined = visible.get(visible.size() - 1).getValidName();
    List<SqlExpression> on = new ArrayList<>();
    for (SqlExpression p : where) {
      Set<String> used = qualifiers(p);
      // Only single comparisons are taken. One that names a single table, such as a.z = 1, fails
      // the size test and stays in WHERE.
      if (p instanceof SqlCriteria && used.size() > 1 && used.contains(joined) && names.containsAll(used))
        on.add(p);
    }
    where.removeAll(on);
    return and(on);
  }

  /** The equalities of the columns the joined table shares with a table before it. */
  private SqlConditionNode natural(List<SqlTable> before, SqlTable joined) throws Exception {
    ColumnInfo[] right = columnsOf(joined);
    if (right == null)
      throw new SqlException("ImplicitJoinNormalizer", "The columns of [" + joined.getName() + "] are not known for its NATURAL JOIN.");
    List<SqlExpression> on = new ArrayList<>();
    // Each column of the joined table is checked against the earlier tables in order. break keeps
    // only the first table that has the column, so a shared column gives one equality; tables with
    // unknown columns are skipped.
    for (ColumnInfo column : right)
      for (SqlTable t : before) {
        ColumnInfo[] left = columnsOf(t);
        if (left != null && ResolveObjectNamesNormalizer.find(left, column.getColumnName()) != null) {
          on.add(new SqlCriteria(new SqlGeneralColumn(qualifier(t), column.getColumnName()), ComparisonType.EQUAL,
              new SqlGeneralColumn(qualifier(joined), column.getColumnName())));
          break;
        }
      }
    return and(on);
  }
}
