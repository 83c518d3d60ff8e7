/*
 * Static helpers that localize a template, fill its {n} placeholders through StringUtils2.format,
 * and optionally wrap the text in a SqlException with a code. All text paths end in format or
 * localize. localize returns its input unchanged, so message, getMessage and localize give the
 * same result.
 */
package GarviTia;

/**
 * Builds error texts from templates with {n} placeholders, and the SqlExceptions that carry them.
 * ExceptionFactory2, ErrorFactory and ErrorMessages are other names of this class.
 */
public class ExceptionFactory {
  public static SqlException create(String code, String template, Object[] args) {
    return new SqlException(code, format(template, args));
  }

  public static SqlException createException(String code, String template, Object[] args) {
    return create(code, template, args);
  }

  /**
   * This create returns the formatted String, not an exception; the overloads differ only in their
   * return type.
   */
  public static String create(String template) {
    return format(template);
  }

  public static String create(String template, Object[] args) {
    return format(template, args);
  }

  /** The template in the user's language with the arguments put in; missing ones stay {n}. */
  public static String format(String template, Object... args) {
    return StringUtils2.format(localize(template), true, args);
  }

  /** The text in the user's language. The driver ships English texts only. */
  public static String localize(String text) {
    return text;
  }

  public static String message(String text) {
    return localize(text);
  }

  public static String getMessage(String text) {
    return localize(text);
  }
}
