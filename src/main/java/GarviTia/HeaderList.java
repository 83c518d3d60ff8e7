/*
 * Parses header text into MimeHeader items, writes it back, and looks headers up by name. parse
 * keeps a folded value's CRLF and leading blank inside the value, so join writes it out folded
 * again and unfold joins it. unfold drops a line break only when a blank follows it. find scans
 * the list in order and returns the first match, for both contains and findValue.
 */
package GarviTia;

import java.util.Vector;

/**
 * Helpers over a Vector of MimeHeader items and the header text they come from: lines of
 * "Name: value" ending in CRLF, where a line that starts with a space or a tab continues the
 * header before it (a folded header).
 */
public class HeaderList {
  /**
   * Adds the headers of the text to out. A folded value keeps its line breaks (see unfold); a
   * line without a colon becomes a header with an empty name.
   */
  public static void parse(Vector out, String text) {
    MimeHeader last = null;
    // Splitting on \r?\n also accepts bare LF endings. Blank lines are skipped and do not end the
    // headers.
    for (String line : text.split("\r?\n")) {
      if (line.isEmpty()) continue;
      // A blank-led line that comes before any header has nothing to continue, so it becomes a
      // header of its own.
      if (last != null && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
        last.setValue(last.getValue() + "\r\n" + line);
      } else {
        int colon = line.indexOf(':');
        last = colon < 0 ? new MimeHeader("", line.trim())
            : new MimeHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        out.add(last);
      }
    }
  }

  public static void addHeaders(Vector out, String text) {
    parse(out, text);
  }

  /** The header text of the list: one "Name: value" line ending in CRLF per header. */
  public static String join(Vector headers) {
    StringBuilder text = new StringBuilder();
    for (Object item : headers) {
      MimeHeader header = (MimeHeader) item;
      // A header without a name is written as its value alone, the same form parse stores for a
      // line without a colon.
      if (header.getName().length() > 0) text.append(header.getName()).append(": ");
      text.append(header.getValue()).append("\r\n");
    }
    return text.toString();
  }

  public static boolean contains(Vector headers, String name) {
    return find(headers, name) != null;
  }

  /** The value of the first header of that name (ignoring case); "" when there is none. */
  public static String findValue(Vector headers, String name) {
    MimeHeader header = find(headers, name);
    return header == null ? "" : header.getValue();
  }

  private static MimeHeader find(Vector headers, String name) {
    for (Object item : headers) {
      if (((MimeHeader) item).hasName(name)) return (MimeHeader) item;
    }
    return null;
  }

  /** Joins the lines of a folded value: each line break before a space or a tab is removed. */
  public static String unfold(String value) {
    return value.replaceAll("\r?\n(?=[ \t])", "");
  }
}
