/*
 * Both faces share one buffer and one loop, parseBuffered, which takes text, comments, CDATA,
 * declarations and tags off the front of the buffer and counts the characters taken in consumed.
 * Tags are tracked on two parallel stacks: openTags holds qualified names and scopes holds the
 * namespace declarations each open element made, which namespaceOf searches innermost first.
 * XmlElement nodes are built and text stored only while current is set, which load does for its
 * single call. Paths given to hasElement, select, readText and readAttribute all start at the root
 * element, whose children are the top-level elements.
 */
package GarviTia;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An XML reader with two faces over one tokenizer.
 *
 * Fed text (characters, then parseBuffered), it is a push parser for a stream that never ends,
 * such as XMPP's: each start or end tag goes to startElement or endElement, its namespace prefix
 * resolved, as soon as its '>' has arrived; comments, processing instructions and declarations are
 * skipped. An error set during a call (setError) is thrown when the call returns.
 *
 * Loaded with a whole document (load), it is a tree of XmlElement, each element with its text,
 * its attributes (entities decoded) and its offsets in the document, read through paths such as
 * "/a/b" (select, readText, readAttribute). The offsets are exact, which the JDK's parsers do not
 * promise, so a slice of the document (getXml) can be read on its own; a prefix there needs no
 * declaration. Lenient reading lets an end tag close an element of another name.
 */
public class XmlReader {
  /**
   * A name runs up to whitespace or '=', and the value must be quoted with either quote; an
   * unquoted value is not matched and is dropped.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([^\\s=]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
  /**
   * Group 1 is #x, # or absent, and group 2 holds the hex digits, the decimal digits or the entity
   * name.
   */
  private static final Pattern ENTITY = Pattern.compile("&(#x|#)?(\\w+);");

  /** When set, StreamHeaderHandler takes a stream end tag named "stream:stream" as the stream's end. */
  protected boolean checkStreamEnd;
  private boolean validating = true;
  private Exception error;
  private final StringBuilder buffer = new StringBuilder();
  /** The characters taken off the front of the buffer since the last reset. */
  private int consumed;
  /**
   * openTags and scopes grow and shrink together, one entry per open element, so scopes.get(i)
   * holds the declarations of openTags.get(i).
   */
  private final Vector<String> openTags = new Vector<>();
  private final Vector<Hashtable<String, String>> scopes = new Vector<>();
  private String xml = "";
  private XmlElement document = new XmlElement();
  /**
   * selected starts at the root and changes only through select or load.
   */
  private XmlElement selected = document;
  /** The element that load is filling; null when the reader is fed. */
  private XmlElement current;

  /** Neither argument is kept: tags go to the overridable startElement and endElement. */
  public XmlReader(Object listener, Object monitor) {
  }

  /** When set (the default), an end tag must close the element open last. */
  public void setValidating(boolean validating) {
    this.validating = validating;
  }

  public void setError(Exception error) {
    this.error = error;
  }

  public void startElement(String namespace, String localName, String qualifiedName, boolean empty) {
  }

  public void endElement(String namespace, String localName, String qualifiedName, boolean empty) {
  }

  /** Adds text to the buffer that parseBuffered reads. */
  public void characters(String text) throws AmqpException {
    // Only appends; nothing is read until parseBuffered runs.
    buffer.append(text);
  }

  public void reset() {
    buffer.setLength(0);
    consumed = 0;
    openTags.clear();
    scopes.clear();
    // Leaves the loaded tree, xml and the validating setting as they were.
    error = null;
  }

