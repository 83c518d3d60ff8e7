/*
 * Holds a section's text and returns it from toScript only when clientScript is set.
 */
package GarviTia;

/**
 * Text of a script section. A section run by a language adaptor takes its text children as the
 * script's code (clientScript).
 */
public class TextKeyword {
  public boolean clientScript;
  private final String text;

  public TextKeyword(String text) {
    this.text = text;
  }

  /** The text as code of the adaptor's language; as written when it is client script. */
  public static String toScript(TextKeyword keyword, Object unused) {
    // Without clientScript the result is the empty string, not the text.
    return keyword.clientScript ? keyword.text : "";
  }
}
