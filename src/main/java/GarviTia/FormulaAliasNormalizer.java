/*
 * One pass over the select list: the base class's rename gets every function item that has no
 * alias, and plain columns or aliased function items stay as they are.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlSelectStatement;

import java.util.List;

/** Names the function select items that have no alias after their function: COUNT(*) becomes COUNT(*) AS COUNT. */
final class FormulaAliasNormalizer extends SelectNormalizer {

  FormulaAliasNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.FormulaAlias, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    rename(select, c -> c instanceof SqlFormulaColumn && !c.hasAlias());
  }
}
