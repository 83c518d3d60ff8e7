package GarviTia;

/**
 * An error a script raises or a script element causes: the source is the error code (or the
 * keyword), the message ends with the element's place in the script.
 */
public class ConfigException extends SqlException {
  private String details;

  public ConfigException(String name, String message, ConfigSource at) {
    super(name, at == null ? message : message + " (" + at.file.path + ", line " + at.line + ")");
  }

  public void setDetails(String details) {
    this.details = details;
  }

  public String getDetails() {
    return details;
  }
}
