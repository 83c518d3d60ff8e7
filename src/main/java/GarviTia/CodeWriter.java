/*
 * Specialises CodeBuilder so that write and outdent return CodeWriter and calls can be chained. It
 * adds helpers that render method calls and constructor expressions with literal arguments. A set
 * of declared local names keeps each generated variable unique until releaseLocal frees it.
 * endLine reads the text of the current line to decide whether a semicolon is needed.
 */
package GarviTia;

import java.util.HashSet;
import java.util.Set;

/**
 * Writes a script as the code of a keyword class for the script and OData server, one text for
 * Java and C# (comment markers with @ hold Java-only text, with # C#-only text). Constructor and
 * call arguments are written as literals: text and attribute values quoted, numbers and booleans
 * as they are.
 */
public class CodeWriter extends CodeBuilder {
  private final Set<String> locals = new HashSet<>();

  @Override
  public String getName() {
    return "Code Writer";
  }

  @Override
  public CodeWriter write(String s) {
    super.write(s);
    return this;
  }

  public CodeWriter append(String s) {
    return write(s);
  }

  @Override
  public CodeWriter outdent() {
    super.outdent();
    return this;
  }

  /** Ends the line, closing its statement with ";" unless it opens or closes a block or is a comment. */
  public CodeWriter endLine() {
    // Only the text after the last newline is examined, trimmed; for example "if (x) {" ends with
    // { and gets no semicolon, while "a = b" becomes "a = b;".
    String line = text.substring(text.lastIndexOf("\n") + 1).trim();
    if (!(line.isEmpty() || line.endsWith("{") || line.endsWith("}") || line.startsWith("//"))) {
      write(";");
    }
    newLine();
    return this;
  }

  public void finishBlock() {
    endStatement();
  }

  public CodeWriter comment(String s) {
    return write("// " + s);
  }

  /** The element's place in the script, as a comment. */
  public CodeWriter writeLocation(ConfigSource element) {
    return comment(element.getName() + " at " + element.file.path + ":" + element.line);
  }

  public CodeWriter markStart(ConfigSource element) {
    return writeLocation(element);
  }

  public CodeWriter writeContext() {
    return write(contextName());
  }

  public CodeWriter appendContext() {
    return writeContext();
  }

  public CodeWriter writeQuoted(String s) {
    return write(literal(s));
  }

  /** Removes the last characters written. */
  public CodeWriter trimEnd(int count) {
    // count must not exceed the length already written, or setLength throws.
    text.setLength(text.length() - count);
    return this;
  }

  /** Writes the pattern with {0}, {1} ... replaced by the code given. */
  public CodeWriter format(String pattern, String[] code) {
    return write(StringUtils2.formatMessage(pattern, code));
  }

  public CodeWriter call(String method, String... args) {
    return write(method + arguments(args));
  }

  public CodeWriter appendNew(String className, Object... args) {
    return write("new " + className + arguments(args));
  }

  /** Writes "Type var = new Type(args)", leaving the statement open; gives the variable. */
  public String newInstance(String className, Object[] args) {
    // The base name is the lower-cased class name; for example Connection gives connection, or
    // connection1 when that name is taken.
    String name = declareLocal(className.toLowerCase());
    write(className + " " + name + " = ").appendNew(className, args);
    return name;
  }

  public String declareInstance(String className, Object... args) {
    return newInstance(className, args);
  }

  /** A local variable name not in use: the base, else the base and a number. */
  public String declareLocal(String base) {
    String name = base;
    // Tries base, base1, base2 and so on until a free name is found, and keeps it taken until
    // releaseLocal.
    for (int n = 1; locals.contains(name); n++) {
      name = base + n;
    }
    locals.add(name);
    return name;
  }

  public void releaseLocal(String name) {
    locals.remove(name);
  }

  private static String arguments(Object[] args) {
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      // Numbers and booleans are written bare, any other argument is quoted through its toString,
      // and a null argument becomes the bare word null.
      sb.append(i == 0 ? "" : ", ").append(arg instanceof Number || arg instanceof Boolean ? arg.toString() : literal(arg == null ? null : arg.toString()));
    }
    return sb.append(')').toString();
  }

  private static String literal(String s) {
    if (s == null) {
      return "null";
    }
    // Backslash is replaced first so that the backslashes added afterwards for quotes, newline,
    // carriage return and tab are not escaped a second time.
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
  }
}
