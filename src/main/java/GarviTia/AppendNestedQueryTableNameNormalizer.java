package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlCollection;
import cdata.sql.SqlJoin;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Names the derived tables that have no name: FROM (SELECT ...) becomes FROM (SELECT ...) AS q, then q1, q2 ... */
final class AppendNestedQueryTableNameNormalizer extends SelectNormalizer {

  AppendNestedQueryTableNameNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.AppendNestedQueryTableName, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    Set<String> taken = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    for (SqlTable t : leaves(select))
      if (t.getValidName() != null)
        taken.add(t.getValidName());
    SqlCollection<SqlTable> from = new SqlCollection<>();
    for (SqlTable head : select.getTables()) {
      List<SqlTable> tables = new ArrayList<>();
      List<SqlJoin> joins = new ArrayList<>();
      split(head, tables, joins);
      tables.replaceAll(t -> t.isNestedQueryTable() && t.getValidName() == null ? named(t, unique(taken, "q")) : t);
      from.add(link(tables, joins));
    }
    select.setTables(from);
  }

  private static SqlTable named(SqlTable t, String name) {
    return new SqlTable(null, null, name, name, null, null, t.getQuery(), null, t.getCrossApply(), t.getPivot());
  }
}
