/*
 * Takes the source and message of the ConfigException as the SqlException's own.
 */
package GarviTia;

/**
 * A script error raised after the response was already ended (an HTTP 401); it keeps the
 * ConfigException as its cause.
 */
public class WrappedConfigException extends SqlException {
  public WrappedConfigException(ConfigException cause) {
    super(cause.getSource(), cause.getMessage(), cause);
  }
}
