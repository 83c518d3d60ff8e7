package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/**
 * Qualifies the unqualified columns of a select over a single table with that table: SELECT x FROM
 * t WHERE y = 1 becomes SELECT t.x FROM t WHERE t.y = 1. References to select item aliases stay.
 */
final class AnnotateTableNameNormalizer extends SelectNormalizer {

  AnnotateTableNameNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.AnnotateTableName, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    SqlTable table = select.getTable();
    if (select.getTables().size() != 1 || table.hasJoin() || table.isNestedJoinTable() || table.getValidName() == null)
      return;
    List<SqlColumn> items = select.getColumns();
    mapClauses(select, e -> e instanceof SqlGeneralColumn && !(e instanceof SqlWildcardColumn) && ((SqlColumn) e).getTable() == null
        && (items.contains(e) || ReplaceAliasNormalizer.aliased(items, e) == null) ? withTable((SqlColumn) e, qualifier(table)) : e);
  }
}
