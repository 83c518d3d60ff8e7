/*
 * Maps each result column either to an input ordinal or to an expression; bind builds this mapping
 * once, and getValue then uses it for every row. bind works in two passes. First every item is
 * matched to an input column, then the result columns are created in select-list order, so a
 * wildcard only takes input columns that no named item claimed, wherever it stands in the list.
 * Computed expressions are evaluated recursively for each row. bind must run before getColumns or
 * getValue.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;

import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates the select list of a statement over the rows of an input result. An item the input
 * returns is read from it by its name (ColumnNormalizer.outputNames, else its own name; when the
 * source does not resolve aliases, a plain column by its column name), and a wildcard takes the
 * input columns no item took. Any other item is computed from the row: constants, column
 * references, operations, and functions found through the connection's function resolver.
 */
public class ColumnEvaluator {
  private MetadataProvider connection;
  private IFunctionResolver functions;
  private String precedence;
  private ColumnResolver resolver;
  private ColumnInfo[] input;
  /**
   * bound[j] is set once input column j is claimed by a select item or a wildcard, so name
   * matching in bind never gives two result columns the same input.
   */
  private boolean[] bound;
  /** Per result column: the index of the input column (Integer), or the item to compute. */
  private final List<Object> sources = new ArrayList<>();
  private final List<ColumnInfo> columns = new ArrayList<>();
  /** The input column of each column reference and the function of each call, once found. */
  private final Map<SqlExpression, Object> resolved = new IdentityHashMap<>();
  private FunctionEvaluationContext context;

  /**
   * Binds the statement's select list to the input's columns. byAlias: the source names the items
   * of its result by their aliases. precedence: how functions are looked up (null: the
   * connection's SourceResolvesFunctions); resolver, when not null, finds column references first.
   */
  void bind(MetadataProvider connection, SqlStatement statement, ColumnInfo[] input, boolean byAlias, String precedence,
      ColumnResolver resolver) throws Exception {
    this.connection = connection;
    this.functions = connection.getFunctionResolver(statement);
    this.precedence = precedence;
    this.resolver = resolver;
    this.input = input;
    this.bound = new boolean[input.length];
    SqlCollection<SqlColumn> items = statement.getColumns();
    String[] names = ColumnNormalizer.outputNames(items);
    int[] found = new int[items.size()];
    for (int i = 0; i < found.length; i++) {
      SqlColumn c = items.get(i);
      String name = SelectNormalizer.outputName(c);
      // With byAlias, the normalized name is tried first and then the item's own output name.
      // Without it, only a plain column reference can match, by its column name, and every other
      // item gets -1.
      found[i] = byAlias ? find(names[i], false, true) : -1;
      if (found[i] < 0)
        found[i] = find(byAlias ? name : c instanceof SqlGeneralColumn ? c.getColumnName() : null, false, true);
    }
    for (int i = 0; i < found.length; i++) {
      SqlColumn c = items.get(i);
      // The item's own output name takes precedence over the normalized one; wildcard columns
      // ignore the label and keep their input alias.
      String label = SelectNormalizer.outputName(c) != null ? SelectNormalizer.outputName(c) : names[i];
      if (c instanceof SqlWildcardColumn) {
        // Takes every unclaimed input column in input order; a second wildcard finds them all
        // bound and adds nothing.
        for (int j = 0; j < input.length; j++)
          if (!bound[j]) {
            bound[j] = true;
            add(j, input[j], input[j].getColumnAlias());
          }
      } else if (found[i] >= 0) {
        add(found[i], input[found[i]], label);
      } else {
        // A computed item gets new metadata typed by typeOf, with its result position as ordinal.
        // Calling typeOf here means an unknown function already makes bind fail, before any row is
        // read.
        add(c, new ColumnInfo(columns.size(), null, null, null, label, typeOf(c), 0, 0, 0, false, false, false, true, true,
            false, false, null, null, null), label);
      }
    }
    context = new FunctionEvaluationContext() {
      public IDataConnection getConnection() {
        return ColumnEvaluator.this.connection;
      }

      /** The functions evaluated here convert their own arguments. */
      public IValueComparer getComparer() {
        return null;
      }

      public IValueConverter getConverter() {
        return null;
      }

      public IValueConverter getClientConverter() {
        return null;
      }
    };
  }

