/*
 * Runs a per-SELECT rewrite over every SELECT that selects() finds in a statement and records each
 * failure in errors instead of stopping. Subclasses provide normalizeSelect, usually with the
 * static helpers: map rebuilds an expression from the bottom up, the map* methods write results
 * back into clauses through the select's setters, conjuncts and and split and rebuild WHERE trees,
 * and split, link and moveToWhere take join chains apart and put them back together. The naming
 * helpers keep select-list aliases unique without regard to case.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.JoinType;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlModifier;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlWildcardColumn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Base of the steps that work on each SELECT of a statement (union sides, derived tables,
 * subqueries, WITH queries and the SELECT of an INSERT, UPDATE or DELETE included). A failure on
 * one SELECT goes to the errors list and the step goes on. Also the tree helpers of the steps;
 * model nodes are immutable, so a changed node is rebuilt.
 */
abstract class SelectNormalizer extends StatementNormalizer {

  protected SelectNormalizer(NormalizationOptions options, IDataMetadata metadata, List<Exception> errors) {
    super(options, metadata, errors);
  }

  @Override
  protected boolean appliesTo(SqlStatement statement) {
    return statement != null;
  }

  @Override
  protected void applyRule(SqlStatement statement) {
    // The inner try lets the remaining SELECTs run when one fails; the outer one catches failures
    // of selects() itself, and then nothing is normalised.
    try {
      for (SqlSelectStatement select : selects(statement)) {
        try {
          normalizeSelect(select);
        } catch (Exception ex) {
          errors.add(ex);
        }
      }
    } catch (Exception ex) {
      errors.add(ex);
    }
  }

  protected abstract void normalizeSelect(SqlSelectStatement select) throws Exception;

  /** The metadata's columns of a source table; null when unknown. */
  protected ColumnInfo[] columnsOf(SqlTable table) throws Exception {
    // Derived tables and tables for which no metadata is present give null, and callers must treat
    // null as unknown columns.
    return metadata == null || !table.isSourceTable() ? null
        : metadata.getColumnMetadata(table.getCatalog(), table.getSchema(), table.getName());
  }

  /** Every SELECT in the statement, outer ones first. */
  static List<SqlSelectStatement> selects(SqlStatement statement) throws Exception {
    List<SqlSelectStatement> found = new ArrayList<>();
    new SqlModifier() {
      @Override
      public boolean modifyStatement(SqlStatement s) throws Exception {
        if (s instanceof SqlSelectStatement)
          found.add((SqlSelectStatement) s);
        // The superclass walk visits the statement's nested statements, and each SELECT is added
        // before them, which gives the outer-first order.
        return super.modifyStatement(s);
      }

      @Override
      public SqlColumn modifyColumn(SqlColumn c) throws Exception {
        // Subquery select items are walked explicitly, so SELECTs nested in the select list are
        // collected as well.
        if (c instanceof SqlSubQueryColumn)
          modifyStatement(((SqlSubQueryExpression) c.getExpr()).getQuery());
        return super.modifyColumn(c);
      }
    }.modifyStatement(statement);
    return found;
  }

  /** The expression and the nodes below it, not into subqueries. */
  static List<SqlExpression> nodes(SqlExpression e) {
    List<SqlExpression> all = new ArrayList<>();
    // The mapping function returns each node unchanged, so map rebuilds nothing and serves only as
    // a walk in operand-first order.
    map(e, n -> {
      all.add(n);
      return n;
    });
    return all;
  }

  /** The qualifiers of the expression's column references; "" for an unqualified one. */
  static Set<String> qualifiers(SqlExpression e) {
    // The TreeSet ignores case, so o.a and O.b give the single qualifier "o".
    Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (SqlExpression n : nodes(e))
      if (n instanceof SqlGeneralColumn)
        names.add(((SqlColumn) n).getTable() == null ? "" : ((SqlColumn) n).getTable().getValidName());
    return names;
  }

