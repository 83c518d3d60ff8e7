package GarviTia;

import cdata.sql.CLAUSE_TYPE;

/**
 * Holds one public clause type field that can be read and set.
 */
final class ClauseTypeHolder {
  public cdata.sql.CLAUSE_TYPE clauseType;
}
