/*
 * Decodes the int flag argument. isSchemaOnly compares the whole value with 2 instead of testing a
 * bit, so any other value, 3 or 6 included, is not schema-only.
 */
package GarviTia;

/** The flags a caller hands down in the int of IDataAccess.executeQuery. */
public final class ExecutionFlags {
  private ExecutionFlags() {
  }

  /**
   * Whether only the result's columns are asked for, not its rows (flag 2). The same int is the row
   * limit the statement's maxRows sets, so a limit of 2 reads as this flag too: the data access
   * still runs the query with that limit (ConnectionWrapper), ForwardingDataAccess then only skips
   * reordering the parameters (they are bound by name), and the engine's table sources, which send
   * 2 for a query whose columns alone they need, read no rows of it (JoinedTableSource).
   */
  public static boolean isSchemaOnly(int flags) {
    return flags == 2;
  }
}
