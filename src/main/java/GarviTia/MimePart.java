package GarviTia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One part of a MIME message. Its headers are a Vector of MimeHeader items and hold everything
 * said about the part: the content type, boundary, charset and name are read from and written to
 * the Content-Type header, the content subtype is the Content-Transfer-Encoding (what
 * MimeMessage.setPartEncoding sets) and the file name is the filename of Content-Disposition.
 * A part that its message parsed holds only offsets into the message's source; its body is
 * decoded from there when asked for.
 */
public class MimePart {
  /** The body; for the root, the message's source or result bytes (or its file path). */
  public byte[] data = new byte[0];
  public long bodyOffset;
  public long bodyLength;
  public long partOffset;
  public long partLength;
  private final MimeMessage message;
  private boolean inMemory;
  private Vector headers = new Vector();
  private String location = "";
  private String bodyFile = "";
  private int length = -1;

  /** A part of the message; unless inMemory, its body is read from the message's source. */
  public MimePart(boolean inMemory, MimeMessage message) {
    this.inMemory = inMemory;
    this.message = message;
  }

  /**
   * A part built from header text and body bytes. The Content-Transfer-Encoding in the headers
   * says how the body is written; the encoding code (0 or -1 from PgpSession) adds nothing.
   */
  public MimePart(String headers, int encoding, byte[] data) {
    this(true, null);
    setHeaders(headers);
    this.data = data;
  }

  /**
   * The decoded body. A part that its message parsed reads it from the message's source once,
   * then keeps it.
   */
  public byte[] getBodyBytes() {
    if (!inMemory) {
      message.readPartData(this, false);
      inMemory = true;
    }
    return data;
  }

  public byte[] getContent() {
    return getBodyBytes();
  }

  /** The body; a body file set before is no longer used. */
  public void setBodyBytes(byte[] value) {
    data = value;
    bodyFile = "";
    inMemory = true;
  }

  /** Writes the decoded body. */
  public void writeTo(OutputStream out) {
    try {
      out.write(getBodyBytes());
    } catch (IOException x) {
      throw new AmqpException(x, 304, "Could not write to file.");
    }
  }

  /**
   * No part here supplies a stream of its own, so a message writes a part from its body file (a
   * parsed part's is decoded on demand) or from its data.
   */
  public InputStream getInputStream() {
    return null;
  }

  /**
   * The file holding the body. For a parsed part it is a temporary file the body is decoded into
   * on the first call.
   */
  public String getBodyFile() {
    if (!inMemory && bodyFile.isEmpty()) message.readPartData(this, true);
    return bodyFile;
  }

  public void setBodyFile(String path) {
    bodyFile = path;
  }

  /** The set length, else that of the body as it will be read. */
  public int getLength() {
    if (length >= 0) return length;
    if (!inMemory) return (int) bodyLength;
    return bodyFile.isEmpty() ? data.length : (int) new File(bodyFile).length();
  }

  public void setLength(int length) {
    this.length = length;
  }

  public Vector getHeaders() {
    return headers;
  }

  public void setHeaders(Vector headers) {
    this.headers = headers;
  }

  /** Takes the headers of the text, unfolded. */
  public void setHeaders(String text) {
    headers = new Vector();
    HeaderList.parse(headers, text);
    for (Object header : headers) {
      ((MimeHeader) header).setValue(HeaderList.unfold(((MimeHeader) header).getValue()));
    }
  }

  /**
   * Takes the headers the message parsed. MimeMessage passes replace = true and whether this is
   * the root; either way the list becomes the part's headers.
   */
  public void loadHeaders(Vector list, boolean replace, boolean root) {
    headers = list;
  }

  private void setHeader(String name, String value) {
    for (Object header : headers) {
      if (((MimeHeader) header).hasName(name)) {
        ((MimeHeader) header).setValue(value);
        return;
      }
    }
    headers.add(new MimeHeader(name, value));
  }

  private static Pattern parameter(String name) {
    return Pattern.compile("(?i);\\s*" + Pattern.quote(name) + "\\s*=\\s*(\"[^\"]*\"|[^;\\s]*)");
  }

  /** A parameter of a header ("boundary" of Content-Type), without quotes; "" when absent. */
  private String getParameter(String header, String name) {
    Matcher m = parameter(name).matcher(HeaderList.findValue(headers, header));
    return m.find() ? m.group(1).replace("\"", "") : "";
  }

  private void setParameter(String header, String name, String value, boolean quote) {
    String text = HeaderList.findValue(headers, header);
    String v = quote ? "\"" + value + "\"" : value;
    Matcher m = parameter(name).matcher(text);
    setHeader(header, m.find() ? text.substring(0, m.start(1)) + v + text.substring(m.end(1))
        : text + "; " + name + "=" + v);
  }

  /** The media type of Content-Type, without its parameters. */
  public String getContentType() {
    return HeaderList.findValue(headers, "Content-Type").split(";", 2)[0].trim();
  }

  public void setContentType(String value) {
    String text = HeaderList.findValue(headers, "Content-Type");
    int semicolon = text.indexOf(';');
    setHeader("Content-Type", semicolon < 0 ? value : value + text.substring(semicolon));
  }

  public String getBoundary() {
    return getParameter("Content-Type", "boundary");
  }

  /** Quoted unless the message says DontQuoteBoundary. */
  public void setBoundary(String value) {
    boolean quote = message == null || !message.isDontQuoteBoundary();
    setParameter("Content-Type", "boundary", value, quote);
  }

  public String getCharset() {
    return getParameter("Content-Type", "charset");
  }

  public void setCharset(String value) {
    setParameter("Content-Type", "charset", value, false);
  }

  public void setName(String value) {
    setParameter("Content-Type", "name", value, true);
  }

  /** Sets the filename of Content-Disposition, which becomes "attachment" when absent. */
  public void setFileName(String value) {
    if (HeaderList.findValue(headers, "Content-Disposition").isEmpty()) {
      setHeader("Content-Disposition", "attachment");
    }
    setParameter("Content-Disposition", "filename", value, true);
  }

  public String getTransferEncoding() {
    return HeaderList.findValue(headers, "Content-Transfer-Encoding").trim();
  }

  public void setTransferEncoding(String value) {
    setHeader("Content-Transfer-Encoding", value);
  }

  /** 1 quoted-printable, 2 base64, 5 uuencode, 0 any other transfer encoding (copied as is). */
  public int getEncodingType() {
    switch (getTransferEncoding().toLowerCase()) {
      case "quoted-printable": return 1;
      case "base64": return 2;
      case "x-uuencode": case "uuencode": case "x-uue": return 5;
      default: return 0;
    }
  }

  /** Where the part's text comes from; for the root, the header text of the message to load. */
  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * The content headers of a file sent as a part: {content type, transfer encoding}, the type
   * told by the file name's extension (the JDK's table) and base64; null when the type is unknown.
   */
  public static String[] parseContentHeaders(String fileName) {
    String type = URLConnection.guessContentTypeFromName(fileName);
    return type == null ? null : new String[] {type, "base64"};
  }

  public static String[] getFileHeaders(String fileName) {
    return parseContentHeaders(fileName);
  }
}