  /** The expression with f applied to every node, operands first. */
  static SqlExpression map(SqlExpression e, UnaryOperator<SqlExpression> f) {
    if (e instanceof SqlOperationColumn) {
      // An operation column is unwrapped first: its inner expression is mapped, and the column is
      // rebuilt with the same alias only when the result is a different object.
      SqlExpression inner = map(((SqlColumn) e).getExpr(), f);
      return f.apply(inner == ((SqlColumn) e).getExpr() ? e : asColumn(inner, ((SqlColumn) e).getAlias()));
    }
    if (e == null)
      return null;
    return f.apply((SqlExpression) RewriteUtil.rewrite(e, null, new ExpressionRule() {
      @Override
      public boolean matches(SqlExpression value, SqlExpression parent) {
        // Every node except e itself is handed to rewrite, which avoids recursing on e forever; e
        // receives f after its operands have been rebuilt.
        return value != e;
      }

      @Override
      public SqlExpression rewrite(SqlExpression value, SqlExpression parent) {
        return map(value, f);
      }
    }));
  }

  /** Applies map to the WHERE, HAVING and ON conditions of the select. */
  static void mapConditions(SqlSelectStatement s, UnaryOperator<SqlExpression> f) {
    // Casting back to SqlConditionNode requires f to return condition nodes when it is given them;
    // null passes through map as null.
    s.setCriteria((SqlConditionNode) map(s.getCriteria(), f));
    s.setHavingClause((SqlConditionNode) map(s.getHavingClause(), f));
    SqlCollection<SqlTable> tables = new SqlCollection<>();
    for (SqlTable head : s.getTables()) {
      SqlTable result = head;
      // Walks a join chain; a join whose condition map leaves as the same object keeps the table
      // chain unchanged.
      for (SqlJoin j = head.getJoin(); j != null; j = j.getTable().getJoin()) {
        SqlConditionNode c = (SqlConditionNode) map(j.getCondition(), f);
        // A new join is built only when the condition changed, since model nodes are immutable.
        if (c != j.getCondition())
          result = RewriteUtil.replaceJoin(result, j, new SqlJoin(j.getJoinType(), j.getTable(), c, j.isEach(), j.hasOuter()));
      }
      tables.add(result);
    }
    s.setTables(tables);
  }

  /** Applies map to every clause of the select: columns, conditions, GROUP BY and ORDER BY. */
  static void mapClauses(SqlSelectStatement s, UnaryOperator<SqlExpression> f) {
    // Each select item is mapped as an expression and turned back into a select item under its old
    // alias.
    mapColumns(s, c -> asColumn(map(c, f), c.getAlias()));
    mapConditions(s, f);
    mapClause(s, true, e -> map(e, f));
    mapClause(s, false, e -> map(e, f));
  }

  /** Puts in place of each select item the item f gives for it. */
  static void mapColumns(SqlSelectStatement s, UnaryOperator<SqlColumn> f) {
    SqlCollection<SqlColumn> columns = new SqlCollection<>();
    for (SqlColumn c : s.getColumns())
      columns.add(f.apply(c));
    s.setColumns(columns);
  }

  /** Applies f to each GROUP BY item, or each ORDER BY expression. */
  static void mapClause(SqlSelectStatement s, boolean groupBy, UnaryOperator<SqlExpression> f) {
    if (groupBy) {
      SqlCollection<SqlExpression> items = new SqlCollection<>();
      s.getGroupBy().forEach(g -> items.add(f.apply(g)));
      // The setter takes the EACH flag of the GROUP BY as well, so it is passed back unchanged.
      s.setGroupByClause(items, s.getEachGroupBy());
    } else {
      SqlCollection<SqlOrderSpec> items = new SqlCollection<>();
      for (SqlOrderSpec o : s.getOrderBy())
        items.add(new SqlOrderSpec(f.apply(o.getExpr()), o.getOrder(), o.isNullsFirst(), o.hasNulls()));
      s.setOrderBy(items);
    }
  }

