/*
 * Serves one template node through ParseNode. Attribute, text and value lookups all index the same
 * ordered child list, and the per-index flags a parser asks for (self-closing, optional) are read
 * from that child. Only name and type are fixed at construction; the other public fields are set
 * directly by whoever builds the tree. Output goes to an OutputSink as UTF-8 bytes, either a slice
 * of given text or the name followed by match arguments.
 */
package GarviTia;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * A template node: its name, type, value and flags, and its children. A node's attribute and text
 * are both its value; the value nodes of a node are its children, so the first child of a group
 * holds the value that tells groups of one name apart.
 */
public class ContainerNode extends ValueNode implements ParseNode {
  public final String name;
  public final int type;
  /**
   * Stays -1 until a caller sets it; getPriority returns it unchanged.
   */
  public int priority = -1;
  public int maxCount;
  public boolean optional;
  public boolean selfClosing;
  public boolean suppressed;
  public boolean ignored;
  /**
   * Kept in insertion order; every index taken by the getters below addresses this list.
   */
  private final Vector<ContainerNode> children = new Vector<>();

  public ContainerNode(String name, int type, Object value) {
    super(value);
    this.name = name;
    this.type = type;
  }

  /** Adds the child and gives it back. */
  public ContainerNode add(ContainerNode child) {
    children.add(child);
    return child;
  }

  @Override
  public int getType() {
    return type;
  }

  @Override
  public String getName() {
    return name;
  }

  /** The value as text; "" for none. */
  @Override
  public String getValue() {
    Object v = super.getValue();
    return v == null ? "" : v.toString();
  }

  @Override
  public int getChildCount() {
    return children.size();
  }

  @Override
  public ContainerNode getChild(int index) {
    return children.get(index);
  }

  @Override
  public int getMaxCount() {
    return maxCount;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  @Override
  public boolean isSuppressed() {
    return suppressed;
  }

  @Override
  public boolean isIgnored() {
    return ignored;
  }

  @Override
  public ParseNode getAttributeNode(int index) {
    return getChild(index);
  }

  @Override
  public ParseNode getTextNode(int index) {
    return getChild(index);
  }

  @Override
  public boolean isSelfClosing(int index) {
    return getChild(index).selfClosing;
  }

  @Override
  public boolean isOptional(int index) {
    return getChild(index).optional;
  }

  @Override
  public ValueNode getValueNode(int index) {
    // Unlike getChild, an index at or past the end gives null instead of throwing; a negative
    // index still reaches getChild and throws.
    return index < children.size() ? getChild(index) : null;
  }

  /** Writes the text as it is, whatever the iteration and mode. */
  @Override
  public void write(OutputSink sink, int iteration, int mode, String text, int start, int end) {
    // start and end follow String.substring, so end is exclusive and bounds outside the text
    // throw.
    byte[] b = text.substring(start, end).getBytes(StandardCharsets.UTF_8);
    sink.write(b, 0, b.length);
  }

  /** Writes the name and the arguments, separated by "|". */
  @Override
  public void writeMatch(OutputSink sink, int mode, String[] arguments, String first, int firstType) {
    StringBuilder sb = new StringBuilder(name);
    // A null arguments array writes only the name; with name "row" and arguments {"a", "b"} the
    // bytes are "row|a|b". mode, first and firstType are not used.
    for (int i = 0; arguments != null && i < arguments.length; i++) sb.append('|').append(arguments[i]);
    byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
    sink.write(b, 0, b.length);
  }
}
