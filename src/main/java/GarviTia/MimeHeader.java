/*
 * Holds one MIME header as a fixed name and a value that can be replaced; names compare without
 * regard to case.
 */
package GarviTia;

/**
 * One MIME header: a name (empty for a line without a colon) and its value.
 */
public class MimeHeader {
  private final String name;
  private String value;

  public MimeHeader(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /** Whether the header has this name, ignoring case. */
  public boolean hasName(String name) {
    // Uses this header's name as the receiver, so "content-type" matches a header named
    // "Content-Type".
    return this.name.equalsIgnoreCase(name);
  }
}
