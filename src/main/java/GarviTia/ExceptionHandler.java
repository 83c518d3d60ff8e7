/*
 * Runs a script catch block. The constructor reads the code pattern, and the runner hands over the
 * error through setException before execute2. execute2 matches the pattern against the error's
 * source and runs the children only on a match; isHandled then reports the outcome. generate emits
 * matching Java source.
 */
package GarviTia;

/**
 * The catch keyword: when the error a script section raised has a code that matches its code
 * attribute ("*" and "?" are wildcards; "*" when absent), it handles the error by running its
 * children.
 */
public class ExceptionHandler extends FinallyKeyword {
  private String code = "*";
  private SqlException exception;
  private boolean handled;

  public ExceptionHandler(ConfigSource element) throws ConfigException {
    super(element);
    // Only a code attribute is accepted and any other one throws; a repeated code keeps its last
    // value.
    for (ScriptAttribute attr : element.attributes) {
      if (!attr.getName().equals("code")) {
        throw new ConfigException(element.getName(), "Unknown attribute " + attr.getName() + ".", element);
      }
      code = attr.getValue();
    }
  }

  public void setException(SqlException exception) {
    this.exception = exception;
  }

  @Override
  public void execute2(ExpressionContext context) throws SqlException {
    // setException must be called first, because exception is dereferenced here; the match uses
    // the error's source, not its message.
    handled = StringUtils2.matches(code, exception.getSource());
    if (handled) {
      super.execute2(context);
    }
  }

  public boolean isHandled() {
    return handled;
  }

  /** Writes the handler into the processException method, whose locals are exr and caughtEx. */
  @Override
  public void generate(CodeWriter writer) throws SqlException {
    // The caughtEx guard lets only the first matching handler in the generated method run.
    writer.write("if (!caughtEx && RSBCatchKeyWord.matches(").writeQuoted(code).write(", exr)) {").newLine();
    writer.indent();
    writer.write("caughtEx = true").endStatement();
    super.generate(writer);
    writer.outdent().write("}").newLine();
  }
}