  /** The expression as a select item with that alias (null: none). */
  static SqlColumn asColumn(SqlExpression e, String alias) {
    if (e instanceof SqlColumn)
      return alias == null || alias.equals(((SqlColumn) e).getAlias()) ? (SqlColumn) e : withAlias((SqlColumn) e, alias);
    if (e instanceof SqlOperationExpression)
      return alias == null ? new SqlOperationColumn((SqlOperationExpression) e) : new SqlOperationColumn(alias, (SqlOperationExpression) e);
    if (e instanceof SqlValueExpression)
      return alias == null ? new SqlConstantColumn((SqlValueExpression) e) : new SqlConstantColumn(alias, (SqlValueExpression) e);
    // Any other expression is wrapped in a formula column named EXPR, carrying the alias flag.
    return new SqlFormulaColumn("EXPR", alias, list(e), alias != null, null);
  }

  static SqlCollection<SqlExpression> list(SqlExpression... items) {
    SqlCollection<SqlExpression> list = new SqlCollection<>();
    list.addAll(Arrays.asList(items));
    return list;
  }

  /** The column with another alias (null: none). */
  static SqlColumn withAlias(SqlColumn c, String alias) {
    if (c instanceof SqlWildcardColumn)
      return c;
    if (c instanceof SqlGeneralColumn) {
      SqlGeneralColumn g = new SqlGeneralColumn(c.getTable(), c.getColumnName(), alias, c.getValueExpr(), alias != null);
      // Metadata attached to the column is copied, since the constructor does not carry it.
      g.setMetadata(((SqlGeneralColumn) c).getMetadata());
      return g;
    }
    if (c instanceof SqlFormulaColumn)
      return new SqlFormulaColumn(c.getColumnName(), alias, ((SqlFormulaColumn) c).getParameters(), alias != null,
          ((SqlFormulaColumn) c).getOverClause());
    if (c instanceof SqlSubQueryColumn)
      return new SqlSubQueryColumn(alias, (SqlSubQueryExpression) c.getExpr());
    return asColumn(c.getExpr(), alias);
  }

  /** The column reference qualified by table. */
  static SqlGeneralColumn withTable(SqlColumn c, SqlTable table) {
    SqlGeneralColumn g = new SqlGeneralColumn(table, c.getColumnName(), c.getAlias(), c.getValueExpr(), c.hasAlias());
    // The cast assumes c is a SqlGeneralColumn; another column kind throws ClassCastException.
    g.setMetadata(((SqlGeneralColumn) c).getMetadata());
    return g;
  }

  /** What a select item stands for, without its alias. */
  static SqlExpression body(SqlColumn c) {
    // Operation and constant columns unwrap to their expressions; other kinds are copied without
    // their alias.
    return c instanceof SqlOperationColumn || c instanceof SqlConstantColumn ? c.getExpr() : withAlias(c, null);
  }

  /** A select item's result name: its alias, else a plain column's name, else null. */
  static String outputName(SqlColumn c) {
    if (c.hasAlias())
      return c.getAlias();
    // Wildcards and unaliased computed items have no result name, so rename must make one up for
    // them.
    return c instanceof SqlGeneralColumn && !(c instanceof SqlWildcardColumn) ? c.getColumnName() : null;
  }

  /** The expression as SQL text, to compare expressions. */
  static String text(SqlExpression e) {
    try {
      // Expressions are compared by the SQL that SqlBuilder produces; if building fails, toString
      // is used instead.
      return SqlBuilder.createBuilder().buildExpr(e);
    } catch (Exception ex) {
      return e.toString();
    }
  }

  /** The first of base, base1, base2 ... not yet taken, which it then takes. */
  static String unique(Set<String> taken, String base) {
    String name = base;
    // With taken {"EXPR", "EXPR1"}, base "EXPR" fails twice and returns "EXPR2", which is then
    // added to taken.
    for (int n = 1; !taken.add(name); n++)
      name = base + n;
    return name;
  }

