/*
 * Holds one XML attribute by name, namespace, prefix and value, matches it by name and renders it
 * as attribute text.
 */
package GarviTia;

public class XmlAttribute extends XmlObject {
  String name;
  String namespace;
  String prefix;
  String value;

  public XmlAttribute(String name, String namespace, String prefix, String value) {
    this.name = name;
    this.namespace = namespace;
    this.prefix = prefix;
    this.value = value;
  }

  public XmlAttribute() {
    name = "";
    namespace = "";
    prefix = "";
    value = "";
  }

  public String getName() {
    return name;
  }

  public String getNamespace() {
    return namespace;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getValue() {
    return value;
  }

  /**
   * A name with a colon after its first character is compared with prefix:name, so "x:id" matches
   * only prefix x. A name without a colon is compared with the local name alone.
   */
  public boolean matchesName(String other) {
    if (other.indexOf(":") > 0)
      return other.equals(prefix + ":" + name);

    return other.equals(name);
  }

  /**
   * A String is matched through matchesName. Another XmlAttribute is equal when namespace and name
   * agree, ignoring prefix and value, and hashCode uses the same two fields.
   */
  @Override
  public boolean equals(Object object) {
    if (object instanceof String) {
      return matchesName((String) object);
    } else if (object instanceof XmlAttribute) {
      XmlAttribute other = (XmlAttribute) object;

      return namespace.equals(other.namespace) &&
        name.equals(other.name);
    }

    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hash(namespace, name);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    if (prefix.length() > 0) {
      sb.append(prefix + ":");
    }

    // Double quotes are used unless the value contains one, so a"b renders as name='a"b'.
    char quote = (value.indexOf("\"") >= 0) ? '\'' : '\"';

    sb.append(name + "=" + quote + value + quote);

    return sb.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
