/*
 * Control runs from process through read, which picks a path by the outer Content-Type, to cms,
 * which dispatches on the CMS content type. decrypt, signed and the zlib step each unwrap one
 * layer and hand the result to inner. inner either recurses through read or cms or stops in write.
 * Options set before process steer the run. The results (algorithms, padding, signers, headers,
 * content and the failure flag) are fields filled along the way and read afterwards through the
 * getters. Nested layers share these fields, so a later layer overwrites the algorithm fields
 * while signers accumulate.
 */
package GarviTia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAuthEnvelopedData;
import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;

/**
 * Reads an S/MIME message (RFC 8551), or bare CMS (RFC 5652) in PEM, Base64 or DER when no
 * Content-Type is given, and writes its content to the output. Enveloped data, or AuthEnvelopedData
 * (RFC 5083) for AES-GCM, is decrypted with the digital id (the recipient is matched by the
 * recipient certificate when one is given, else by the id's certificate); a failure leaves
 * isFailed set. Signed data, opaque or a
 * multipart/signed with a detached signature, goes through DetachedVerifier: verified when
 * verifying, else only read. Compressed data is expanded. A content that is itself S/MIME is read
 * in turn, a signed one only when verifying. The content's own headers are kept (getHeaders) and,
 * with parseInternalHeaders, cut from the output, its body then decoded by its transfer encoding
 * with processTransferEncoding. bcpkix does the CMS work.
 */
public class SmimeEngine {
  /**
   * A header name is one or more printable ASCII characters other than space and colon, followed
   * by a colon. A line starting with a space or tab continues the previous header.
   */
  private static final Pattern HEADER_LINE = Pattern.compile("[!-9;-~]+:.*|[ \t].*");
  private final OutputStream out;
  private boolean verify, decodeOnly, silent, failed, requireOaep, requirePss, verifyCertChain, normalizeMic;
  private boolean parseInternalHeaders, processTransferEncoding;
  private SecurityKey key, recipient;
  /**
   * Passed to DetachedVerifier as the extra certificate pool. setCertificates stores the caller's
   * vector itself rather than a copy.
   */
  private Vector certificates = new Vector();
  /**
   * Grows with every signature read, outermost first, and is never cleared, so an engine used for
   * a second message still lists the first message's signers.
   */
  private final Vector<SecurityKey> signers = new Vector<>();
  private InputStream original;
  private String headers = "", cipherAlgorithm = "", digestAlgorithm = "", paddingScheme = "", capabilities = "", timestamp = "";
  /**
   * Stays empty until write runs, so a failed decryption or an exception leaves nothing here.
   */
  private byte[] content = new byte[0];

  /** The context and options are not used. */
  public SmimeEngine(Object context, Object options, OutputStream out) {
    this.out = out;
  }

  /** An engine that verifies when signed is set, and with onlyVerify writes no output (getContent holds it). */
  public SmimeEngine(Object context, Object options, OutputStream out, boolean unused, boolean signed, boolean onlyVerify) {
    this(context, options, out);
    verify = signed;
    silent = onlyVerify;
  }

  /** Whether the text is a block of MIME header lines ("Name: value", folded lines too); both callers pass true. */
  public static boolean isSmimeHeader(byte[] data, boolean headerBlock) {
    // Lines are split on CRLF, LF or a bare CR. Every line must match, so one blank or malformed
    // line rejects the whole block, and empty input yields one empty line, which fails.
    String[] lines = StringUtil.bytesToString(data).split("\r?\n|\r");
    for (String line : lines) {
      if (!HEADER_LINE.matcher(line).matches()) return false;
    }
    // Input made only of line breaks splits into no lines at all ("\n" gives an empty array), and
    // this check rejects it.
    return lines.length > 0;
  }

  public static boolean matchesHeader(byte[] data, boolean headerBlock) {
    return isSmimeHeader(data, headerBlock);
  }

  public void setVerify(boolean value) {
    verify = value;
  }

  public void setVerifying(boolean value) {
    setVerify(value);
  }

  /** Reads the signature and its signers without verifying them. */
  public void setDecodeOnly(boolean value) {
    decodeOnly = value;
  }

  public void setRequireOAEP(boolean value) {
    requireOaep = value;
  }

