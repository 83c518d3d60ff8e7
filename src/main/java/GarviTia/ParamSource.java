/*
 * Holds the outer-query values that a correlated statement reads as named parameters. names and
 * nodes are parallel lists: the i-th node gives the value of the i-th name. Each bind refills one
 * shared parameter collection and then resets the bound root nodes. bindNodes must therefore come
 * before binding for the reset to reach the inner statement.
 */
package GarviTia;

import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a dependent (correlated) statement: the statement names each one (@name)
 * where it reads a value of the query around it, and the outer query reads the value with a node.
 * The outer QueryResolver binds those nodes to the outer row; bindRow then takes the values from a
 * row, bindContext from the parameters of the statement the context runs.
 */
public class ParamSource {
  private final List<String> names;
  private final List<TreeNode> nodes;
  /**
   * One collection reused by every bind, so a caller holding it sees the latest values.
   */
  private final QueryParameterCollection parameters = new QueryParameterCollection();
  /**
   * Empty until bindNodes is called, so binding earlier resets nothing.
   */
  private List<QueryNode> boundNodes = new ArrayList<QueryNode>();

  public ParamSource(List<String> names, List<TreeNode> nodes) {
    this.names = names;
    this.nodes = nodes;
  }

  /** The nodes of the outer query that read the values. */
  public List<TreeNode> getNodes() {
    return nodes;
  }

  /**
   * The root nodes of the statement run with these parameters: each new binding resets them, so
   * the statement run again for the next outer row starts afresh.
   */
  public void bindNodes(List<QueryNode> roots) {
    this.boundNodes = roots;
  }

  /** The values of the nodes on a row of the outer query. */
  public void bindRow(DataRow row) throws Exception {
    // Cleared first, so no value of the previous outer row remains.
    parameters.clear();
    for (int i = 0; i < names.size(); i++) {
      ValueHolder value = nodes.get(i).evaluate(row);
      // A null value is passed as a Java null, keeping the value's SQL type.
      parameters.add(new QueryParameter(names.get(i), value.getSqlType(), value.isNull() ? null : value.getValue()));
    }
    resetNodes();
  }

  /** The values of the same names among the parameters of the context's statement; null for a name it lacks. */
  public void bindContext(ConnectionContext context) {
    parameters.clear();
    // When there is no statement, every name is bound with no value.
    QueryParameterCollection given = context.getStatement() == null ? null : context.getStatement().getQueryParameters();
    for (String name : names) {
      QueryParameter p = given == null ? null : given.get(name);
      // Parameters that are found are reused as they are, the same objects as in the given
      // collection.
      parameters.add(p != null ? p : new QueryParameter(name, null));
    }
    resetNodes();
  }

  private void resetNodes() {
    for (QueryNode node : boundNodes)
      node.reset();
  }

  /** The values last bound. */
  public QueryParameterCollection getParameters() {
    return parameters;
  }
}
