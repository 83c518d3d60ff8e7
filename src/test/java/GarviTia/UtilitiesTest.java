/*
 * Checks small helpers through input and output pairs: StringUtils2 splitting, formatting and
 * boolean parsing, the exception factories, DecodeException.convert, Utils.formatForLog password
 * masking and PathTokenizer.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

  @Test
  void splitHonoursQuotesEscapesAndEmptyFields() {
    // With quoting on, blanks outside quotes are trimmed, quotes keep separators and inner blanks,
    // a backslash escapes the separator, and an empty field between two separators is kept.
    assertArrayEquals(new String[] {"a", "b;c", "", "d;e", " f "},
        StringUtils2.split("a ; \"b;c\" ;;d\\;e;\" f \"", true, ';'));
    // Plain splitting keeps quotes, blanks and backslashes, and matches the whole separator.
    assertArrayEquals(new String[] {"x", "", " \"y\\", "z"}, StringUtils2.split("x:::: \"y\\::z", false, "::"));
    // Empty input gives no fields, while null input gives null.
    assertEquals(0, StringUtils2.split("", true, ';').length);
    assertNull(StringUtils2.split(null, true, ';'));
  }

  @Test
  void formatLeavesMissingArguments() {
    Object[] args = {"a", 7};
    // A numbered placeholder with no argument, {2}, stays as written when the flag is true and
    // becomes empty when it is false; the non-numeric {x} stays in both cases.
    assertEquals("a-7-{2}-{x}", StringUtils2.format("{0}-{1}-{2}-{x}", true, args));
    assertEquals("a-7--{x}", StringUtils2.format("{0}-{1}-{2}-{x}", false, args));
    // With null arguments the template comes back unchanged.
    assertEquals("{0}", StringUtils2.formatMessage("{0}", null));
  }

  @Test
  void toBooleanAcceptsOnlyKnownWords() throws SqlException {
    // Words are trimmed and matched without regard to case; null gives the default, and any other
    // word, including 2, throws.
    for (String s : new String[] {"1", "yes", "TRUE", " True "}) assertTrue(StringUtils2.toBoolean(s, false), s);
    for (String s : new String[] {"0", "No", "false"}) assertFalse(StringUtils2.toBoolean(s, true), s);
    assertTrue(StringUtils2.toBoolean(null, true));
    assertFalse(StringUtils2.toBoolean("", false));
    assertThrows(SqlException.class, () -> StringUtils2.toBoolean("maybe", false));
    assertThrows(SqlException.class, () -> StringUtils2.toBoolean("2", false));
  }

  @Test
  void exceptionFactoryFillsTemplates() {
    SqlException e = ErrorFactory.create("Core", "Column [{0}] of '{1}' is {2}.", new Object[] {"c", "t"});
    assertEquals("Core", e.getSource());
    // Single quotes stay: they are text, not MessageFormat quoting.
    assertEquals("Column [c] of 't' is {2}.", e.getMessage());
    // ExceptionFactory2 returns a FileSystemException carrying the text, while
    // ExceptionFactory.create returns the filled message string itself.
    FileSystemException f = ExceptionFactory2.create("SIN", "You must set one parameter.");
    assertEquals("You must set one parameter.", f.getMessage());
    assertEquals("The table [x] does not exist.", ExceptionFactory.create("The table [{0}] does not exist.", new Object[] {"x"}));
  }

  @Test
  void decodeConvertFindsTheCauseThatExplains() {
    Exception nested = new RuntimeException(new InvocationTargetException(new SqlException("f", "bad argument")));
    // convert unwraps the causes down to the SqlException and returns its message; a
    // SqlException's own message wins over its cause, and with no message at all it falls back to
    // the cause's class name.
    assertEquals("bad argument", DecodeException.convert(nested));
    assertEquals("outer", DecodeException.convert(new SqlException("s", "outer", new IOException("io"))));
    assertEquals("java.io.IOException", DecodeException.convert(new Exception(null, new IOException())));
  }

  @Test
  void formatForLogMasksPasswords() {
    // PWD and ProxyPassword values become five asterisks whatever their length, and the braced
    // value with its inner semicolon is replaced whole, leaving the other keys as they were.
    assertEquals("DRIVER=SQLite3;UID=u;PWD=*****;ProxyPassword=*****;Database=t.db",
        Utils.formatForLog("DRIVER=SQLite3;UID=u;PWD={a;b};ProxyPassword=x;Database=t.db"));
  }

  @Test
  void pathTokenizerSplitsDotsAndBrackets() {
    PathTokenizer t = new PathTokenizer();
    // Dots and brackets both split names: a quoted name in brackets loses its brackets and quotes,
    // a numeric index keeps its brackets, and .. is a token of its own.
    t.parse("$.a['b'][0]..c");
    List<String> tokens = new ArrayList<>();
    while (t.hasNext()) tokens.add(t.next());
    assertEquals(List.of("$", "a", "b", "[0]", "..", "c"), tokens);
    assertTrue(PathTokenizer.isPath("a.b"));
    // A slash after a dot makes the text no longer a path.
    assertFalse(PathTokenizer.isPath("a./b"));
  }
}
