/*
 * Reads one column description from a config element and writes it back as an element of the same
 * form.
 */
package GarviTia;

/**
 * A column, input or output that a script's info describes.
 */
public class InfoColumn {
  public String name;
  public String alias;
  /**
   * Kept when the element has no type attribute.
   */
  public String dataType = "string";
  public String size;
  public String description;
  public boolean key;
  public boolean readOnly;

  /** Reads the attributes name, alias, type, size, desc, key and readonly of an info child. */
  InfoColumn(ConfigSource element) throws ConfigException {
    for (ScriptAttribute attr : element.attributes) {
      String value = attr.getValue();
      switch (attr.getName()) {
        case "name": name = value; break;
        case "alias": alias = value; break;
        case "type": dataType = value; break;
        case "size": size = value; break;
        case "desc": description = value; break;
        // Only "true", in any case, sets the flag; any other text leaves it false.
        case "key": key = "true".equalsIgnoreCase(value); break;
        case "readonly": readOnly = "true".equalsIgnoreCase(value); break;
        // Any other attribute name fails the whole info, with the element attached to the error.
        default: throw new ConfigException(element.getName(), "Unknown attribute " + attr.getName() + ".", element);
      }
    }
  }

  /** The element that reads back into this column. */
  String serialize(String element) {
    // attribute leaves out null fields, and key and readonly are written only when true, so
    // reading the result back gives the same values.
    return "<" + element + InfoSet.attribute("name", name) + InfoSet.attribute("alias", alias)
        + InfoSet.attribute("type", dataType) + InfoSet.attribute("size", size) + InfoSet.attribute("desc", description)
        + (key ? " key=\"true\"" : "") + (readOnly ? " readonly=\"true\"" : "") + "/>";
  }
}
