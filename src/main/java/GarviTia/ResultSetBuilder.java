/*
 * Assembles a result in build from whatever was stored, and each setter only stores and returns
 * the builder so calls chain. A stored statement gives a FilteredResultSet over the input.
 * Otherwise the columns and rows become an InMemoryResultSet carrying the rows-affected count. The
 * four-argument build runs both steps in turn: it builds the in-memory rows, passes them as the
 * input of a second builder that holds the statement, and keeps that result for getResultSet.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.SqlStatement;

import java.util.List;
import java.util.Vector;

/**
 * Builds a result: rows given in memory, a count of changed rows, or the input result seen
 * through a statement's select list (FilteredResultSet).
 */
public class ResultSetBuilder {
  private final MetadataProvider connection;
  private final Object input;
  private ColumnInfo[] columns;
  private Vector<?> rows;
  /**
   * Stays -1 when setRowsAffected is never called; only the in-memory result receives it.
   */
  private int rowsAffected = -1;
  private ColumnEvaluator evaluator;
  private SqlStatement statement;
  private boolean byAlias;
  private IResultSet result;

  /** input: the result a statement is evaluated over (an IResultSet), or null. */
  public ResultSetBuilder(MetadataProvider connection, Object input) {
    this.connection = connection;
    this.input = input;
  }

  public ResultSetBuilder setRowsAffected(int rowsAffected) {
    this.rowsAffected = rowsAffected;
    return this;
  }

  /** The columns and rows of the result; a row is a List or an Object[] of values in column order. */
  public ResultSetBuilder setRows(ColumnInfo[] columns, Vector<?> rows) {
    this.columns = columns;
    this.rows = rows;
    return this;
  }

  public ResultSetBuilder load(ColumnInfo[] columns, Vector<?> rows) {
    return setRows(columns, rows);
  }

  public ResultSetBuilder withRows(ColumnInfo[] columns, Vector<?> rows) {
    return setRows(columns, rows);
  }

  /**
   * Replaces the columns and rows exactly as setRows does; nothing is appended to what was set
   * before.
   */
  public ResultSetBuilder addColumns(ColumnInfo[] columns, Vector<?> rows) {
    return setRows(columns, rows);
  }

  /** The result is the input's rows through the statement's select list; byAlias as FilteredResultSet takes it. */
  public ResultSetBuilder withStatement(ColumnEvaluator evaluator, SqlStatement statement, boolean byAlias) {
    this.evaluator = evaluator;
    this.statement = statement;
    this.byAlias = byAlias;
    return this;
  }

  public IResultSet build() throws Exception {
    // A statement takes priority, so stored columns, rows and rowsAffected are ignored; input must
    // be an IResultSet or null, else the cast throws ClassCastException.
    if (statement != null) {
      FilteredResultSet result = new FilteredResultSet(connection, statement, (IResultSet) input);
      result.setEvaluator(evaluator, byAlias);
      result.initialize();
      return result;
    }
    // With no columns set the result has an empty column array, and with no rows it has no rows.
    InMemoryResultSet result = new InMemoryResultSet(columns == null ? new ColumnInfo[0] : columns);
    for (int i = 0; rows != null && i < rows.size(); i++) {
      Object row = rows.get(i);
      // A row that is neither a List nor an Object[] fails the cast with ClassCastException.
      result.addRow(row instanceof List ? ((List<?>) row).toArray() : (Object[]) row);
    }
    result.rowsAffected = rowsAffected;
    return result;
  }

  /**
   * Evaluates the statement's select list over the rows set (setRows) and keeps the result for
   * getResultSet; evaluator null for a new ColumnEvaluator. One select list needs none of the plan
   * state the query's options hold.
   */
  public ResultSetBuilder build(QueryOptions options, ColumnEvaluator evaluator, SqlStatement statement, boolean byAlias) throws Exception {
    // The inner build() reads this builder's stored columns and rows, so setRows has to come
    // before this call for them to be included.
    result = new ResultSetBuilder(connection, build()).withStatement(evaluator != null ? evaluator : new ColumnEvaluator(), statement, byAlias).build();
    return this;
  }

  public IResultSet getResultSet() {
    return result;
  }
}
