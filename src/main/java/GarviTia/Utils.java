/*
 * Three static helpers; isNullOrEmpty and namesEqual pass straight through to StringUtils2.
 */
package GarviTia;

import java.util.Locale;

/**
 * Helpers of the ODBC bridge.
 */
public class Utils {
  /** "Windows", "Mac" or "Linux" (any other system is named as the JVM names it). */
  public static String getPlatform() {
    String os = System.getProperty("os.name", "");
    // Locale.ROOT makes the lowering the same under every default locale. A missing os.name gives
    // "", which is returned as it is.
    String lower = os.toLowerCase(Locale.ROOT);
    if (lower.startsWith("windows")) return "Windows";
    if (lower.startsWith("mac") || lower.startsWith("darwin")) return "Mac";
    if (lower.startsWith("linux")) return "Linux";
    return os;
  }

  public static boolean isNullOrEmpty(String s) {
    return StringUtils2.isNullOrEmpty(s);
  }

  /** ODBC attribute names compare without regard to case. */
  public static boolean namesEqual(String a, String b) {
    return StringUtils2.equalsIgnoreCase(a, b);
  }

  /**
   * The connection string with the value of every key ending in PWD or Password (braced or not)
   * replaced by asterisks, so it can be logged.
   */
  public static String formatForLog(String connectString) {
    if (connectString == null) return null;
    // Group 1 keeps the key and its =, and group 2 is either a braced value or the text up to the
    // next ';'. So "UID=a;PWD={x;y};Server=s" becomes "UID=a;PWD=*****;Server=s".
    return connectString.replaceAll("(?i)((?:^|;)[^=;]*(?:pwd|password)\\s*=)(\\{[^}]*\\}?|[^;]*)", "$1*****");
  }
}