  public void setRequireOaep(boolean value) {
    setRequireOAEP(value);
  }

  public void setRequirePSS(boolean value) {
    requirePss = value;
  }

  public void setRequirePss(boolean value) {
    setRequirePSS(value);
  }

  public void setVerifyCertChain(boolean value) {
    verifyCertChain = value;
  }

  /** Turns bare LFs of a detached signature's content into CRLF before it is verified. */
  public void setNormalizeMic(boolean value) {
    normalizeMic = value;
  }

  public void setParseInternalHeaders(boolean value) {
    parseInternalHeaders = value;
  }

  public void setProcessTransferEncoding(boolean value) {
    processTransferEncoding = value;
  }

  /** The digital id that decrypts. */
  public void setDigitalId(SecurityKey id) {
    key = id;
  }

  public void setCertificate(SecurityKey id) {
    setDigitalId(id);
  }

  public void setDecryptionCert(SecurityKey id) {
    // Unlike setDigitalId, a null id leaves the current digital id in place.
    if (id != null) key = id;
  }

  /** The recipient's certificate as Base64 (DER) or PEM text. */
  public void setRecipientCert(String value) {
    if (StringUtil.isEmpty(value)) return;
    String text = value.trim();
    // Trimmed text starting with dashes is PEM and kept as its bytes. Anything else is taken as
    // Base64 DER and decoded first. An empty value leaves the recipient as it was.
    recipient = new SecurityKey(text.startsWith("-----") ? StringUtil.toBytes(text) : StringUtil.decodeBytes(text));
  }

  public void setRecipientCertFile(String file) {
    try {
      // A read failure surfaces as an AmqpException wrapping the IOException.
      if (!StringUtil.isEmpty(file)) recipient = new SecurityKey(Files.readAllBytes(Paths.get(file)));
    } catch (IOException ex) {
      throw new AmqpException(ex);
    }
  }

  /** The certificates a signer may be found among, beside those in the message. */
  public void setCertificates(Vector certs) {
    certificates = certs;
  }

  public void setCertificateList(Vector certs) {
    setCertificates(certs);
  }

  /** Where the content of a signature without content is read from. */
  public void setOriginalStream(InputStream in) {
    original = in;
  }

  // Accepted for the callers; the JCE decodes RSA padding itself, the input's encoding is told by its
  // headers or its first bytes, the type of message by its Content-Type, and no events are sent.
  public void setUseRandomFilling(boolean value) {
  }

  public void setRandomFilling(boolean value) {
  }

  public void setStrict(boolean value) {
  }

  public void setEncodeBase64(boolean value) {
  }

  public void setDecrypt(boolean value) {
  }

  public void setDetached(boolean value) {
  }

  public void setListener(Object listener) {
  }

  public void process(String headerText, InputStream in) {
    try {
      // The whole stream is read into memory first. A null header text counts as empty, which
      // sends the input down the bare-CMS path.
      read(headerText == null ? "" : headerText, in.readAllBytes(), true);
    } catch (IOException | GeneralSecurityException | CMSException | IllegalArgumentException | IllegalStateException ex) {
      throw new AmqpException(ex);
    }
  }

  private void read(String headerText, byte[] body, boolean top) throws IOException, GeneralSecurityException, CMSException {
    Vector list = new Vector();
    HeaderList.parse(list, headerText);
    String type = HeaderList.findValue(list, "Content-Type");
    String encoding = HeaderList.findValue(list, "Content-Transfer-Encoding");
    if (type.toLowerCase().startsWith("multipart/signed")) {
      // parts[0] is the signed entity with its own headers; parts[1] is the signature entity.
      byte[][] parts = parts(body, parameter(type, "boundary"));
      byte[][] signature = split(parts[1]);
      // The signature part's own Content-Transfer-Encoding decides how its body is decoded to DER.
      // The signed part is passed as raw bytes, since the signature covers them byte for byte.
      signed(decode(transferEncoding(signature[0]), signature[1]), normalizeMic ? crlf(parts[0]) : parts[0]);
    } else if (type.toLowerCase().contains("pkcs7-mime")) {
      // The body is decoded by the outer Content-Transfer-Encoding. Any encoding other than base64
      // or quoted-printable leaves it as the DER bytes it already is.
      cms(ContentInfo.getInstance(decode(encoding, body)));
    } else if (type.isEmpty() && top) {
      // top is false for calls from inner, so headerless input is taken as bare CMS only when it
      // is the outer message; a nested one falls to the error below.
      cms(ContentInfo.getInstance(unarmor(body)));
    } else {
      throw new AmqpException(10193, "The message is not an S/MIME message (" + type + ").");
    }
  }

