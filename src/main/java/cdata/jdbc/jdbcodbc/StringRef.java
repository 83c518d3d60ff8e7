/*
 * A mutable holder that an ODBC call writes its text result into; it stays null until set.
 */
package cdata.jdbc.jdbcodbc;

/**
 * Output text of an ODBC call. OdbcSql fills it from its own native buffer, which it grows when
 * the text does not fit.
 */
public class StringRef {
  private String value;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
