/*
 * Writes and parses the XML of one trust request or response. Parsing fills the text holders from
 * fixed element paths. The two writers put those same holders back out as indented,
 * CRLF-terminated XML and leave out empty optional elements. The Content-ID links the entry to the
 * MIME part whose bytes setContent stores.
 */
package GarviTia;

import java.util.Vector;

/**
 * One TrustRequest or TrustResponse of an EDIINT certificate exchange message (RFC 6017): the
 * certificate it names (issuer and serial number), the certificate's usages, the response URL and
 * date, and the Content-ID of the MIME part that carries the certificate. A response keeps the
 * status it was read with; else it says "Accepted" when the message is enabled, "Rejected" if not.
 */
class CertificateEntry {
  /**
   * The issuer line takes its indent from the text before it, while the second argument indents
   * the serial line, so one template serves both nesting depths.
   */
  private static final String REFERENCE = "<ds:X509IssuerName>%s</ds:X509IssuerName>\r\n"
      + "%s<ds:X509SerialNumber>%s</ds:X509SerialNumber>\r\n";

  /**
   * CertUsage values in document order; each one becomes its own element when a request is
   * written.
   */
  private final Vector<String> usages = new Vector<>();
  private final CipherSpec issuerName = new CipherSpec();
  private final CipherSpec serialNumber = new CipherSpec();
  private final CipherSpec responseUrl = new CipherSpec();
  private final CipherSpec respondByDate = new CipherSpec();
  private final CipherSpec contentId = new CipherSpec();
  /**
   * Stays empty until a response is parsed; once it holds text, that text replaces the
   * enabled-based answer in toTrustResponseXml.
   */
  private final CipherSpec status = new CipherSpec();
  private byte[] content;
  private String contentType;

  /** A new entry of our own gets a new Content-ID; an entry read from XML takes the one written there. */
  public CertificateEntry(boolean newContentId) {
    if (newContentId) contentId.setValue(IdGenerator.newId());
  }

  public String getContentId() {
    return contentId.getValue();
  }

  /** The certificate from the MIME part named by the Content-ID. */
  public void setContent(byte[] value, String contentType) {
    content = value;
    this.contentType = contentType;
  }

  public String toTrustRequestXml(boolean enabled) {
    StringBuilder xml = new StringBuilder("  <TrustRequest>\r\n");
    // Usages come first, then the date and the URL, and each is skipped when empty.
    for (String usage : usages) element(xml, "    ", "CertUsage", usage);
    element(xml, "    ", "RespondByDate", respondByDate.getValue());
    element(xml, "    ", "ResponseURL", responseUrl.getValue());
    xml.append("    <EndEntity>\r\n      <CertificateIdentifier>\r\n        ")
        .append(String.format(REFERENCE, escape(issuerName.getValue()), "        ", escape(serialNumber.getValue())))
        .append("      </CertificateIdentifier>\r\n");
    element(xml, "      ", "CertificateContentID", contentId.getValue());
    return xml.append("    </EndEntity>\r\n  </TrustRequest>\r\n").toString();
  }

  public String toTrustResponseXml(boolean enabled) {
    StringBuilder xml = new StringBuilder("  <TrustResponse>\r\n");
    element(xml, "    ", "CertStatus", status.length() > 0 ? status.getValue() : enabled ? "Accepted" : "Rejected");
    return xml.append("    <CertificateReference>\r\n      ")
        .append(String.format(REFERENCE, escape(issuerName.getValue()), "      ", escape(serialNumber.getValue())))
        .append("    </CertificateReference>\r\n  </TrustResponse>\r\n").toString();
  }

  public void parseTrustRequest(String xml) {
    XmlReader reader = read(xml);
    String path = "/TrustRequest/EndEntity/CertificateIdentifier/ds:";
    reader.readText(path + "X509IssuerName", issuerName);
    reader.readText(path + "X509SerialNumber", serialNumber);
    reader.readText("/TrustRequest/EndEntity/CertificateContentID", contentId);
    reader.readText("/TrustRequest/ResponseURL", responseUrl);
    reader.readText("/TrustRequest/RespondByDate", respondByDate);
    // select positions the reader on TrustRequest so the loop walks its children, collecting every
    // CertUsage and not just the first.
    reader.select("/TrustRequest");
    for (int i = 0; i < reader.getChildCount(); i++) {
      XmlElement element = (XmlElement) reader.getChildren().get(i);
      if (element.hasName("CertUsage")) usages.add(element.getText().trim());
    }
  }

  public void parseTrustResponse(String xml) {
    XmlReader reader = read(xml);
    reader.readText("/TrustResponse/CertStatus", status);
    reader.readText("/TrustResponse/CertificateReference/ds:X509IssuerName", issuerName);
    reader.readText("/TrustResponse/CertificateReference/ds:X509SerialNumber", serialNumber);
  }

  private static XmlReader read(String xml) {
    XmlReader reader = new XmlReader(null, new Object());
    reader.setLenient(true);
    reader.load(xml);
    return reader;
  }

  /** Writes the element on a line of its own, or nothing when the value is empty. */
  private static void element(StringBuilder xml, String indent, String name, String value) {
    // The value is escaped here, so callers pass raw text.
    if (value.length() > 0) xml.append(indent + "<" + name + ">" + escape(value) + "</" + name + ">\r\n");
  }

  private static String escape(String value) {
    // Only & and < are escaped, and & goes first so that the & in &lt; is not escaped a second
    // time.
    return value.replace("&", "&amp;").replace("<", "&lt;");
  }
}
