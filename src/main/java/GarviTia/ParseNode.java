/*
 * Describes the template nodes NodeCursor matches against. Each node gives its type, name, value
 * and children, along with repeat, priority and skip rules and per-child details. Matched text is
 * written out through an OutputSink.
 */
package GarviTia;

/**
 * A node of a template tree that NodeCursor matches input elements against: a value (type 1), an
 * element that opens a group (type 2) or one that closes a group (type 3). The methods taking an
 * index answer for that child.
 */
public interface ParseNode {
  int getType();

  String getName();

  /** The node's value as text. */
  String getValue();

  int getChildCount();

  ParseNode getChild(int index);

  /** How often the node may repeat; 0 or less for no limit. */
  int getMaxCount();

  /** The rank among siblings; -1 for none. */
  int getPriority();

  boolean isSuppressed();

  /** Skipped when looking for siblings. */
  boolean isIgnored();

  ParseNode getAttributeNode(int index);

  ParseNode getTextNode(int index);

  boolean isSelfClosing(int index);

  boolean isOptional(int index);

  ValueNode getValueNode(int index);

  /** Writes text from start to end, matched by the node on its iteration, in a mode. */
  void write(OutputSink sink, int iteration, int mode, String text, int start, int end);

  /** Writes the node's match of an input element with the arguments. */
  void writeMatch(OutputSink sink, int mode, String[] arguments, String first, int firstType);
}