  /** Reads each complete piece off the front of the buffer; an incomplete one waits for more text. */
  public void parseBuffered() throws AmqpException {
    while (buffer.length() > 0) {
      if (buffer.charAt(0) != '<') {
        int next = buffer.indexOf("<");
        // Text with no '<' after it is all taken now, so text split across calls reaches current
        // in parts. When the reader is fed, the text is dropped.
        String text = take(next < 0 ? buffer.length() : next);
        // An element's text is all of its direct text in order, whitespace included: <a>x<b/>y</a>
        // gives a the text "xy".
        if (current != null) current.setText(current.getText() + decode(text));
        continue;
      }
      // <!-- and <![CDATA[ are tested before <! because both begin with it; tested later, a
      // comment would end at its first '>'.
      String close = buffer.indexOf("<!--") == 0 ? "-->" : buffer.indexOf("<![CDATA[") == 0 ? "]]>"
          : buffer.indexOf("<?") == 0 ? "?>" : buffer.indexOf("<!") == 0 ? ">" : null;
      // The search for the closing starts at index 2 so the opening's own characters cannot count:
      // in "<?>" the ? at index 1 is not taken as the start of ?>.
      int end = close != null ? buffer.indexOf(close, 2) : tagEnd();
      if (end < 0) {
        // An unfinished piece stays in the buffer, untouched, for the next call.
        return;
      }
      // Read before take, so start is the offset of the '<'.
      int start = consumed;
      // end is the index of the closing's first character, or of the tag's '>', so the piece taken
      // runs through the whole closing.
      String piece = take(end + (close != null ? close.length() : 1));
      if (close == null) {
        // The text between < and >. An end tag's name is trimmed, so </a > closes a.
        String tag = piece.substring(1, end);
        if (tag.startsWith("/")) {
          endTag(tag.substring(1).trim(), false);
        } else {
          startTag(tag, start);
        }
      } else if (close.equals("]]>") && current != null) {
        // 9 is the length of <![CDATA[. For <![CDATA[x<y]]> end is 12, and the text added is x<y,
        // with no entity decoding.
        current.setText(current.getText() + piece.substring(9, end));
      }
      // An error set while a piece is handled stops the loop right after that piece. It is cleared
      // before it is thrown, and the rest of the buffer stays for a later call.
      if (error != null) {
        Exception thrown = error;
        error = null;
        // An AmqpException is thrown as it is; any other error is wrapped in one.
        throw thrown instanceof AmqpException ? (AmqpException) thrown : new AmqpException(thrown);
      }
    }
  }

  private String take(int count) {
    String piece = buffer.substring(0, count);
    buffer.delete(0, count);
    // consumed only grows here, so it is the offset into the text fed since the last reset.
    consumed += count;
    return piece;
  }

