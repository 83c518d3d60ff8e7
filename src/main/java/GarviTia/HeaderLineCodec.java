/*
 * Folds a header into CRLF-separated lines at blanks, and reads header text back through
 * StringUtil and HeaderList. No state is kept between calls.
 */
package GarviTia;

/**
 * The header line codec of a MIME message (its lineFolder): folds a header into lines of a
 * given width when writing, and decodes and unfolds header text when reading. Header bytes are
 * UTF-8; no other charset is set, so getCharset is empty.
 */
public class HeaderLineCodec {
  public String getCharset() {
    return "";
  }

  /**
   * The header name followed by its value, folded (RFC 5322): a line longer than width is broken
   * before its last space or tab that fits, or before the first one after width when none fits.
   */
  public String fold(String name, String value, int width) {
    StringBuilder out = new StringBuilder();
    String rest = name + value;
    int min = name.length(); // never break inside the name
    while (rest.length() > width) {
      int cut = Math.max(rest.lastIndexOf(' ', width), rest.lastIndexOf('\t', width));
      // When no blank fits past the name, the cut moves to the first blank after the width, so the
      // line runs long rather than splitting a word. When there is no blank at all, the rest is
      // written unbroken.
      if (cut < min) cut = firstBlank(rest, Math.max(min, width));
      if (cut < min) break;
      out.append(rest, 0, cut).append("\r\n");
      // The blank stays at the start of the next line, which marks it as a continuation, and min =
      // 1 stops a cut at that same blank. For example "To: " with "a b" at width 5 gives "To: a",
      // CRLF, " b".
      rest = rest.substring(cut);
      min = 1;
    }
    return out.append(rest).toString();
  }

  private static int firstBlank(String text, int from) {
    for (int i = from; i < text.length(); i++) {
      if (text.charAt(i) == ' ' || text.charAt(i) == '\t') return i;
    }
    return -1;
  }

  public String decode(byte[] data) {
    return StringUtil.bytesToString(data);
  }

  public String unfold(String value) {
    return HeaderList.unfold(value);
  }
}
