/*
 * Replaces a column's table qualifier with that table's alias when the qualifier names an aliased
 * FROM table.
 */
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
 * Qualifies the columns that name a FROM table with an alias by its name with the alias instead:
 * SELECT sch.t.x FROM sch.t AS a becomes SELECT a.x FROM sch.t AS a.
 */
final class ResolveTableAliasNormalizer extends SelectNormalizer {

  ResolveTableAliasNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.ResolveTableAlias, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    mapClauses(select, e -> {
      SqlTable named = e instanceof SqlGeneralColumn ? ((SqlColumn) e).getTable() : null;
      SqlTable table = named == null ? null : select.getResolvedTable(named.getName());
      // A column stays when it has no qualifier, the qualifier resolves to no table, the table has
      // no alias, or the qualifier is already the alias.
      if (table == null || !table.hasAlias() || table.getAlias().equalsIgnoreCase(named.getName()))
        return e;
      // A qualified * is rebuilt with the alias as its qualifier as well.
      return e instanceof SqlWildcardColumn ? new SqlWildcardColumn(qualifier(table)) : withTable((SqlColumn) e, qualifier(table));
    });
  }
}
