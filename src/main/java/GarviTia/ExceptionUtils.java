/*
 * Delegates to StringUtils2.getMessage for the text shown to scripts.
 */
package GarviTia;

/**
 * The text an error reports to a script.
 */
public class ExceptionUtils {
  public static String toMessage(Exception e) {
    return StringUtils2.getMessage(e);
  }
}
