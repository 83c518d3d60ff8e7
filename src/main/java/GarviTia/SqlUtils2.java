package GarviTia;

import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlExpression;
import cdata.sql.SqlParser;
import cdata.sql.SqlValueExpression;

/**
 * Helpers over parsed statements and their parameters.
 */
public class SqlUtils2 {
  /**
   * Puts the parameters in the order of the statement's markers, each found by its name, so a
   * layer that binds by position gets them right; parameters no marker names follow in their
   * order. Unparsed text keeps the given order. The options are the connection's parse options;
   * binding by name needs none of them.
   */
  public static void bindParameters(SqlParser parser, QueryParameterCollection params, Object options) {
    if (params == null || parser.getStatement() == null) {
      return;
    }
    QueryParameterCollection ordered = new QueryParameterCollection();
    for (SqlExpression marker : parser.getStatement().getParameterList()) {
      QueryParameter parameter = params.get(((SqlValueExpression) marker).getParameterName());
      if (parameter != null && !ordered.contains(parameter)) {
        ordered.add(parameter);
      }
    }
    for (QueryParameter parameter : params) {
      if (!ordered.contains(parameter)) {
        ordered.add(parameter);
      }
    }
    params.clear();
    params.addAll(ordered);
  }
}
