/*
 * Rewrites plain column references in queries and table-bound writes to the metadata's spelling of
 * the column name. applyRule walks the statement with a SqlModifier that calls resolve for each
 * column. resolve picks the candidate tables and looks up each one's columns once, caching them in
 * known by full name for the life of the normalizer. A failure during the walk is added to errors
 * rather than thrown.
 */
package GarviTia;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes column names as the metadata spells them: INSERT INTO t (NAME) becomes INSERT INTO t
 * (Name). A column is looked up in the table its qualifier names, else in its statement's tables.
 */
final class ResolveObjectNamesNormalizer extends StatementNormalizer {
  /** The columns of each table looked up, by full name. */
  private final Map<String, ColumnInfo[]> known = new HashMap<>();

  ResolveObjectNamesNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ResolveObjectNames, metadata, errors);
  }

  @Override
  protected boolean appliesTo(SqlStatement statement) {
    // Without metadata nothing is looked up, so the rule is skipped.
    return metadata != null && (isWriteWithTable(statement) || statement instanceof SqlQueryStatement);
  }

  @Override
  protected void applyRule(SqlStatement statement) {
    try {
      new SqlModifier() {
        @Override
        public SqlColumn modifyColumn(SqlColumn col) throws Exception {
          // Wildcards and non-plain columns keep the default walk.
          if (!(col instanceof SqlGeneralColumn) || col instanceof SqlWildcardColumn)
            return super.modifyColumn(col);
          // The value expression is walked first, so names inside it are respelled as well.
          SqlExpression value = col.getValueExpr() == null ? null : modifyExpression(col.getValueExpr());
          String name = resolve(this.statement, col);
          // An unchanged column is returned as the same object, and the modifier builds nothing
          // new for it.
          if (value == col.getValueExpr() && (name == null || name.equals(col.getColumnName())))
            return col;
          // The copy keeps the qualifier, alias, alias flag and metadata; only the name and value
          // may change.
          SqlGeneralColumn c = new SqlGeneralColumn(col.getTable(), name == null ? col.getColumnName() : name, col.getAlias(), value, col.hasAlias());
          c.setMetadata(((SqlGeneralColumn) col).getMetadata());
          return c;
        }
      }.modify(new SqlParser(statement));
    } catch (Exception ex) {
      errors.add(ex);
    }
  }

  /** The metadata's spelling of the column's name, or null. */
  private String resolve(SqlStatement statement, SqlColumn column) throws Exception {
    SqlTable named = column.getTable() == null ? null : statement.getResolvedTable(column.getTable().getName());
    // A qualifier that resolves gives just that table. An unresolved qualifier gives no tables, so
    // the name stays. An unqualified column in a select searches every leaf table, otherwise only
    // the statement's own table.
    List<SqlTable> tables = named != null ? Collections.singletonList(named)
        : column.getTable() != null ? Collections.<SqlTable>emptyList()
        : statement instanceof SqlSelectStatement ? SelectNormalizer.leaves((SqlSelectStatement) statement)
        : statement.getTable() == null ? Collections.<SqlTable>emptyList() : Collections.singletonList(statement.getTable());
    for (SqlTable t : tables) {
      // Only source tables are looked up; for any other, known has no entry, find gets null and
      // finds nothing.
      if (t.isSourceTable() && !known.containsKey(t.getFullName()))
        known.put(t.getFullName(), metadata.getColumnMetadata(t.getCatalog(), t.getSchema(), t.getName()));
      // The first table holding a match decides: with metadata column Name, NAME becomes Name.
      String name = find(known.get(t.getFullName()), column.getColumnName());
      if (name != null)
        return name;
    }
    return null;
  }

  /** The name of the column of that name, matched ignoring case; null for none. */
  static String find(ColumnInfo[] columns, String name) {
    for (ColumnInfo column : columns == null ? new ColumnInfo[0] : columns)
      if (column.getColumnName().equalsIgnoreCase(name))
        return column.getColumnName();
    return null;
  }
}
