/*
 * Static string, byte, path and file helpers whose only shared state is the fixed NEWLINE. Many
 * members just forward to one implementing method, so a change of behavior belongs in that method
 * rather than in the members that forward to it. Case-insensitive comparison, Locale.ROOT casing
 * and UTF-8 are the defaults throughout. Overloads of one name can differ in kind: encode(byte[])
 * gives Base64 text, while encode(String) gives UTF-8 bytes.
 */
package GarviTia;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * String helpers shared by the whole driver. StringUtils, StringUtil, TextUtils and TextUtil are
 * other names of this class.
 */
public class StringUtils2 {
  /**
   * The platform line separator: \r\n on Windows, \n elsewhere.
   */
  public static final String NEWLINE = System.lineSeparator();

  /**
   * Only null and the empty string count: "  " is not empty here, unlike in isBlank.
   */
  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }

  public static boolean isEmpty(String s) {
    return isNullOrEmpty(s);
  }

  public static String orDefault(String s, String defaultValue) {
    return isNullOrEmpty(s) ? defaultValue : s;
  }

  public static String substring(String s, int start) {
    return s == null ? null : s.substring(start);
  }

  public static String substring(String s, int start, int end) {
    return s == null ? null : s.substring(start, end);
  }

  /** Case-insensitive; two nulls are equal. */
  public static boolean equalsIgnoreCase(String a, String b) {
    return a == null ? b == null : a.equalsIgnoreCase(b);
  }

  /** Compares the texts by their characters, as String.compareTo does. */
  public static int compare(String a, String b) {
    // a must not be null; the order follows UTF-16 code units, so "B" sorts before "a".
    return a.compareTo(b);
  }

  /** Case-sensitive; two nulls are equal. */
  public static boolean equals(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }

  public static boolean equalsText(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean areEqual(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean isEqual(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  /** SQL names compare without regard to case. */
  public static boolean namesEqual(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean matchesName(String a, String b) {
    return equalsIgnoreCase(a, b);
  }

  public static boolean startsWithIgnoreCase(String s, String prefix) {
    return startsWith(s, prefix, true);
  }

  /** Upper case in the root locale; null stays null. */
  public static String toUpperCase(String s) {
    // Locale.ROOT keeps the result the same under every default locale.
    return s == null ? null : s.toUpperCase(Locale.ROOT);
  }

  /** Whether the array holds the value, ignoring case. */
  public static boolean contains(String[] values, String value) {
    return indexOf(values, value) >= 0;
  }

  public static boolean containsItem(String[] values, String value) {
    return contains(values, value);
  }

  /** The position of the value in the array, ignoring case; -1 when absent (or no array). */
  public static int indexOf(String[] values, String value) {
    // A null entry matches only a null value.
    for (int i = 0; values != null && i < values.length; i++) {
      if (equalsIgnoreCase(values[i], value)) return i;
    }
    return -1;
  }

  public static String defaultIfEmpty(String s, String defaultValue) {
    return orDefault(s, defaultValue);
  }

  /**
   * Whether two parameter names are the same; the kinds say where each comes from (1 a marker of
   * the SQL text, 0 a bound parameter). Either may carry the '@' prefix; case is ignored.
   */
  public static boolean namesMatch(String a, int aKind, String b, int bKind) {
    // The kinds never change the result; one leading @ is removed from each side, so @Id matches
    // id while @@Id does not.
    return a != null && b != null && equalsIgnoreCase(a.startsWith("@") ? a.substring(1) : a, b.startsWith("@") ? b.substring(1) : b);
  }

  public static boolean startsWith(String s, String prefix, boolean ignoreCase) {
    if (s == null || prefix == null) return false;
    // A prefix longer than s fails the region match and gives false; an empty prefix matches any
    // non-null s.
    return s.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  /** Removes trailing white space. */
  public static String trimEnd(String s) {
    // stripTrailing removes all Unicode white space, not only spaces.
    return s == null ? null : s.stripTrailing();
  }

  /** The form connection property names are stored under: trimmed and lower case. */
  public static String normalizeKey(String key) {
    return key == null ? null : key.trim().toLowerCase(Locale.ROOT);
  }

  /** The big-endian number held in len bytes of data from off; {0, 0, 1, 2} gives 258. */
  public static int bytesToInt(byte[] data, int off, int len) {
    int value = 0;
    // Each byte is masked to 0..255 before it is shifted in; with len 4 and a first byte of 0x80
    // or more the result is negative, and beyond 4 bytes the leading ones shift out.
    for (int i = off; i < off + len; i++) value = (value << 8) | (data[i] & 0xff);
    return value;
  }

  /** The UTF-8 bytes of the text. */
  public static byte[] getBytes(String s) {
    return toBytes(s);
  }

  /** The low n bytes of the value, big-endian; (258, 2) gives {1, 2}. */
  public static byte[] toBytes(long value, int n) {
    byte[] b = new byte[n];
    // Bytes are written from the last one back; a value too large for n bytes loses its high
    // bytes, so (258, 1) gives {2}, and n over 8 pads with leading zeros.
    for (int i = n - 1; i >= 0; i--, value >>>= 8) b[i] = (byte) value;
    return b;
  }

  /** A new unique id (a random UUID). */
  public static String newId() {
    return java.util.UUID.randomUUID().toString();
  }

  /** Base64 text of the bytes. */
  public static String encode(byte[] data) {
    return data == null ? null : Base64.getEncoder().encodeToString(data);
  }

  public static String encodeBytes(byte[] data) {
    return encode(data);
  }

  /** The bytes of Base64 text; line breaks and other characters outside the alphabet are skipped. */
  public static byte[] decodeBytes(String s) {
    // The MIME decoder, unlike the one in base64Decode, accepts line breaks in the text.
    return Base64.getMimeDecoder().decode(s);
  }

  public static byte[] decode(String s) {
    return decodeBytes(s);
  }

  /** A copy of the bytes; with encode set, the bytes of their Base64 text. */
  public static byte[] convert(byte[] data, boolean encode) {
    // Without encode the array is copied, never returned as it is.
    return encode ? Base64.getEncoder().encode(data) : data.clone();
  }

  /** Lower-case hex text of the bytes. */
  public static String formatBytes(byte[] data) {
    // {0x0A, (byte) 0xFF} gives 0aff.
    return java.util.HexFormat.of().formatHex(data);
  }

  public static byte[] getBytes(String s, String charset) {
    // An unknown or malformed charset name makes Charset.forName throw.
    return s.getBytes(java.nio.charset.Charset.forName(charset));
  }

  /**
   * The text encoded in the given mode; mode 1 is Base64 as MIME writes it (lines of 76
   * characters ending in CRLF) over the UTF-8 bytes.
   */
  public static String encode(int mode, String s) {
    // Mode 1 is the only one; any other throws IllegalArgumentException.
    if (mode != 1) throw new IllegalArgumentException("Unknown encoding mode " + mode);
    return Base64.getMimeEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
  }

  /** The UTF-8 bytes of the text. */
  public static byte[] toBytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] encode(String s) {
    return toBytes(s);
  }

  /** The text of UTF-8 bytes. */
  public static String bytesToString(byte[] data) {
    return new String(data, StandardCharsets.UTF_8);
  }

  public static String convert(byte[] data) {
    return bytesToString(data);
  }

  /** The UTF-8 bytes of the text. */
  public static byte[] convert(String s) {
    return toBytes(s);
  }

  public static byte[] stringToBytes(String s) {
    return toBytes(s);
  }

  public static byte[] copyBytes(byte[] data) {
    return data.clone();
  }

  /** The bytes encoded in the given mode as ASCII bytes; mode 8 is lower-case hexadecimal. */
  public static byte[] encode(int mode, byte[] data) {
    // Mode 8 is the only one; {0x0A} gives the ASCII bytes of 0a.
    if (mode != 8) throw new IllegalArgumentException("Unknown encoding mode " + mode);
    return toBytes(formatBytes(data));
  }

  public static String substringFrom(String s, int start) {
    return substring(s, start);
  }

  /** Another name of encode(mode, s). */
  public static String transform(int mode, String s) {
    return encode(mode, s);
  }

  /** Only the letters and digits of s. */
  public static String sanitize(String s) {
    // \p{Alnum} covers only ASCII in Java's default mode, so café gives caf.
    return s.replaceAll("[^\\p{Alnum}]", "");
  }

  public static String formatNumber(int n) {
    return Integer.toString(n);
  }

  /** The path as java.io.File writes it (no doubled or trailing separator); "" for null. */
  public static String normalizePath(String path) {
    // Surrounding white space is trimmed first, and File then drops a trailing separator.
    return path == null ? "" : new java.io.File(path.trim()).getPath();
  }

  /** The length bytes of data from offset on. */
  public static byte[] subArray(byte[] data, int offset, int length) {
    // copyOfRange pads with zero bytes when the range runs past the end of data, and throws when
    // offset is negative or beyond data.length.
    return Arrays.copyOfRange(data, offset, offset + length);
  }

  /** The items joined by the separator. */
  public static String join(String separator, String[] items) {
    return String.join(separator, items);
  }

  /** A SQL LIKE pattern (% any run of characters, _ one) as the regular expression LikeMatcher takes; case is ignored. */
  public static String prepareLikePattern(String pattern) {
    // (?is) ignores case and lets % span line breaks; other characters are quoted, so a_% becomes
    // (?is)\Qa\E..* and matches ab but not a.
    StringBuilder re = new StringBuilder("(?is)");
    for (char c : pattern.toCharArray())
      re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    return re.toString();
  }

  public static String[] split(String s, char separator) {
    return split(s, false, separator);
  }

  public static String[] split(String s, boolean quoted, char separator) {
    return split(s, quoted, String.valueOf(separator));
  }

  public static String[] split(String s, String separator, boolean quoted) {
    return split(s, quoted, separator);
  }

  public static String[] split(String s, String separator) {
    return split(s, false, separator);
  }

  /**
   * Splits s at each occurrence of the separator; empty fields are kept, null gives null and ""
   * gives no field. With quoted set, double quotes protect separators ("a;\"b;c\"" gives a and
   * b;c), a backslash escapes the next character, and white space around a field is trimmed.
   */
  public static String[] split(String s, boolean quoted, String separator) {
    if (s == null) return null;
    List<String> fields = new ArrayList<>();
    // Empty text gives no field, whereas a trailing separator gives a final empty field: a;b;
    // gives a, b and an empty string.
    if (s.isEmpty()) return new String[0];
    // With no separator the whole text is one field, untouched by quote handling.
    if (isNullOrEmpty(separator)) return new String[] {s};
    StringBuilder field = new StringBuilder();
    int kept = 0; // length of the field that trimming must not cut (quoted or escaped text)
    boolean inQuotes = false;
    int i = 0;
    while (i <= s.length()) {
      // The end of the text always closes the field, even inside a quote that was never closed.
      if (i == s.length() || (!inQuotes && s.startsWith(separator, i))) {
        if (quoted) {
          // Trailing white space is cut only back to kept, so a field written as "x " keeps its
          // inner space.
          int end = field.length();
          while (end > kept && Character.isWhitespace(field.charAt(end - 1))) end--;
          field.setLength(end);
        }
        fields.add(field.toString());
        field.setLength(0);
        kept = 0;
        // At the end i moves one past s.length(), which ends the loop; otherwise the whole
        // separator is skipped.
        i += i == s.length() ? 1 : separator.length();
        continue;
      }
      char c = s.charAt(i++);
      // An escape needs a following character; a backslash at the very end is kept as written.
      if (quoted && c == '\\' && i < s.length()) {
        field.append(s.charAt(i++));
        kept = field.length();
      } else if (quoted && c == '"') {
        inQuotes = !inQuotes;
        kept = field.length();
      } else if (!(quoted && !inQuotes && field.length() == 0 && Character.isWhitespace(c))) {
        field.append(c);
        if (inQuotes) kept = field.length();
      }
    }
    return fields.toArray(new String[0]);
  }

  /**
   * Replaces each {n} with the n-th argument. A placeholder without an argument stays as written
   * when keepMissing is set, and becomes empty otherwise.
   */
  public static String format(String template, boolean keepMissing, Object[] args) {
    if (template == null) return null;
    StringBuilder sb = new StringBuilder(template.length());
    int i = 0;
    while (i < template.length()) {
      char c = template.charAt(i);
      // Only braces holding one or more digits and nothing else form a placeholder; {} and {a} are
      // copied literally.
      int close = c == '{' ? template.indexOf('}', i) : -1;
      if (close > i + 1 && template.substring(i + 1, close).chars().allMatch(Character::isDigit)) {
        // Too many digits for an int make parseInt throw NumberFormatException.
        int n = Integer.parseInt(template.substring(i + 1, close));
        // format("{0}-{2}", true, {"a"}) gives a-{2}, and a- when keepMissing is false; a null
        // argument is written as null.
        if (args != null && n < args.length) sb.append(args[n]);
        else if (keepMissing) sb.append(template, i, close + 1);
        i = close + 1;
      } else {
        sb.append(c);
        i++;
      }
    }
    return sb.toString();
  }

  public static String formatMessage(String template, String[] args) {
    return format(template, true, args);
  }

  public static String format(String template, String[] args) {
    return formatMessage(template, args);
  }

  /** A whole number without a fraction ("2"), any other value as Double.toString gives it. */
  public static String format(double value) {
    // Whole numbers under 1e15 in magnitude go through long: 2.0 gives 2 and -0.0 gives 0, while
    // 1e15, NaN and Infinity use Double.toString (1.0E15, NaN, Infinity).
    if (value == Math.rint(value) && Math.abs(value) < 1e15) return Long.toString((long) value);
    return Double.toString(value);
  }

  public static double parseDouble(String s, double defaultValue) {
    if (s == null) return defaultValue;
    try {
      // Trimmed first: " 1e3 " gives 1000.0, and text that is no number gives the default.
      return Double.parseDouble(s.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static double toDouble(String s, double defaultValue) {
    return parseDouble(s, defaultValue);
  }

  public static int toInt(String s, int defaultValue) {
    if (s == null) return defaultValue;
    try {
      // " 12 " gives 12, while 1.5 or a value beyond int range gives the default.
      return Integer.parseInt(s.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * true/yes/1 and false/no/0 (any case); null or empty text gives the default and any other
   * text is an error.
   */
  public static boolean toBoolean(String s, boolean defaultValue) throws SqlException {
    // " Yes " gives true; anything outside the six words throws an SqlException quoting the text.
    if (s == null || s.trim().isEmpty()) return defaultValue;
    switch (s.trim().toLowerCase(Locale.ROOT)) {
      case "true": case "yes": case "1": return true;
      case "false": case "no": case "0": return false;
      default: throw new SqlException("Boolean", "Invalid boolean value [" + s + "].");
    }
  }

  /** The message of t, or its toString() when it has none; "" for null. */
  public static String getMessage(Throwable t) {
    if (t == null) return "";
    String msg = t.getMessage();
    // The fallback toString gives at least the class name, so the result is never empty for a
    // non-null throwable.
    return isNullOrEmpty(msg) ? t.toString() : msg;
  }

  /** Every occurrence of target replaced; null stays null. */
  public static String replace(String s, String target, String replacement) {
    return s == null ? null : s.replace(target, replacement);
  }

  /** The form names are compared and looked up in: lower case; null stays null. */
  public static String normalize(String name) {
    return name == null ? null : name.toLowerCase(Locale.ROOT);
  }

  public static String exceptionMessage(Throwable t) {
    return getMessage(t);
  }

  public static String messageOf(Throwable t) {
    return getMessage(t);
  }

  public static String errorMessage(Throwable t) {
    return getMessage(t);
  }

  public static String formatException(Throwable t) {
    return getMessage(t);
  }

  public static String normalizeName(String name) {
    return normalize(name);
  }

  public static String getErrorMessage(Throwable t) {
    return getMessage(t);
  }

  public static String getStackTrace(Throwable t) {
    StringWriter sw = new StringWriter();
    // The printed trace includes the chain of causes, as printStackTrace writes it.
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * The name a function or formatter is called by: its class name without a trailing number and
   * "Function" or "Formatter", in lower case (SqrtFunction gives sqrt).
   */
  public static String nameOf(Object o) {
    // Trailing digits are removed before the suffix, so DateFormatter2 gives date, while
    // Log10Function keeps its digits and gives log10.
    String name = o.getClass().getSimpleName().replaceAll("\\d+$", "").replaceAll("(Function|Formatter)$", "");
    return name.toLowerCase(Locale.ROOT);
  }

  public static String formatterName(Object o) {
    return nameOf(o);
  }

  public static String getFormatterName(Object o) {
    return nameOf(o);
  }

  private static int nameStart(String path) {
    // Either slash counts as a separator; with none the result is 0, so the whole path is the
    // name.
    return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
  }

  /** The folder part of a path, without the last separator; "" when there is none. */
  public static String getDirectory(String path) {
    int start = nameStart(path);
    // a/b/c.txt gives a/b; /c.txt and c.txt both give the empty string.
    return start == 0 ? "" : path.substring(0, start - 1);
  }

  /** The extension of the file name, with its dot (".log"); "" when there is none. */
  public static String getExtension(String path) {
    int dot = path.lastIndexOf('.');
    // A dot in a folder name is ignored: dir.v2/file gives the empty string, a.tar.gz gives .gz,
    // and .bashrc is all extension.
    return dot < nameStart(path) ? "" : path.substring(dot);
  }

  /** The file name without folder and extension. */
  public static String getBaseName(String path) {
    String name = path.substring(nameStart(path));
    // logs/app.log gives app, while .bashrc gives the empty string.
    return name.substring(0, name.length() - getExtension(name).length());
  }

  public static String formatDouble(double value) {
    return format(value);
  }

  public static String getName(Object o) {
    return nameOf(o);
  }

  /** Decodes HTML entities ("&lt;" gives "<"). */
  public static String htmlDecode(String s) {
    return org.apache.commons.text.StringEscapeUtils.unescapeHtml4(s);
  }

  /** Escapes a value for a JavaScript string literal, in double quotes when asked; null is empty. */
  public static String jsEscape(String s, boolean padWithQuotes) {
    String escaped = s == null ? "" : org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(s);
    return padWithQuotes ? "\"" + escaped + "\"" : escaped;
  }

  public static String nullToEmpty(String s) {
    return s == null ? "" : s;
  }

  /** Null, empty or only white space. */
  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static boolean equalsExact(String a, String b) {
    return Objects.equals(a, b);
  }

  public static boolean equalsSafe(String a, String b) {
    return equalsExact(a, b);
  }

  public static int parseInt(String s, int defaultValue) {
    return toInt(s, defaultValue);
  }

  public static int parseIntOr(String s, int defaultValue) {
    return toInt(s, defaultValue);
  }

  /** The number the text holds; other text is a NumberFormatException. */
  public static int parseInt(String s) {
    // Trimmed first; a null s throws NullPointerException.
    return Integer.parseInt(s.trim());
  }

  /** As toBoolean, other text giving the default too. */
  public static boolean parseBoolean(String s, boolean defaultValue) {
    try {
      // Only the SqlException for unknown text is caught, so "maybe" gives the default instead of
      // failing.
      return toBoolean(s, defaultValue);
    } catch (SqlException e) {
      return defaultValue;
    }
  }

  /** The UTF-8 text of Base64 data. */
  public static String base64Decode(String s) {
    // The basic decoder, unlike decodeBytes, rejects line breaks and other characters outside the
    // alphabet with IllegalArgumentException; only the ends are trimmed.
    return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
  }

  /**
   * Whether the value matches the pattern, ignoring case: "*" in the pattern stands for any run of
   * characters, "?" for one. Null on either side does not match.
   */
  public static boolean matches(String pattern, String value) {
    if (pattern == null || value == null) return false;
    StringBuilder regex = new StringBuilder();
    for (char c : pattern.toCharArray()) {
      // Every other character is quoted, so the dot in *.csv is literal.
      regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
    }
    // The whole value must match, DOTALL lets * cross line breaks, and the pattern is compiled
    // again on every call.
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
  }

  /** Whether the value matches any of the patterns. */
  public static boolean matchesAny(String value, String[] patterns) {
    if (patterns == null) return false;
    for (String p : patterns) {
      // A null value matches no pattern.
      if (matches(p, value)) return true;
    }
    return false;
  }

  public static String[] split(String s, boolean trim, char[] separators, boolean skipEmpty, boolean escapes) {
    // Escaping backslashes stay in the fields.
    return splitUnescaped(s, trim, separators, skipEmpty, escapes, false);
  }

  /**
   * Splits s at any of the separators (a comma when none are given); null gives null. With escapes
   * a backslash keeps the next character from splitting, and with unescape that backslash is
   * dropped ("a\,b,c" gives "a,b" and "c").
   */
  public static String[] splitUnescaped(String s, boolean trim, char[] separators, boolean skipEmpty,
      boolean escapes, boolean unescape) {
    if (s == null) return null;
    // Each character of separators is a separator on its own, so {',', ';'} splits at either.
    String seps = separators == null || separators.length == 0 ? "," : new String(separators);
    List<String> fields = new ArrayList<>();
    StringBuilder field = new StringBuilder();
    for (int i = 0; i <= s.length(); i++) {
      // Past the end the first separator is used in place of a character, flushing the last field;
      // so "" gives one empty field unless skipEmpty, whereas split gives none.
      char c = i < s.length() ? s.charAt(i) : seps.charAt(0);
      // A backslash that is the last character has nothing to escape and is handled as an ordinary
      // character.
      if (escapes && c == '\\' && i + 1 < s.length()) {
        if (!unescape) field.append(c);
        field.append(s.charAt(++i));
      } else if (seps.indexOf(c) < 0) {
        field.append(c);
      } else {
        String f = trim ? field.toString().trim() : field.toString();
        // skipEmpty tests after trimming, so with both set "a, ,b" gives a and b.
        if (!(skipEmpty && f.isEmpty())) fields.add(f);
        field.setLength(0);
      }
    }
    return fields.toArray(new String[0]);
  }

  /**
   * The name as an XML name: each character a name cannot hold there becomes _xHHHH_, its UTF-16
   * code in hex ("Unit Price" gives "Unit_x0020_Price").
   */
  public static String encodeName(String name) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Digits, dots and hyphens are allowed only after the first character: 1st gives _x0031_st.
      boolean ok = Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '.' || c == '-'));
      // Each UTF-16 unit is encoded on its own, so a character outside the Basic Multilingual
      // Plane becomes two escapes.
      sb.append(ok ? String.valueOf(c) : String.format("_x%04X_", (int) c));
    }
    return sb.toString();
  }

  /** Another name of formatNumber. */
  public static String formatInt(int n) {
    return formatNumber(n);
  }

  public static boolean fileExists(String path) {
    return new File(path).exists();
  }

  /** The time the file was last modified in milliseconds; 0 when it does not exist. */
  public static long lastModified(String path) {
    // File.lastModified also gives 0 when an I/O error occurs.
    return new File(path).lastModified();
  }

  public static boolean deleteFile(String path) {
    return new File(path).delete();
  }

  /**
   * Takes the lock of the file: creates "path.lock" holding the owner (a new id when null) and
   * gives that value; "" when the lock file exists already.
   */
  public static String tryLock(Object owner, String path) throws IOException {
    File lock = new File(path + ".lock");
    // createNewFile checks and creates in one step, so of two callers racing for the lock only one
    // gets it.
    if (!lock.createNewFile()) return "";
    String value = owner == null ? newId() : owner.toString();
    Files.write(lock.toPath(), toBytes(value));
    return value;
  }

  /** Waits ms milliseconds; when wakeable, a notify on the monitor ends the wait early. */
  public static void sleep(Object monitor, int ms, boolean wakeable) {
    if (wakeable) {
      OidTable.waitOn(monitor, ms);
      return;
    }
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      // The interrupt flag is restored and the wait ends early, so callers can still see the
      // interrupt.
      Thread.currentThread().interrupt();
    }
  }

  /** The bytes of a followed by those of b. */
  public static byte[] concat(byte[] a, byte[] b) {
    // copyOf sizes the result and copies a into it; b then fills the tail.
    byte[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** Another name of bytesToInt. */
  public static int toInt(byte[] data, int off, int len) {
    return bytesToInt(data, off, len);
  }
}
