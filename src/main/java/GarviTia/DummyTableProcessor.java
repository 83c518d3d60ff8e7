/*
 * SelectNormalizer pass, registered under NormalizationOptions.DummyTable, that clears the FROM of
 * a select over DUAL or DUMMY.
 */
package GarviTia;

import cdata.sql.NormalizationOptions;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * Drops a FROM that names only a dummy table, DUAL or DUMMY: SELECT 1 FROM DUAL becomes SELECT 1,
 * a select without a table, which the engine answers itself.
 */
final class DummyTableProcessor extends SelectNormalizer {

  DummyTableProcessor(List<Exception> errors) {
    super(NormalizationOptions.DummyTable, null, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    SqlTable table = select.getTable();
    // Cleared only when it is the sole table and a plain source, with no join and no schema. Names
    // compare ignoring case, so dual and Dummy match too.
    if (select.getTables().size() == 1 && table.isSourceTable() && !table.hasJoin() && table.getSchema() == null
        && ("DUAL".equalsIgnoreCase(table.getName()) || "DUMMY".equalsIgnoreCase(table.getName())))
      select.setTable(null);
  }
}
