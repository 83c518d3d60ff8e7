/*
 * Builds an InfoSet for the element's name and file path from the element's attributes and
 * children, and exposes it through getInfo.
 */
package GarviTia;

/**
 * The info keyword: reads the script's info from its attributes (title, desc, label, category,
 * user, role; others are options) and its children attr, input and output.
 */
public class InfoKeyword {
  private final InfoSet info;

  public InfoKeyword(ConfigSource element) throws ConfigException {
    info = new InfoSet(element.getName(), element.file.path);
    for (ScriptAttribute attr : element.attributes) {
      String value = attr.getValue();
      switch (attr.getName()) {
        case "title": info.name = value; break;
        case "desc": info.description = value; break;
        case "label": info.label = value; break;
        case "category": info.category = value; break;
        case "user": info.authUser = value; break;
        case "role": info.authRole = value; break;
        // Unknown attributes are kept as options rather than rejected; when a name repeats, the
        // last value wins.
        default: info.options.put(attr.getName(), value);
      }
    }
    for (ConfigSource child : element.getChildren()) {
      switch (child.getName()) {
        case "attr": info.columns.add(new InfoColumn(child)); break;
        case "input": info.inputs.add(new InfoColumn(child)); break;
        case "output": info.outputs.add(new InfoColumn(child)); break;
        // Unlike attributes, children must be one of the three names. They are added to their
        // lists in document order.
        default: throw new ConfigException(element.getName(), "Unknown element " + child.getName() + ".", child);
      }
    }
  }

  public InfoSet getInfo() {
    return info;
  }
}
