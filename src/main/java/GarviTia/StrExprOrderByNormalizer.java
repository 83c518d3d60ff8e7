/*
 * Rebuilds a select's ORDER BY list under the StrExprOrderBy option, turning string-literal sort
 * keys into references to the matching select items. Keys that are not string literals pass
 * through in place, so all kept keys stay in their relative order.
 */
package GarviTia;

import cdata.sql.IDataMetadata;
import cdata.sql.NormalizationOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.List;

/**
 * Reads an ORDER BY string literal as the name of a select item: ORDER BY 'name' sorts by that
 * item. A string that names none sorts every row alike and is dropped.
 */
final class StrExprOrderByNormalizer extends SelectNormalizer {

  StrExprOrderByNormalizer(IDataMetadata metadata, List<Exception> errors) {
    super(NormalizationOptions.StrExprOrderBy, metadata, errors);
  }

  @Override
  protected void normalizeSelect(SqlSelectStatement select) {
    SqlCollection<SqlOrderSpec> order = new SqlCollection<>();
    for (SqlOrderSpec o : select.getOrderBy()) {
      SqlExpression e = o.getExpr();
      // Only a value expression that evaluates to a string counts as a name; ORDER BY 1 or ORDER
      // BY price stays as it is.
      if (!(e instanceof SqlValueExpression && e.evaluate().getValueType() == SqlValueType.STRING)) {
        order.add(o);
        continue;
      }
      // The first select item whose output name equals the string, ignoring case, wins: SELECT
      // name AS n ... ORDER BY 'N' DESC becomes ORDER BY n DESC, and an item without an alias
      // gives its body. With no match nothing is added, which drops the key.
      for (SqlColumn c : select.getColumns())
        if (e.evaluate().getValueAsString("").equalsIgnoreCase(outputName(c))) {
          // The direction and both nulls settings of the original key carry over.
          order.add(new SqlOrderSpec(c.hasAlias() ? new SqlGeneralColumn(c.getAlias()) : body(c), o.getOrder(), o.isNullsFirst(), o.hasNulls()));
          break;
        }
    }
    // The list is always replaced as a whole, even when no key changed.
    select.setOrderBy(order);
  }
}