  /**
   * Aliases each select item pick accepts by its name, else its function's name, else EXPR, made
   * unique in the select list by a number.
   */
  static void rename(SqlSelectStatement s, Predicate<SqlColumn> pick) {
    Set<String> taken = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    // Names of items that will not be renamed are reserved first, so a new alias never collides
    // with a name that stays.
    for (SqlColumn c : s.getColumns())
      if (!pick.test(c) && outputName(c) != null)
        taken.add(outputName(c));
    SqlCollection<SqlColumn> columns = new SqlCollection<>();
    for (SqlColumn c : s.getColumns()) {
      // For example, an unaliased SUM(x) becomes SUM, or SUM1 if SUM is taken, and an unnamed
      // non-formula item becomes EXPR.
      String base = outputName(c) != null ? outputName(c) : c instanceof SqlFormulaColumn ? functionName(c) : "EXPR";
      columns.add(pick.test(c) ? withAlias(c, unique(taken, base)) : c);
    }
    s.setColumns(columns);
  }

  /** A formula's function name; COUNT for COUNT(DISTINCT x), named COUNT_DISTINCT. */
  static String functionName(SqlColumn formula) {
    String name = formula.getColumnName();
    // Nine characters are dropped, the length of "_DISTINCT", so COUNT_DISTINCT gives COUNT.
    return name.toUpperCase().endsWith("_DISTINCT") ? name.substring(0, name.length() - 9) : name;
  }

  static boolean isAggregate(SqlExpression e) {
    // A function with an OVER clause is a window function and does not count as an aggregate.
    return e instanceof SqlFormulaColumn && ((SqlFormulaColumn) e).getOverClause() == null
        && SqlUtils.isAggregateFunction(functionName((SqlColumn) e));
  }

  static boolean hasAggregate(List<? extends SqlExpression> items) {
    for (SqlExpression item : items)
      for (SqlExpression n : nodes(item))
        if (isAggregate(n))
          return true;
    return false;
  }

  /** The operands of a chain of ANDs. */
  static List<SqlExpression> conjuncts(SqlExpression e) {
    List<SqlExpression> parts = new ArrayList<>();
    // Walks down AND nodes only, so in a AND (b OR c) the parts are a and the OR node.
    if (e instanceof SqlCondition && ((SqlCondition) e).getLogicOp() == SqlLogicalOperator.And) {
      parts.addAll(conjuncts(((SqlCondition) e).getLeft()));
      parts.addAll(conjuncts(((SqlCondition) e).getRight()));
    } else if (e != null) {
      parts.add(e);
    }
    return parts;
  }

  /**
   * Puts in place of each WHERE conjunct the conjuncts f gives for it, or keeps it where f gives
   * null.
   */
  static void replaceConjuncts(SqlSelectStatement s, Function<SqlExpression, List<SqlExpression>> f) {
    List<SqlExpression> where = new ArrayList<>();
    boolean changed = false;
    for (SqlExpression p : conjuncts(s.getCriteria())) {
      List<SqlExpression> parts = f.apply(p);
      where.addAll(parts == null ? Collections.singletonList(p) : parts);
      changed |= parts != null;
    }
    // The WHERE is rebuilt only if f changed some conjunct, so an untouched tree keeps its
    // identity.
    if (changed)
      s.setCriteria(and(where));
  }

  /** The AND of the parts; null for none. */
  static SqlConditionNode and(List<SqlExpression> parts) {
    SqlConditionNode result = null;
    for (SqlExpression p : parts)
      result = result == null ? (SqlConditionNode) p : new SqlCondition(result, SqlLogicalOperator.And, p);
    return result;
  }

  /** Whether the select list holds an unqualified *, whose columns change with the FROM tables. */
  static boolean selectsAll(SqlSelectStatement s) {
    for (SqlColumn c : s.getColumns())
      if (c instanceof SqlWildcardColumn && c.getTable() == null)
        return true;
    return false;
  }

