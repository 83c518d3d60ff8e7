/*
 * Carries only a source name and message, passed straight to SqlException.
 */
package GarviTia;

/**
 * A failure to read or collect settings.
 */
public class ConfigurationException extends SqlException {
  public ConfigurationException(String source, String message) {
    super(source, message);
  }
}
