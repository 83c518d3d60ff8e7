/*
 * Splits at every character of delimiters, so ",;" separates at both commas and semicolons,
 * optionally trimming pieces and dropping empty ones.
 */
package GarviTia;

/**
 * Splits a list at any of the delimiter characters.
 */
public class Tokenizer {
  public static String[] split(String s, String delimiters, boolean trim, boolean skipEmpty) {
    return StringUtils2.split(s, trim, delimiters.toCharArray(), skipEmpty, false);
  }
}
