package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/** Names the select items that are neither columns nor functions (operations, constants, subqueries) and have no alias: EXPR, EXPR1 ... */
final class AnonymousAliasNormalizer extends SelectNormalizer {

  AnonymousAliasNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.AnonymousAlias, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    rename(select, c -> !c.hasAlias() && !(c instanceof SqlGeneralColumn) && !(c instanceof SqlFormulaColumn));
  }
}
