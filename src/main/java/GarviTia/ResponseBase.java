package GarviTia;

/**
 * Another name of ODataResponseWriter, for responses that describe their properties' types.
 */
public abstract class ResponseBase extends ODataResponseWriter {
  /** A property of a response: the attribute that holds it and its type. */
  public static class PropertyType {
    public final String fullName;
    public final String typeName;

    public PropertyType(String fullName, String typeName) {
      this.fullName = fullName;
      this.typeName = typeName;
    }
  }
}