  private void cms(ContentInfo info) throws IOException, GeneralSecurityException, CMSException {
    if (info.getContentType().equals(CMSObjectIdentifiers.envelopedData)) {
      CMSEnvelopedData envelope = new CMSEnvelopedData(info);
      decrypt(envelope.getEncryptionAlgOID(), envelope.getRecipientInfos());
    } else if (info.getContentType().equals(CMSObjectIdentifiers.authEnvelopedData)) {
      CMSAuthEnvelopedData envelope = new CMSAuthEnvelopedData(info);
      decrypt(envelope.getEncryptionAlgOID(), envelope.getRecipientInfos());
    } else if (info.getContentType().equals(CMSObjectIdentifiers.signedData)) {
      // The signature's DER goes in with no content; signed then reads the content from the
      // original stream when one was set.
      signed(info.getEncoded(), null);
    } else if (info.getContentType().equals(CMSObjectIdentifiers.compressedData)) {
      // The expanded bytes go through inner like any other unwrapped layer, so a compressed signed
      // or enveloped message is read on.
      inner(new CMSCompressedData(info).getContent(new ZlibExpanderProvider()));
    } else {
      throw new AmqpException(10193, "The CMS content type " + info.getContentType() + " is not supported.");
    }
  }

  /** The recipients of EnvelopedData or AuthEnvelopedData (RFC 5083), whose GCM tag the cipher checks. */
  private void decrypt(String cipher, RecipientInformationStore recipients) throws IOException, GeneralSecurityException, CMSException {
    cipherAlgorithm = cipher;
    // Set before any check, so a missing private key, no matching recipient or a failed key unwrap
    // all leave failed true and write nothing.
    failed = true;
    if (key == null || key.privateKey == null) return;
    // A recipient certificate, when set, replaces the id's own certificate for matching only. The
    // private key still always comes from key.
    JcaX509CertificateHolder id = new JcaX509CertificateHolder((recipient != null ? recipient : key).certificate);
    for (RecipientInformation info : recipients.getRecipients()) {
      if (!info.getRID().match(id)) continue;
      // Any key-encryption OID other than RSAES-OAEP is reported as PKCS1v1.5.
      boolean oaep = info.getKeyEncryptionAlgOID().equals(PKCSObjectIdentifiers.id_RSAES_OAEP.getId());
      paddingScheme = oaep ? "OAEP" : "PKCS1v1.5";
      // With requireOaep, a non-OAEP recipient raises an error instead of just setting failed.
      if (requireOaep && !oaep) throw new AmqpException(10192, "The content key is not encrypted with OAEP.");
      byte[] data;
      try {
        data = info.getContent(new JceKeyTransEnvelopedRecipient(key.privateKey).setProvider(DigestEngine.BC));
      } catch (CMSException ex) {
        // A CMSException while unwrapping ends the search with failed still true; later recipient
        // entries are not tried.
        return;
      }
      failed = false;
      // Only the first matching recipient is ever used: both this path and the failure path
      // return.
      inner(data);
      return;
    }
  }

  private void signed(byte[] der, byte[] data) throws IOException, GeneralSecurityException, CMSException {
    // Content handed in by the caller wins; otherwise the original stream, when set, is read to
    // its end and so consumed.
    if (data == null && original != null) data = original.readAllBytes();
    DetachedVerifier verifier = new DetachedVerifier(null, null, certificates, "");
    verifier.setRequirePSS(requirePss);
    verifier.setVerifyCertChain(verifyCertChain);
    // Without verify, the verifier only decodes: signers, digest and signing time are read but
    // nothing is checked.
    verifier.decodeOnly = decodeOnly || !verify;
    VerifyResult result = verifier.verify(der, data, false);
    // Signers accumulate across nested signatures, while digest, capabilities and time keep only
    // the last signature's values.
    signers.addAll(verifier.getVerifiedCerts());
    digestAlgorithm = result.digestAlgorithm;
    capabilities = result.smimeCapabilities;
    timestamp = result.signingTime;
    inner(result.content);
  }

