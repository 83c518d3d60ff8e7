/*
 * Wraps one parsed get or set request and offers typed reads of its argument and value.
 */
package GarviTia;

/**
 * One get or set request for a named property of a component, such as "PartsOffset[2]" or
 * "LogLevel=3": a name, an optional argument (the text in brackets) and, for a set, the value.
 * Components read it under several names for each operation.
 */
public class ParamRequest {
  private final String name;
  private final String argument;
  private final String value;

  /** A get request when value is null, else a set request. */
  public ParamRequest(String name, String argument, String value) {
    // A null value marks a get; any non-null text, even an empty one, marks a set.
    this.name = name;
    this.argument = argument;
    this.value = value;
  }

  /** Whether the request names this property; names are compared ignoring case. */
  public boolean matches(String property) {
    // For example, "loglevel" matches "LogLevel", and a null property gives false.
    return name.equalsIgnoreCase(property);
  }

  /**
   * hasName and isProperty give the same answer as matches.
   */
  public boolean hasName(String property) {
    return matches(property);
  }

  public boolean isProperty(String property) {
    return matches(property);
  }

  public boolean isGet() {
    return value == null;
  }

  public String getArgument() {
    return argument;
  }

  /** The argument read as an index. */
  public int getIndex() {
    // Example: "PartsOffset[2]" has argument "2", which gives 2. Text that is not an integer
    // throws NumberFormatException, and a null argument throws NullPointerException.
    return Integer.parseInt(argument.trim());
  }

  public String getString() {
    return value;
  }

  /**
   * readString, getStringValue, getRawString and getPathValue all return the value unchanged, with
   * no trimming.
   */
  public String readString() {
    return getString();
  }

  public String getStringValue() {
    return getString();
  }

  public String getRawString() {
    return getString();
  }

  public String getPathValue() {
    return getString();
  }

  public int getInt() {
    // Trims first, so " 3" reads as 3; on a get request the value is null and this throws
    // NullPointerException.
    return Integer.parseInt(value.trim());
  }

  public int readInt() {
    return getInt();
  }

  public int getIntValue() {
    return getInt();
  }

  public long getLong() {
    return Long.parseLong(value.trim());
  }

  public boolean getBoolean() {
    // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" read as false.
    return Boolean.parseBoolean(value.trim());
  }

  public boolean readBoolean() {
    return getBoolean();
  }

  public boolean getBooleanValue() {
    return getBoolean();
  }
}