  /** The index of the '>' that ends the tag at the front of the buffer, skipping quoted values. */
  private int tagEnd() {
    // Starts past the '<'. A '>' inside a quoted value, as in <a t="x>y">, does not end the tag.
    char quote = 0;
    for (int i = 1; i < buffer.length(); i++) {
      char c = buffer.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '>') {
        return i;
      }
    }
    return -1;
  }

  private void startTag(String tag, int start) {
    boolean empty = tag.endsWith("/");
    // A self-closing tag: <br/> arrives as br/ and is cut to br.
    if (empty) tag = tag.substring(0, tag.length() - 1);
    // The first token is the qualified name, and the whole tag is then searched for attributes.
    String qualifiedName = tag.trim().split("\\s+", 2)[0];
    XmlElement element = new XmlElement();
    Hashtable<String, String> scope = new Hashtable<>();
    Matcher m = ATTRIBUTE.matcher(tag);
    while (m.find()) {
      String name = m.group(1);
      String value = decode(m.group(2).substring(1, m.group(2).length() - 1));
      // xmlns declares the default namespace, stored under the empty prefix, and xmlns:p is stored
      // under p. The declarations are kept among the attributes as well.
      if (name.equals("xmlns")) scope.put("", value);
      else if (name.startsWith("xmlns:")) scope.put(name.substring(6), value);
      int colon = name.indexOf(':');
      element.attributes.add(new XmlAttribute(localName(name), "", colon > 0 ? name.substring(0, colon) : "", value));
    }
    // Pushed before namespaceOf so the element's own declarations apply to its name: <p:a
    // xmlns:p="u"> resolves p to u.
    openTags.add(qualifiedName);
    scopes.add(scope);
    String namespace = namespaceOf(qualifiedName);
    // Only load sets current, so only then is a node made and linked below the element being
    // filled.
    if (current != null) {
      int colon = qualifiedName.indexOf(':');
      element.initialize(colon > 0 ? qualifiedName.substring(0, colon) : "", localName(qualifiedName), namespace);
      element.start = start;
      current.appendChild(element);
      current = element;
    }
    startElement(namespace, localName(qualifiedName), qualifiedName, empty);
    // An empty tag closes at once with empty true, so its end is just after its />.
    if (empty) endTag(qualifiedName, true);
  }

  private void endTag(String qualifiedName, boolean empty) {
    String open = openTags.isEmpty() ? "" : openTags.lastElement();
    // A mismatch, or any end tag while nothing is open (open is then ""), sets the error and
    // leaves the stacks as they were.
    if (validating && !open.equals(qualifiedName)) {
      setError(new AmqpException(603, "XML data is invalid: expected \"" + open + "\" close tag but found \""
          + qualifiedName + "\"."));
      return;
    }
    // Resolved before popping, so the declarations of the closing element still apply to its own
    // name.
    String namespace = namespaceOf(qualifiedName);
    if (!openTags.isEmpty()) {
      // In lenient mode this pops the last open element, whatever its name.
      openTags.remove(openTags.size() - 1);
      scopes.remove(scopes.size() - 1);
    }
    if (current != null && current != document) {
      // consumed is already past the '>'. The root is never closed, so a surplus end tag cannot
      // move current to null.
      current.end = consumed;
      current = current.getParent();
    }
    endElement(namespace, localName(qualifiedName), qualifiedName, empty);
  }

  /** The namespace of the name's prefix in the innermost open element that declares it; "" if none does. */
  private String namespaceOf(String qualifiedName) {
    int colon = qualifiedName.indexOf(':');
    // An unprefixed name looks up the empty key, which holds the default namespace.
    String prefix = colon > 0 ? qualifiedName.substring(0, colon) : "";
    for (int i = scopes.size() - 1; i >= 0; i--) {
      String namespace = scopes.get(i).get(prefix);
      if (namespace != null) return namespace;
    }
    return "";
  }

  private static String localName(String qualifiedName) {
    // With no colon, indexOf gives -1 and the whole name is kept; p:a gives a.
    return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
  }

  /** The text with its entity and character references replaced; an unknown entity stays. */
  private static String decode(String text) {
    StringBuilder sb = new StringBuilder();
    Matcher m = ENTITY.matcher(text);
    while (m.find()) {
      String name = m.group(2);
      // #x reads hex and # reads decimal, so &#x41; and &#65; both give A. Digits that do not fit
      // the base throw NumberFormatException.
      String value = m.group(1) != null ? Character.toString(Integer.parseInt(name, m.group(1).length() == 2 ? 16 : 10))
          : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("amp") ? "&"
          : name.equals("quot") ? "\"" : name.equals("apos") ? "'" : m.group();
      // quoteReplacement keeps a $ or \ in the value literal, as when &#36; gives $.
      m.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    return m.appendTail(sb).toString();
  }

  public void setLenient(boolean lenient) {
    // Lenient is the opposite of validating.
    setValidating(!lenient);
  }

  /** Reads the whole document into the element tree and selects its top. */
  public void load(String xml) {
    // Kept for getXml. reset then zeroes consumed, so element offsets index into this text.
    this.xml = xml;
    reset();
    document = new XmlElement();
    selected = document;
    // Setting current to document turns on tree building for this call.
    current = document;
    buffer.append(xml);
    try {
      parseBuffered();
    } finally {
      // Cleared even when parsing throws, so later fed text builds no tree. An unfinished piece at
      // the end stays in the buffer without an error.
      current = null;
    }
  }

  public boolean hasElement(String path) {
    return document.getChild(path) != null;
  }

  /** Selects the element at the path for getChildCount and getChildren. */
  public void select(String path) {
    // A path that finds nothing stores null, and getChildCount and getChildren then throw
    // NullPointerException until a path that exists is selected.
    selected = document.getChild(path);
  }

  public int getChildCount() {
    return selected.getChildCount();
  }

  public Vector getChildren() {
    // Returns the live Vector, so a change through it changes the tree.
    return selected.children;
  }

  /** The loaded text from start to end. */
  public String getXml(int start, int end) {
    // With an element's start and end, this gives the element's full text, from start tag to end
    // tag.
    return xml.substring(start, end);
  }

  /** Puts the trimmed text of the element at the path into value; a missing element leaves it. */
  public void readText(String path, CipherSpec value) {
    XmlElement element = document.getChild(path);
    // An empty path gives the root, whose text is the text outside any element.
    if (element != null) value.setValue(element.getText().trim());
  }

  /** Puts the attribute of the element at the path into value; a missing one leaves it. */
  public void readAttribute(String path, String name, CipherSpec value) {
    XmlElement element = document.getChild(path);
    for (int i = 0; element != null && i < element.attributes.size(); i++) {
      XmlAttribute attribute = (XmlAttribute) element.attributes.get(i);
      // Each attribute that matchesName accepts is set in turn, so the last match wins.
      if (attribute.matchesName(name)) value.setValue(attribute.getValue());
    }
  }
}
