/*
 * Delegates to StringUtils2.getMessage for an exception's report text.
 */
package GarviTia;

/**
 * Error text of an exception for reports.
 */
public class ErrorUtil {
  public static String getDetail(Exception e) {
    return StringUtils2.getMessage(e);
  }
}
