package GarviTia;

/** The flags a caller hands down in the int of IDataAccess.executeQuery. */
public final class ExecutionFlags {
  private ExecutionFlags() {
  }

  /** Whether only the result's columns are asked for, not its rows (flag 2). */
  public static boolean isSchemaOnly(int flags) {
    return flags == 2;
  }
}
