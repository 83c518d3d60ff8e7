/*
 * A plain holder whose public fields start null and are filled by the caller.
 */
package GarviTia;

/**
 * An index of a table switched off around a bulk write, with the constraint it backs (type "P":
 * a primary key).
 */
public class IndexConstraintInfo {
  public String tableName;
  public String indexName;
  public String constraintName;
  public String constraintType;
}