  /** A decrypted, expanded or signed content: read on when it is S/MIME itself, else written. */
  private void inner(byte[] entity) throws IOException, GeneralSecurityException, CMSException {
    ContentInfo info = null;
    try {
      // Any parse failure, checked or runtime, only means the bytes are not bare CMS; they are
      // then treated as a MIME entity.
      info = ContentInfo.getInstance(ASN1Primitive.fromByteArray(entity));
    } catch (IOException | RuntimeException ex) {
      // not bare CMS
    }
    if (info != null) {
      // When not verifying, a nested signedData is not unwrapped; its DER falls through to write
      // and becomes the output.
      if (verify || !info.getContentType().equals(CMSObjectIdentifiers.signedData)) {
        cms(info);
        return;
      }
    } else {
      byte[][] parts = split(entity);
      // type is the whole lowercased header block, not just Content-Type. So "Content-Type:
      // application/pkcs7-mime; smime-type=signed-data" counts as pkcs7-mime and as signed:
      // written as is unless verifying. With smime-type=enveloped-data it is read on.
      String type = parts[0].length == 0 ? "" : StringUtil.bytesToString(parts[0]).toLowerCase();
      boolean signed = type.contains("multipart/signed") || type.contains("signed-data");
      if ((type.contains("multipart/signed") || type.contains("pkcs7-mime")) && (verify || !signed)) {
        read(StringUtil.bytesToString(parts[0]), parts[1], false);
        return;
      }
    }
    // Plain content ends here, as do signed layers left unread when not verifying, headers
    // included.
    write(entity);
  }

  private void write(byte[] entity) throws IOException {
    content = entity;
    // Without parseInternalHeaders the headers stay in content, and headers keeps its earlier
    // value. processTransferEncoding has effect only together with it.
    if (parseInternalHeaders) {
      byte[][] parts = split(entity);
      headers = StringUtil.bytesToString(parts[0]);
      content = processTransferEncoding ? decode(transferEncoding(parts[0]), parts[1]) : parts[1];
    }
    // silent skips only the output stream; content still holds the result for getContent.
    if (!silent) out.write(content);
  }

  /** The header block and the body of a MIME entity; no header block when no blank line follows header lines. */
  static byte[][] split(byte[] entity) {
    ByteArrayBuilder data = new ByteArrayBuilder(entity);
    int crlf = data.indexOf(new byte[] {'\r', '\n', '\r', '\n'}), lf = data.indexOf(new byte[] {'\n', '\n'});
    // The earlier of CRLFCRLF and LFLF ends the header block; for "A: b\r\n\r\nbody" crlf is 4, lf
    // is -1, so end is 4.
    int end = crlf >= 0 && (lf < 0 || crlf < lf) ? crlf : lf;
    // With no blank line, or with text before it that is not all header lines, the whole entity is
    // body and the headers are empty.
    if (end < 0 || !isSmimeHeader(data.copyRange(0, end), true)) return new byte[][] {new byte[0], entity};
    // Headers keep their last line break. In the example they are bytes 0 to 6 ("A: b\r\n") and
    // the body starts at 8; with LFLF at 4 they would be 0 to 5, the body from 6.
    return new byte[][] {data.copyRange(0, end + (end == crlf ? 2 : 1)), data.copyRange(end + (end == crlf ? 4 : 2), entity.length)};
  }

  /** The body of an entity, decoded by its transfer encoding. */
  static byte[] decodeEntity(byte[] entity) {
    byte[][] parts = split(entity);
    return decode(transferEncoding(parts[0]), parts[1]);
  }

  private static String transferEncoding(byte[] headerBlock) {
    Vector list = new Vector();
    HeaderList.parse(list, StringUtil.bytesToString(headerBlock));
    return HeaderList.findValue(list, "Content-Transfer-Encoding").trim().toLowerCase();
  }

  private static byte[] decode(String encoding, byte[] body) {
    try {
      // Encoding names compare case-insensitively; any other or empty name, such as 7bit, returns
      // the body unchanged. The MIME decoder skips line breaks in the Base64 text.
      if (encoding.equalsIgnoreCase("base64")) return Base64.getMimeDecoder().decode(body);
      return encoding.equalsIgnoreCase("quoted-printable") ? QuotedPrintableCodec.decodeQuotedPrintable(body) : body;
    } catch (DecoderException ex) {
      throw new AmqpException(ex);
    }
  }

