/*
 * Holds a script's parsed info, filled by InfoKeyword and addMethod, and turns it back into an
 * info element with serialize. execute records which declared inputs the current scope supplies,
 * both in paramNames/paramValues and in a new ScriptScope. writeInfo puts the serialized form on
 * the "_info" item.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * What a script's info says about the resource (a table in .rsd, a procedure in .rsb/.rsc): its
 * title, the columns, inputs and outputs, the users and roles it is restricted to, the HTTP
 * methods its sections take and other options.
 */
public class InfoSet {
  public boolean implicit;
  public String name;
  public String authUser;
  public String authRole;
  public String label;
  public String description;
  public String category;
  /** The inputs the last run took, paired by index. */
  public Vector<String> paramNames = new Vector<>();
  public Vector<String> paramValues = new Vector<>();
  public List<InfoColumn> columns = new ArrayList<>();
  public List<InfoColumn> inputs = new ArrayList<>();
  public List<InfoColumn> outputs = new ArrayList<>();
  /**
   * Attributes of the info element that are not fixed fields; serialize writes them back.
   */
  final Hashtable<String, String> options = new Hashtable<>();
  /**
   * Maps a method name to its section. A method named again in a later addMethod call replaces the
   * earlier section.
   */
  private final Hashtable<String, ConfigSource> methodSections = new Hashtable<>();
  private final String keywordName;
  private final String path;
  private String methods;

  /** The info of the keyword (its prefix is the info's) for the resource path. */
  public InfoSet(String keywordName, String path) {
    this.keywordName = keywordName;
    this.path = path;
  }

  /** The declared inputs that the scope holds, which the section's "_input" item takes. */
  public ScriptScope execute(SchemaNode source, ExpressionContext context) {
    // Cleared on each run, so the lists describe only the latest call.
    paramNames.clear();
    paramValues.clear();
    ScriptScope result = new ScriptScope();
    for (InfoColumn input : inputs) {
      String value = context.getScope().getValue(input.name);
      // Inputs the scope lacks are skipped, so the lists and the scope hold only the supplied
      // inputs, in declaration order.
      if (value != null) {
        paramNames.addElement(input.name);
        paramValues.addElement(value);
        result.setValue(input.name, value);
      }
    }
    return result;
  }

  public ScriptScope executeProcedure(SchemaNode source, ExpressionContext context) {
    return execute(source, context);
  }

  public String getMethods() {
    return methods;
  }

  public void setMethods(String methods) {
    this.methods = methods;
  }

  /** The section that takes each of the methods ("get,post"). */
  public void addMethod(String methods, ConfigSource section) {
    for (String method : Tokenizer.split(methods, ",", true, true)) {
      methodSections.put(method, section);
    }
  }

  /** Describes the resource instead of running it: the "_info" item gets the serialized info. */
  public void writeInfo(ExpressionContext context) {
    context.getItem("_info").setValue("info", serialize());
  }

  public String getDefaultPrefix() {
    return KeywordDefinition.prefixOf(keywordName);
  }

  public String getOption(String key, String defaultValue) {
    return options.getOrDefault(key, defaultValue);
  }

  public String getResourceName() {
    return path;
  }

  public String getName() {
    return name;
  }

  /** The info as an element that reads back into it. */
  public String serialize() {
    // title is written from name, the same way InfoKeyword reads it. implicit, methods and the
    // param lists are not written.
    StringBuilder sb = new StringBuilder("<info").append(attribute("title", name)).append(attribute("desc", description))
        .append(attribute("label", label)).append(attribute("category", category))
        .append(attribute("user", authUser)).append(attribute("role", authRole));
    // Options follow Hashtable iteration order, not their order in the source element.
    options.forEach((k, v) -> sb.append(attribute(k, v)));
    sb.append('>');
    columns.forEach(c -> sb.append(c.serialize("attr")));
    inputs.forEach(c -> sb.append(c.serialize("input")));
    outputs.forEach(c -> sb.append(c.serialize("output")));
    return sb.append("</info>").toString();
  }

  static String attribute(String name, String value) {
    // & is replaced first so the entities added after it are not escaped again. For example a"b
    // becomes a&quot;b, not a&amp;quot;b. A null value writes nothing.
    return value == null ? "" : " " + name + "=\"" + value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
  }
}
