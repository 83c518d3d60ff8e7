/*
 * Keeps a statement's parameters in order for metadata queries.
 */
package GarviTia;

import cdata.sql.QueryParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of a statement in order, as the source describes them or as they are bound:
 * name, java.sql.Types code and direction (1 in, 2 in and out, 3 the return value).
 */
public class ParameterDescriptor {
  final List<QueryParameter> parameters;

  public ParameterDescriptor(List<QueryParameter> parameters) {
    // Copies the list, so later changes to the caller's list don't reach it.
    this.parameters = new ArrayList<>(parameters);
  }
}
