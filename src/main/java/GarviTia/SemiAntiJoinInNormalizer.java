/*
 * Rewrites x IN (subquery) conjuncts by building the equality x = u.a and passing it, together
 * with the subquery, to SemiAntiJoinExistsNormalizer.join as a semi join. Every check on the
 * subquery and the select happens there.
 */
package GarviTia;

import cdata.sql.ComparisonType;
import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

/**
 * Turns a WHERE conjunct x IN (SELECT u.a FROM u WHERE c) into LEFT SEMI JOIN u ON x = u.a AND c.
 * NOT IN stays: with a NULL among the subquery's values it keeps no row, which no join gives.
 */
final class SemiAntiJoinInNormalizer extends SelectNormalizer {

  SemiAntiJoinInNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.SemiAntiJoinIN, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    replaceConjuncts(select, p -> {
      if (!(p instanceof SqlConditionInSelect) || ((SqlConditionInSelect) p).getOperator() != ComparisonType.IN)
        return null;
      SqlConditionInSelect in = (SqlConditionInSelect) p;
      SqlQueryStatement query = in.getRightQuery();
      // The subquery must select exactly one plain column; an expression, a * or several columns
      // give null.
      SqlColumn c = query.getColumns().size() == 1 ? query.getColumns().get(0) : null;
      if (!(c instanceof SqlGeneralColumn) || c instanceof SqlWildcardColumn || query.getTable() == null)
        return null;
      // An unqualified selected column is tied to the same qualifier that join gives the WHERE's
      // unqualified columns, so both sides of the ON refer to u. For x IN (SELECT a FROM u), the
      // ON starts x = u.a.
      return SemiAntiJoinExistsNormalizer.join(select, query, new SqlCriteria(in.getLeft(), ComparisonType.EQUAL,
          withTable(c, c.getTable() == null ? qualifier(query.getTable()) : c.getTable())), false);
    });
  }
}
