package GarviTia;

/**
 * Base of the XML value objects (XmlAttribute): they can be cloned.
 */
public abstract class XmlObject implements Cloneable {
}