  /** A result column, named by the label the statement gives it; its metadata carries its position as ordinal. */
  private void add(Object source, ColumnInfo c, String label) {
    int at = columns.size();
    sources.add(source);
    // The metadata is copied only when its ordinal or alias differs from what the result needs;
    // otherwise the input's own object is reused.
    if (c.getOrdinal() != at || !StringUtils2.equals(label, c.getColumnAlias()))
      c = ColumnInfo.createFrom(c, at, c.getCatalogName(), c.getSchemaName(), c.getTableName(), c.getTableAlias(),
          c.getColumnName(), label, c.getDataType(), c.getBinaryDataType(), c.getColumnSize(), c.getPrecision(), c.getScale(),
          c.getIsDbGenerated(), c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), c.getIsReadonly(), c.getIsKey(),
          c.getIsAutoIncrement(), c.getDescription(), c.getReference());
    columns.add(c);
  }

  /** The first input column of that name (its alias, else its name), among the unbound only or any; -1 for none. */
  private int find(String name, boolean any, boolean bind) {
    // Matches case-insensitively against the alias when present, else the name; a null name gives
    // -1 at once. bind true claims the match, while bind false leaves bound untouched.
    for (int j = 0; name != null && j < input.length; j++) {
      String label = input[j].getColumnAlias() != null ? input[j].getColumnAlias() : input[j].getColumnName();
      if ((any || !bound[j]) && name.equalsIgnoreCase(label)) {
        bound[j] |= bind;
        return j;
      }
    }
    return -1;
  }

  ColumnInfo[] getColumns() {
    return columns.toArray(new ColumnInfo[0]);
  }

  /** The value of the result column in the input's current row. */
  Object getValue(int column, IResultSet row) throws Exception {
    Object source = sources.get(column);
    return source instanceof Integer ? row.getValue((Integer) source) : evaluate((SqlExpression) source, row);
  }

  /** As getValue; a column read from the input is read as that java.sql.Types code. */
  Object getValue(int column, int dataType, IResultSet row) throws Exception {
    Object source = sources.get(column);
    // dataType only affects columns read from the input; computed values keep whatever type
    // evaluation produces.
    return source instanceof Integer ? row.getValue((Integer) source, dataType) : evaluate((SqlExpression) source, row);
  }

  private Object evaluate(SqlExpression e, IResultSet row) throws Exception {
    if (e instanceof SqlConstantColumn || e instanceof SqlOperationColumn)
      return evaluate(((SqlColumn) e).getExpr(), row);
    if (e instanceof SqlValueExpression) {
      SqlValue v = e.evaluate();
      Object value = v.getOriginalValue();
      // A literal that is not of string type but holds its value as text is converted to the
      // literal's data type; string literals are returned as they are.
      return value instanceof String && v.getValueType() != SqlValueType.STRING
          ? TypeConverter.DEFAULT.convert((String) value, v.getDataType(), 0) : value;
    }
    if (e instanceof SqlOperationExpression) {
      SqlOperationExpression op = (SqlOperationExpression) e;
      return SqlOperationExpression.evaluate(op.getOperator(), value(op.getLeft(), row), value(op.getRight(), row))
          .getOriginalValue();
    }
    if (e instanceof SqlFormulaColumn) {
      SqlCollection<SqlExpression> parameters = ((SqlFormulaColumn) e).getParameters();
      Object[] args = new Object[parameters.size()];
      for (int i = 0; i < args.length; i++)
        args[i] = evaluate(parameters.get(i), row);
      return function((SqlFormulaColumn) e).evaluate(context, args);
    }
    if (e instanceof SqlGeneralColumn) {
      int j = reference((SqlColumn) e);
      // An unresolvable reference only fails here, when a row is evaluated; typeOf quietly types
      // it VARCHAR at bind.
      if (j < 0)
        throw new SqlException("Evaluate", "The column [" + ((SqlColumn) e).getColumnName() + "] is not in the result.");
      return row.getValue(j);
    }
    if (e.isEvaluatable())
      return e.evaluate().getOriginalValue();
    throw new SqlException("Evaluate", "The expression [" + e + "] cannot be evaluated here.");
  }

  /** An operand as the operations take it: a literal as written, a computed value by its Java type. */
  private SqlValue value(SqlExpression e, IResultSet row) throws Exception {
    // Literals keep their own SqlValue. Computed results are typed from their Java class: Number
    // gives NUMBER, Boolean gives BOOLEAN, Date gives DATETIME, anything else gives STRING, and
    // null gives the null value.
    if (e instanceof SqlValueExpression)
      return e.evaluate();
    Object v = evaluate(e, row);
    if (v == null)
      return SqlValue.getNullValueInstance();
    return new SqlValue(v instanceof Number ? SqlValueType.NUMBER : v instanceof Boolean ? SqlValueType.BOOLEAN
        : v instanceof java.util.Date ? SqlValueType.DATETIME : SqlValueType.STRING, v);
  }

  /** The java.sql.Types code of a computed item. */
  private int typeOf(SqlExpression e) throws Exception {
    if (e instanceof SqlConstantColumn || e instanceof SqlOperationColumn)
      return typeOf(((SqlColumn) e).getExpr());
    if (e instanceof SqlValueExpression)
      return e.evaluate().getDataType();
    if (e instanceof SqlOperationExpression)
      return ((SqlOperationExpression) e).getOperator() == SqlOperationType.CONCAT ? Types.VARCHAR : Types.DOUBLE;
    // A function whose return type is -99 falls through to the later cases and ends up as VARCHAR.
    if (e instanceof SqlFormulaColumn && function((SqlFormulaColumn) e).getReturnDataType() != -99)
      return function((SqlFormulaColumn) e).getReturnDataType();
    if (e instanceof SqlGeneralColumn && reference((SqlColumn) e) >= 0)
      return input[reference((SqlColumn) e)].getDataType();
    return Types.VARCHAR;
  }

  private IFunction function(SqlFormulaColumn call) throws Exception {
    IFunction f = (IFunction) resolved.get(call);
    if (f == null) {
      // Resolved once per call expression by name, under the precedence given to bind. An unknown
      // name throws and is not cached, so every attempt looks it up again.
      f = functions.lookup(call.getColumnName(), 0, precedence);
      if (f == null)
        throw new SqlException("Evaluate", "The function [" + call.getColumnName() + "] is not known.");
      resolved.put(call, f);
    }
    return f;
  }

  /**
   * The input column a column reference reads: as the resolver finds it, else by its name, a
   * column selected for it alone first; -1 for none.
   */
  private int reference(SqlColumn c) throws Exception {
    Integer j = (Integer) resolved.get(c);
    if (j == null) {
      ColumnInfo info = resolver == null ? null : resolver.resolveColumn(null, c);
      j = -1;
      // The resolver's result is matched to an input column by object identity, not by name, so
      // metadata that is equal but not identical is not found this way.
      for (int k = 0; info != null && k < input.length && j < 0; k++)
        if (input[k] == info)
          j = k;
      if (j < 0)
        j = find(c.getColumnName(), false, false);
      if (j < 0)
        j = find(c.getColumnName(), true, false);
      resolved.put(c, j);
    }
    return j;
  }
}
