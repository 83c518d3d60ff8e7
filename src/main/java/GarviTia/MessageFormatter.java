/*
 * Delegates to StringUtils2.format, always passing true as its second argument.
 */
package GarviTia;

/**
 * Puts arguments into {n} placeholders of a log or error text.
 */
public class MessageFormatter {
  public static String format(String template, Object[] args) {
    return StringUtils2.format(template, true, args);
  }
}