  /** DER as it is; else PEM or Base64 text. */
  private static byte[] unarmor(byte[] body) {
    // 0x30 is the DER SEQUENCE tag a ContentInfo starts with, so such input is taken as binary.
    if (body.length > 0 && body[0] == 0x30) return body;
    // PEM armour lines are removed. The MIME decoder then skips line breaks and other characters
    // outside the Base64 alphabet.
    return Base64.getMimeDecoder().decode(StringUtil.bytesToString(body).replaceAll("-----[A-Z0-9 ]*-----", ""));
  }

  private static byte[] crlf(byte[] data) throws IOException {
    return new PushbackStream(new ByteArrayInputStream(data), true).readAllBytes();
  }

  private static String parameter(String header, String name) {
    // Case-insensitive, quotes optional: "multipart/signed;
    // protocol=\"application/pkcs7-signature\"; boundary=\"xyz\"" gives xyz.
    Matcher m = Pattern.compile("(?i);\\s*" + name + "\\s*=\\s*\"?([^\";]+)\"?").matcher(header);
    // A multipart/signed without a boundary stops here.
    if (!m.find()) throw new AmqpException(10193, "The header has no " + name + ": " + header);
    return m.group(1).trim();
  }

  /** The signed part and the signature part of a multipart/signed body. */
  private static byte[][] parts(byte[] body, String boundary) {
    ByteArrayBuilder data = new ByteArrayBuilder(body);
    byte[] delimiter = StringUtil.toBytes("--" + boundary);
    byte[][] parts = new byte[2][];
    int start = data.indexOf(delimiter);
    for (int i = 0; i < 2 && start >= 0; i++) {
      // Each part starts after the line break that ends its delimiter line.
      int from = data.indexOf(new byte[] {'\n'}, start) + 1;
      start = from > 0 ? data.indexOf(delimiter, from) : -1;
      if (start < 0) break;
      // The line break before the next delimiter belongs to the delimiter and is cut: two bytes
      // for CRLF, else one. For "--b\r\nX\r\n--b\r\nS\r\n--b--", part 0 is bytes 5 to 6 ("X") and
      // part 1 is 13 to 14 ("S"). Math.max keeps an empty part from going negative.
      int end = start - (start >= 2 && body[start - 2] == '\r' ? 2 : 1);
      parts[i] = data.copyRange(from, Math.max(from, end));
    }
    // Only the second part is checked, because the loop fills the parts in order.
    if (parts[1] == null) throw new AmqpException(10193, "The multipart/signed body does not hold two parts.");
    return parts;
  }

  public String getHeaders() {
    return headers;
  }

  public String getOutputHeaders() {
    return getHeaders();
  }

  /** The content encryption algorithm's OID. */
  public String getCipherAlgorithm() {
    return cipherAlgorithm;
  }

  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /** OAEP or PKCS1v1.5: how the content key was encrypted. */
  public String getPaddingScheme() {
    return paddingScheme;
  }

  public boolean isDecryptionFailed() {
    return failed;
  }

  public boolean isFailed() {
    return isDecryptionFailed();
  }

  public SecurityKey getSignerCert() {
    // The first signer added, which comes from the outermost signature read.
    return signers.isEmpty() ? null : signers.get(0);
  }

  /** The signers found (verified unless only decoding). */
  public Vector<SecurityKey> getVerifiedCerts() {
    // The live list, not a copy, so a caller's changes reach the engine.
    return signers;
  }

  public Vector getResults() {
    return getVerifiedCerts();
  }

  /** The certificates the engine worked with: its digital id, then the signers. */
  public Vector getCertificates() {
    // A fresh vector on each call, so changing it leaves the engine's signer list alone.
    Vector all = new Vector(signers);
    if (key != null) all.add(0, key);
    return all;
  }

  public String getSmimeCapabilities() {
    return capabilities;
  }

  public String getSignatureTimestamp() {
    return timestamp;
  }

  public String getContent() {
    return StringUtil.bytesToString(content);
  }
}
