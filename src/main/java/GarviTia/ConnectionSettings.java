package GarviTia;

public final class ConnectionSettings{
  public boolean allowWrites = true;

  public String[] statements = null;
  
  /**
   * readOnly starts true even though allowWrites also starts true; the two are separate flags.
   */
  public boolean readOnly = true;

  public boolean cached = false;
  public boolean caseSensitive = false;

  public boolean debug = false;
  
  /**
   * excludedFields starts as an empty array, while statements, keys, tables and views start as null.
   */
  public String[] excludedFields = new String[0];

  public boolean secure = false;

  public boolean verbose = false;

  public String[] keys = null;
  public String server = null;
  public String database = null;

  public String user = null;
  public String password = null;
  public String schema = null;
  public String[] tables = null;
  public boolean strict = false;
  public String[] views = null;
  public boolean pooled = false;
  public boolean logging = false;
  public boolean trace = false;
  public boolean batching = false;

  /**
   * The MODE constants are static but not final, so they can be reassigned.
   */
  public static int MODE_DEFAULT = 0;
  public static int MODE_ONE = 1;
  public static int MODE_TWO = 2;
  public static int MODE_THREE = 3;
  public static int MODE_FOUR = 4;

  /**
   * The value of MODE_DEFAULT is copied when the object is created; reassigning MODE_DEFAULT later
   * does not change existing instances.
   */
  public int mode = MODE_DEFAULT;
  
  public boolean ignoreErrors = false;
  
  public boolean noDefaults = false;
  
  public boolean useDefaults = true;

  public boolean debugging = false;

  /** Unsigned columns are created with the UNSIGNED type name instead of a wider type. */
  public boolean useUnsignedTypeName = false;

  /** New columns are added in one ALTER TABLE. */
  public boolean addColumnsTogether = false;

  /** Whether a wildcard expands a column name repeated within one table once: an ODBC source repeats none. */
  public boolean isDeduplicateColumns() {
    return false;
  }

  /** Whether the table function NATIVEQUERY('text') sends its text as written: QueryPassthrough does that here. */
  public boolean isNativeQueryEnabled() {
    return false;
  }
}
