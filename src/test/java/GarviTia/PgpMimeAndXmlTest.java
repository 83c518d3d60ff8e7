/*
 * Checks PgpSession against the gpg command line, and checks the Atom feed, XMPP stream and
 * certificate exchange XML classes. One RSA key pair with passphrase pw is generated once into the
 * class's temporary GNUPGHOME. Its exported secret keys seed every session, so either side can
 * read what the other made. session builds a PgpSession holding data and a MIME header, and
 * armored cuts the ASCII-armored block out of its output for gpg.
 */
package GarviTia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PGP/MIME against gpg in a temporary GNUPGHOME; Atom feeds, XMPP streams and CEM XML. */
class PgpMimeAndXmlTest {
  @TempDir static Path home;
  static byte[] secretKeys;

  /**
   * Runs gpg in batch mode with loopback pinentry and the fixed passphrase, so it never prompts.
   * stdin is closed after the input so gpg sees its end, and stdout is read fully before waiting
   * so a full pipe cannot stall the process. A non-zero exit fails the test with the arguments as
   * message.
   */
  private static byte[] gpg(String input, String... args) throws Exception {
    List<String> cmd = new ArrayList<>(List.of("gpg", "--batch", "--yes", "--pinentry-mode", "loopback", "--passphrase", "pw"));
    cmd.addAll(List.of(args));
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
    pb.environment().put("GNUPGHOME", home.toString());
    Process p = pb.start();
    p.getOutputStream().write(input.getBytes(UTF_8));
    p.getOutputStream().close();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor(), String.join(" ", args));
    return out;
  }

  @BeforeAll
  static void makeKeys() throws Exception {
    // Unattended key generation: the parameter block on stdin ends with %commit, and Expire-Date 0
    // makes the key never expire.
    gpg("Key-Type: RSA\nKey-Length: 2048\nSubkey-Type: RSA\nSubkey-Length: 2048\nName-Real: Ann\n"
        + "Name-Email: ann@example.com\nPassphrase: pw\nExpire-Date: 0\n%commit\n", "--gen-key");
    secretKeys = gpg("", "--export-secret-keys");
  }

  @AfterAll
  static void stopAgent() throws Exception {
    // Ends the agent that gpg started for this GNUPGHOME.
    ProcessBuilder pb = new ProcessBuilder("gpgconf", "--kill", "gpg-agent");
    pb.environment().put("GNUPGHOME", home.toString());
    pb.start().waitFor();
  }

  private static PgpSession session(String data, String header) {
    PgpSession s = new PgpSession(null, new Object());
    s.setKeyData(secretKeys);
    s.setParam("passphrase", "pw");
    s.setArmorOutput(true);
    s.setData(data.getBytes(UTF_8));
    s.setMimeHeader(header);
    return s;
  }

  private static String armored(PgpSession s, String kind) {
    String text = new String(s.getData(), UTF_8);
    String end = "-----END PGP " + kind + "-----";
    // Keeps everything from the BEGIN line through the END line and adds a newline; if BEGIN is
    // missing, substring is called with -1 and throws.
    return text.substring(text.indexOf("-----BEGIN PGP " + kind), text.indexOf(end) + end.length()) + "\n";
  }

  @Test
  void pgpMimeEncryptsForGpgAndDecryptsGpgMessages() throws Exception {
    PgpSession s = session("hello", "Content-Type: text/plain\r\n");
    s.encryptMessage(true, false);
    assertTrue(s.getMimeHeader().startsWith("Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\""));
    // gpg yields the whole inner MIME entity (header, blank line and body), so the session
    // encrypts header and data together.
    assertEquals("Content-Type: text/plain\r\n\r\nhello", new String(gpg(armored(s, "MESSAGE"), "--decrypt"), UTF_8));
    // Decrypting its own output splits the entity back into data and the original header.
    s.decryptMessage();
    assertEquals("hello", new String(s.getData(), UTF_8));
    assertEquals("Content-Type: text/plain\r\n", s.getMimeHeader());

    String fromGpg = new String(gpg("Content-Type: text/html\r\n\r\n<p>hi</p>", "--encrypt", "--armor", "-r", "ann@example.com"), UTF_8);
    // With an empty header, the decrypted entity supplies both the body and the text/html header.
    s = session(fromGpg, "");
    s.decryptMessage();
    assertEquals("<p>hi</p>", new String(s.getData(), UTF_8));
    assertEquals("Content-Type: text/html\r\n", s.getMimeHeader());
    s = session(fromGpg, "");
    // With only public keys loaded the session cannot decrypt and fails with code 665.
    s.setKeyData(gpg("", "--export"));
    assertEquals(665, assertThrows(AmqpException.class, s::decryptMessage).getCode());
  }

  @Test
  void detachedSignaturesVerifyBothWays() throws Exception {
    PgpSession s = session("signed text", "Content-Type: text/plain\r\n");
    s.signMessage(true);
    String signature = armored(s, "SIGNATURE");
    Files.writeString(home.resolve("sig.asc"), signature);
    Files.writeString(home.resolve("data"), "signed text");
    // gpg checks the signature against a file holding only the body text.
    gpg("", "--verify", home.resolve("sig.asc").toString(), home.resolve("data").toString());

    String message = new String(s.getData(), UTF_8), header = s.getMimeHeader();
    assertTrue(header.contains("micalg=sha256"));
    assertTrue(s.verifyMessage());
    assertEquals("signed text", new String(s.getData(), UTF_8));
    assertEquals("Content-Type: text/plain\r\n", s.getMimeHeader());

    String gpgSignature = new String(gpg("signed text", "--detach-sign", "--armor"), UTF_8);
    // The session's signature block is swapped for one gpg made over the same text, which must
    // still verify.
    assertTrue(session(message.replace(signature.trim(), gpgSignature.trim()), header).verifyMessage());
    // Changing the body after signing makes verification fail with 665 instead of returning false.
    s = session(message.replace("signed text", "signed test"), header);
    assertEquals(665, assertThrows(AmqpException.class, s::verifyMessage).getCode());
  }

  @Test
  void atomPathsSetGetAndWrite() throws Exception {
    AtomFeed feed = new AtomFeed();
    feed.setTitle("A < B");
    feed.setTitleType(1);
    feed.setByPath("entry/title", "first");
    feed.setAuthorName("Ann");
    feed.setLinkHref("http://a");
    // The index creates a second link without touching the first one, set through setLinkHref.
    feed.setByPath("link[2]@href", "http://b");
    assertEquals("Ann", feed.getAuthorName());
    assertEquals(1, feed.getTitleType());
    assertEquals("http://a", feed.getLinkHref());
    assertEquals("http://b", feed.getByPath("link[2]@href"));
    feed.setAuthorName("");
    assertEquals("", feed.getAuthorName());

    ByteArrayBuilder out = new ByteArrayBuilder();
    feed.writeXml(out);
    String xml = new String(out.toByteArray(), UTF_8);
    // Title type 1 comes out as type="html" with the < escaped, and the emptied author name leaves
    // no author element at all.
    assertTrue(xml.contains("<title type=\"html\">A &lt; B</title>") && !xml.contains("author"), xml);
    // Entries are written after all links even though the entry was set first.
    assertTrue(xml.indexOf("<entry>") > xml.lastIndexOf("<link"), xml);
    // Parsing inside a feed element fails the test if the output is not well-formed.
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(("<feed>" + xml + "</feed>").getBytes(UTF_8)));
  }

  @Test
  void xmppStreamFedOneCharacterAtATime() {
    List<String> events = new ArrayList<>();
    StreamListener listener = new StreamListener() {
      public void streamStarted(String text) { events.add("start " + text); }
      public void elementCompleted(String text) { events.add("element " + text); }
      public void streamEnded(String text) { events.add("end " + text); }
    };
    String open = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='x'>";
    String message = "<message to='b'><body a='1>2'>x &amp; <!-- </message> --><![CDATA[<y>]]></body></message>";
    StreamHeaderHandler handler = new StreamHeaderHandler(listener, new Object());
    // Feeding single characters makes the handler keep partial tags between calls.
    for (char c : (open + message + " <presence/>" + "</stream:stream>").toCharArray()) {
      handler.characters(String.valueOf(c));
    }
    // Element boundaries ignore the > inside a quoted attribute, the closing tag inside a comment
    // and the markup in CDATA, and the space before presence stays in that element's text.
    assertEquals(List.of("start " + open, "element " + message, "element  <presence/>", "end </stream:stream>"), events);

    handler.reset();
    // After reset the handler wants a new stream header and rejects any other root element with
    // 603.
    assertEquals(603, assertThrows(AmqpException.class, () -> handler.characters("<root xmlns='x'>")).getCode());
  }

  @Test
  void cemRequestRoundTrip() throws Exception {
    // The two %d fill each partner entry's serial number and content ID number.
    String entry = "<TrustRequest><CertUsage>keyEncipherment</CertUsage><CertUsage>digitalSignature</CertUsage>"
        + "<ResponseURL>http://p/as2</ResponseURL><EndEntity><CertificateIdentifier>"
        + "<ds:X509IssuerName>CN=Ann &amp; Co</ds:X509IssuerName><ds:X509SerialNumber>%d</ds:X509SerialNumber>"
        + "</CertificateIdentifier><CertificateContentID>cert%d@p</CertificateContentID></EndEntity></TrustRequest>";
    String xml = "<EDIINTCertificateExchangeRequest xmlns='urn:ietf:params:xml:ns:ediintcertificateexchange'"
        + " xmlns:ds='http://www.w3.org/2000/09/xmldsig#' requestId='r1'><TradingPartnerInfo><Name qualifier='AS2'>P</Name>"
        + "<MessageOriginated>2024-01-02T03:04:05Z</MessageOriginated></TradingPartnerInfo>"
        + String.format(entry, 5, 1) + String.format(entry, 6, 2) + "</EDIINTCertificateExchangeRequest>";
    CertificateExchangeMessage cem = new CertificateExchangeMessage();
    // parse returns 1 for a request document and, below, 2 for a response.
    assertEquals(1, cem.parse(xml));
    assertEquals("r1", cem.getRequestId());
    assertEquals(2, cem.getPartners().size());
    String request = cem.toRequestXml();
    assertTrue(request.contains("2024-01-02T03:04:05Z") && request.contains("CN=Ann &amp; Co")
        && request.contains("<ds:X509SerialNumber>6</") && request.contains("<CertUsage>digitalSignature</"), request);
    // The content ID is matched without its angle brackets and regardless of case; an unknown ID
    // fails with 508.
    cem.applyContent("<CERT2@p>", new byte[] {1}, "application/pkix-cert");
    assertEquals(508, assertThrows(AmqpException.class, () -> cem.applyContent("cert3@p", new byte[0], "")).getCode());

    CertificateExchangeMessage again = new CertificateExchangeMessage();
    assertEquals(1, again.parse(request));
    // Serializing, parsing and serializing again gives the same text.
    assertEquals(request, again.toRequestXml());
    CertificateExchangeMessage response = new CertificateExchangeMessage();
    assertEquals(2, response.parse(again.toResponseXml()));
    assertEquals(2, response.getPartners().size());
    assertTrue(response.toResponseXml().contains("<CertStatus>Accepted</CertStatus>"));
  }
}