  /** How a column names a FROM table: by its alias, else its qualified name. */
  static SqlTable qualifier(SqlTable table) {
    // An aliased table is referred to by its alias only; otherwise catalog, schema and name are
    // used, without the alias or joins.
    return table.hasAlias() ? new SqlTable(table.getAlias()) : new SqlTable(table.getCatalog(), table.getSchema(), table.getName());
  }

  /** The FROM tables of the select, along joins and into nested joins. */
  static List<SqlTable> leaves(SqlSelectStatement s) {
    List<SqlTable> all = new ArrayList<>();
    s.getTables().forEach(t -> addLeaves(t, all));
    return all;
  }

  private static void addLeaves(SqlTable t, List<SqlTable> all) {
    for (; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
      if (t.isNestedJoinTable())
        addLeaves(t.getNestedJoin(), all);
      else
        all.add(t);
    }
  }

  /** Splits a join chain into its tables, without their joins, and the joins. */
  static void split(SqlTable head, List<SqlTable> tables, List<SqlJoin> joins) {
    for (SqlTable t = head; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null) {
      // Each table is stored without its join, and tables[i] and tables[i+1] are connected by
      // joins[i].
      tables.add(RewriteUtil.withJoin(t, null));
      if (t.hasJoin())
        joins.add(t.getJoin());
    }
  }

  /** The tables chained by the kinds and conditions of joins. */
  static SqlTable link(List<SqlTable> tables, List<SqlJoin> joins) {
    // Rebuilt from the right: the last table is the tail, and each step wraps the result in the
    // previous table's join with that join's kind and condition.
    SqlTable result = tables.get(tables.size() - 1);
    for (int i = tables.size() - 2; i >= 0; i--) {
      SqlJoin j = joins.get(i);
      // The old join's right table is replaced by the chain built so far, so split followed by
      // link gives back the same shape.
      result = RewriteUtil.withJoin(tables.get(i), new SqlJoin(j.getJoinType(), result, j.getCondition(), j.isEach(), j.hasOuter()));
    }
    return result;
  }

  /** Whether a join is RIGHT or FULL, which bars moving conditions between ON and WHERE. */
  static boolean hasOuterRight(List<SqlJoin> joins) {
    for (SqlJoin j : joins)
      if (j.getJoinType() == JoinType.RIGHT || j.getJoinType() == JoinType.FULL)
        return true;
    return false;
  }

  /**
   * Moves the ON conjuncts of INNER joins that move accepts to WHERE, the same rows where the chain
   * has no RIGHT or FULL join; an INNER join left without condition becomes CROSS.
   */
  static void moveToWhere(SqlSelectStatement s, Predicate<SqlExpression> move) {
    List<SqlExpression> where = conjuncts(s.getCriteria());
    SqlCollection<SqlTable> from = new SqlCollection<>();
    for (SqlTable head : s.getTables()) {
      List<SqlTable> tables = new ArrayList<>();
      List<SqlJoin> joins = new ArrayList<>();
      split(head, tables, joins);
      // Rechecked on every pass, but a RIGHT or FULL join anywhere in the chain stops all moves
      // for that chain.
      for (int i = 0; i < joins.size() && !hasOuterRight(joins); i++) {
        SqlJoin j = joins.get(i);
        List<SqlExpression> on = conjuncts(j.getCondition()), keep = new ArrayList<>();
        // LEFT and CROSS joins keep their ON conditions, because moving them would change which
        // rows are null-extended.
        if (j.getJoinType() != JoinType.INNER)
          continue;
        // Conjuncts that move accepts are appended to the WHERE list; the rest stay in the ON
        // condition.
        on.forEach(p -> (move.test(p) ? where : keep).add(p));
        if (keep.size() < on.size())
          joins.set(i, new SqlJoin(keep.isEmpty() ? JoinType.CROSS : JoinType.INNER, null, and(keep), j.isEach(), false));
      }
      from.add(link(tables, joins));
    }
    s.setTables(from);
    // Rebuilt as a left-deep AND of the old WHERE conjuncts followed by the moved ones; with no
    // conjuncts the WHERE becomes null.
    s.setCriteria(and(where));
  }
}
