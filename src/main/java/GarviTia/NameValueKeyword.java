/*
 * Handles the script keyword that sets one attribute of the current scope. The constructor checks
 * the element's attributes once. execute evaluates the value against the context each time it
 * runs, while generate writes the same name and value into generated code through a CodeWriter.
 */
package GarviTia;

/**
 * The set keyword: sets the scope's attribute "attr" to "value" (evaluated). A script section
 * also keeps the value as the code snippet of the language of that name.
 */
public class NameValueKeyword implements Handler {
  private final ConfigSource element;
  private String name;
  /**
   * Stays "" when the element gives no value attribute.
   */
  private String value = "";

  public NameValueKeyword(ConfigSource element) throws ConfigException {
    this.element = element;
    // Only attr and value are accepted; any other attribute rejects the element at build time.
    for (ScriptAttribute attr : element.attributes) {
      if (attr.getName().equals("attr")) {
        name = attr.getValue();
      } else if (attr.getName().equals("value")) {
        value = attr.getValue();
      } else {
        throw new ConfigException(element.getName(), "Unknown attribute " + attr.getName() + ".", element);
      }
    }
    // A missing attr fails here, so execute and generate always have a name.
    if (name == null) {
      throw new ConfigException(element.getName(), "Attribute attr must be specified.", element);
    }
  }

  @Override
  public void execute(ExpressionContext context) throws SqlException {
    // The element's line is recorded in the context before evaluating the value.
    context.setPosition(element.line);
    // The value is evaluated again on every execute, so an expression in it sees the context at
    // that moment.
    context.getScope().setValue(name, new AttributeValue(value, element).evaluate(context));
  }

  @Override
  public void generate(CodeBuilder builder) throws SqlException {
    // Only a CodeWriter can emit the call; any other builder reports the keyword as unsupported.
    if (builder instanceof CodeWriter) {
      CodeWriter writer = (CodeWriter) builder;
      // The name and the raw, unevaluated value are written into the generated call, together with
      // the context.
      writer.append("RSBSetKeyWord.Exec(").appendNew("RSBSetKeyWord", name, value).append(", ").appendContext().append(")").endLine();
    } else {
      builder.reportUnsupported(element.getName());
    }
  }

  /** The attribute set. */
  @Override
  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
