/*
 * Wraps a string that starts out empty; getName and getValue return the same text.
 */
package GarviTia;

/**
 * A mutable text value: a cipher name, or one side of a "Name=Value" setting, compared by name
 * case-insensitively and read as a number.
 */
public class CipherSpec {
  private String value = "";

  public String getName() {
    return value;
  }

  public String getValue() {
    return value;
  }

  public int length() {
    return value.length();
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean isNamed(String name) {
    // The text is trimmed first, so " AES " matches "aes".
    return value.trim().equalsIgnoreCase(name);
  }

  public int intValue() {
    // Throws NumberFormatException for empty or non-numeric text.
    return Integer.parseInt(value.trim());
  }
}
