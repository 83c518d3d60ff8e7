/*
 * Accumulates generated source text in a buffer and indents each line by the current level when
 * the first non-empty piece of that line is written. A stack of context variable names lets nested
 * callbacks use ctx1, ctx2 and so on, while the outermost scope uses ctx. Each pushContext must be
 * paired with a popContext. Subclasses supply the name used in the unsupported-keyword comment.
 */
package GarviTia;

import java.util.Vector;

/**
 * Writes a script as source code, line by line with indentation. The context variable of the
 * generated code is "ctx"; a nested callback takes a new one (pushContext). toString gives the
 * code.
 */
public abstract class CodeBuilder {
  private static final String INDENT = "  ";
  protected final StringBuilder text = new StringBuilder();
  private final Vector<String> contexts = new Vector<>();
  private int level;
  private boolean lineStart = true;

  public abstract String getName();

  public CodeBuilder write(String s) {
    // Indentation is added on the first non-empty write after newLine, so an empty write leaves
    // both the line and the flag unchanged.
    if (lineStart && !s.isEmpty()) {
      text.append(INDENT.repeat(level));
      lineStart = false;
    }
    text.append(s);
    return this;
  }

  public CodeBuilder newLine() {
    text.append('\n');
    lineStart = true;
    return this;
  }

  public void indent() {
    level++;
  }

  public CodeBuilder outdent() {
    level--;
    return this;
  }

  public void endStatement() {
    write(";").newLine();
  }

  public String contextName() {
    return contexts.isEmpty() ? "ctx" : contexts.lastElement();
  }

  /** A new context variable for a nested callback; gives its name. */
  public String pushContext() {
    contexts.addElement("ctx" + (contexts.size() + 1));
    return contextName();
  }

  public void popContext() {
    // Removes the most recently pushed name; with nothing pushed, removeElementAt(-1) throws.
    contexts.removeElementAt(contexts.size() - 1);
  }

  /** Writes that this builder has no code for the keyword, as a comment line. */
  public void reportUnsupported(String keyword) {
    write("// " + keyword + " is not supported by the " + getName()).newLine();
  }

  public void writeUnsupported(String keyword) {
    reportUnsupported(keyword);
  }

  public void emit(String keyword) {
    reportUnsupported(keyword);
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
