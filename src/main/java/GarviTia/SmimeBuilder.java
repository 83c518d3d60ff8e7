/*
 * Builds a signed, enveloped or compressed message from raw input through bcpkix; setters
 * configure it before build or encode. build reads the input, puts the content header in front and
 * calls run, which applies compress, sign and envelop in that order, each wrapping the previous
 * step's output. Each step overwrites headers and body, so after build they describe only the
 * outermost structure. With format 0, the bytes passed to the next step include the headers, which
 * makes each inner layer a MIME entity. encode skips all headers and gives the DER of the last
 * structure.
 */
package GarviTia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cms.CMSAuthEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSCompressedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.ZlibCompressor;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.OutputAEADEncryptor;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaAlgorithmParametersConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Writes S/MIME (RFC 8551) or bare CMS (RFC 5652). The content (its MIME headers, a blank line,
 * its data) is compressed when asked, signed when asked (opaque, or detached as a
 * multipart/signed), then enveloped for the recipients when asked. Format 0 gives MIME entities
 * (getHeaders then the body); 1 and 2 give the last CMS structure alone, Base64 or DER as the
 * base64 argument of build says. Signatures are RSA (PKCS#1 v1.5, or PSS); content keys are
 * encrypted with RSA PKCS#1 v1.5 or OAEP. bcpkix does the CMS work.
 */
public class SmimeBuilder {
  /**
   * Both are raw Vectors of SecurityKey objects, and every use casts the elements.
   */
  private Vector recipients = new Vector(), certificates = new Vector();
  private SecurityKey signer;
  /**
   * oaepHash defaults to sha256, so OAEP uses SHA-256 unless another hash is set.
   */
  private String cipherAlgorithm = "", digestAlgorithm = "", oaepHash = "sha256", mgf1Hash = "", oaepParams = "";
  private String capabilities = "", contentTypeOid = "1.2.840.113549.1.7.1", headers = "";
  /**
   * includeCertificates and base64 start true. build can switch detached on through its argument
   * but never switches it off.
   */
  private boolean oaep, pss, skipBase64, contentEncoded, signingTime, includeCertificates = true, detached, compress, base64 = true;
  private int recipientInfoType, signerInfoType, format;
  /**
   * After a build, body and headers hold the outermost layer, body encoded as base64 says.
   */
  private byte[] body = new byte[0];

  /** The argument (options or lock) is not used. */
  public SmimeBuilder(Object options) {
  }

  /** An algorithm name (3DES, AESCBC256 ...) or OID; OidMapper names it. */
  public void setCipherAlgorithm(String value) {
    cipherAlgorithm = value;
  }

  public void setDigestAlgorithm(String value) {
    digestAlgorithm = value;
  }

  public void setRecipientCerts(Vector<SecurityKey> keys) {
    recipients = keys;
  }

  public void setCertificateData(Vector keys) {
    // Replaces the recipient list, the same as setRecipientCerts.
    recipients = keys;
  }

  /** The certificates sent with a signature; the first with a private key signs unless a signing id is set. */
  public void setCertificates(Vector keys) {
    certificates = keys;
  }

  public void setSigningId(SecurityKey id) {
    signer = id;
  }

  public void setSigningCertificate(SecurityKey id) {
    setSigningId(id);
  }

  public void setUseOAEP(boolean value) {
    oaep = value;
  }

  public void setOaep(boolean value) {
    setUseOAEP(value);
  }

  public void setUsePSS(boolean value) {
    pss = value;
  }

  public void setPss(boolean value) {
    setUsePSS(value);
  }

  public void setOaepRsaHashAlgorithm(String value) {
    oaepHash = value;
  }

  /** The MGF1 hash of OAEP; empty: the OAEP hash. */
  public void setMgf1HashAlgorithm(String value) {
    mgf1Hash = value;
  }

  public void setOaepMgf1HashAlgorithm(String value) {
    setMgf1HashAlgorithm(value);
  }

  /** The OAEP label, as text. */
  public void setOaepParams(String value) {
    oaepParams = value;
  }

  /** 0 names a recipient by issuer and serial number, 1 by subject key identifier. */
  public void setRecipientInfoType(int value) {
    recipientInfoType = value;
  }

  /** 0 names the signer by issuer and serial number, 1 by subject key identifier. */
  public void setSignerInfoType(int value) {
    signerInfoType = value;
  }

  public void setSkipBase64Encoding(boolean value) {
    skipBase64 = value;
  }

  /** The data is Base64-encoded when its content headers say base64. */
  public void setHeadersEncoded(boolean value) {
    contentEncoded = value;
  }

  public void setContentEncoded(boolean value) {
    setHeadersEncoded(value);
  }

  /** Signs the signing time with the content. */
  public void setGenerateTimestamp(boolean value) {
    signingTime = value;
  }

  public void setIncludeSigningTime(boolean value) {
    // This only ever turns the signing time on; setGenerateTimestamp can also turn it off.
    signingTime |= value;
  }

  public void setIncludeCertificates(boolean value) {
    includeCertificates = value;
  }

  /** Algorithm names or OIDs, joined by commas, signed as the S/MIME capabilities. */
  public void setSmimeCapabilities(String value) {
    capabilities = value;
  }

  public void setDetached(boolean value) {
    detached = value;
  }

  /** The OID of the signed content's type; id-data by default. */
  public void setContentTypeOid(String value) {
    contentTypeOid = value;
  }

  /** 0 SMIME, 1 PEM, 2 DER. */
  public void setFormat(int value) {
    format = value;
  }

  public void setCompress(boolean value) {
    compress = value;
  }

  // Accepted for the callers: signatures always wrap the digest in a DigestInfo, the key store and
  // chain checks belong to the reading side, build's base64 argument says the encoding, headers
  // are written as given and no events are sent.
  public void setWrapDigestInfo(boolean value) {
  }

  public void setKeyStore(SecurityKey store) {
  }

  public void setValidateChain(boolean value) {
  }

  public void setDerEncoding(boolean value) {
  }

  public void setInlineContent(boolean value) {
  }

  public void setEncodeHeaders(boolean value) {
  }

  public void setListener(Object listener) {
  }

  /**
   * The body of the message built from the input; getHeaders then holds its headers, ending with
   * the blank line. The mode is not used.
   */
  public InputStream build(InputStream in, boolean encrypt, boolean detached, boolean sign, String contentHeader, boolean base64, int mode) {
    try {
      byte[] data = in.readAllBytes();
      // With contentEncoded on and the header mentioning base64 in any case, the data is
      // Base64-encoded so that it matches its transfer encoding.
      if (contentEncoded && contentHeader.toLowerCase().contains("base64")) data = Base64.getMimeEncoder().encode(data);
      // The argument is OR-ed in, so a detached setting survives calls that pass false.
      this.detached |= detached;
      // skipBase64 overrides the argument: either one false gives binary DER bodies.
      this.base64 = base64 && !skipBase64;
      // contentHeader must end in its own CRLF for the blank line a MIME entity needs:
      // "Content-Type: text/plain\r\n" becomes "Content-Type: text/plain\r\n\r\n" before the data.
      byte[] entity = run(contentHeader.isEmpty() ? data : concat(StringUtil.toBytes(contentHeader + "\r\n"), data), encrypt, sign);
      // With no step to run, wrap never set headers or body, so this clears the headers left by an
      // earlier build and makes the entity itself the body.
      if (!encrypt && !sign && !compress) {
        headers = "";
        body = entity;
      }
      // Only body is returned, the last layer without its headers; getHeaders gives those.
      return new ByteArrayInputStream(body);
    } catch (IOException ex) {
      // An I/O failure while reading the input is rethrown as an AmqpException.
      throw new AmqpException(ex);
    }
  }

  /** The DER of the data signed when a signer is set, then enveloped when recipients are. */
  public byte[] encode(byte[] data) {
    // These values stay after encode returns, so a later build also gives format 2 unless
    // setFormat is called again; build sets base64 anew.
    format = 2;
    base64 = false;
    return run(data, !recipients.isEmpty(), signer != null);
  }

  public String getHeaders() {
    return headers;
  }

  private byte[] run(byte[] entity, boolean encrypt, boolean sign) {
    try {
      // Compression comes first, so the signature and the encryption cover the compressed form.
      if (compress)
        entity = wrap("compressed-data", "smime.p7z", new CMSCompressedDataGenerator().generate(new CMSProcessableByteArray(entity), new ZlibCompressor()).getEncoded());
      if (sign) entity = sign(entity);
      // Signing before enveloping puts the signature inside the encrypted content, so a recipient
      // decrypts first and then verifies.
      if (encrypt) entity = envelop(entity);
      return entity;
    } catch (IOException | GeneralSecurityException | CMSException | OperatorCreationException ex) {
      throw new AmqpException(ex);
    }
  }

  /** Sets the headers and body of a CMS structure; gives the entity (format 0) or the DER for the next step. */
  private byte[] wrap(String smimeType, String name, byte[] der) {
    // A null smimeType marks the detached signature part of a multipart/signed message.
    String type = smimeType == null ? "application/pkcs7-signature" : "application/pkcs7-mime; smime-type=" + smimeType;
    // The headers end with a blank line, and their transfer encoding follows base64.
    headers = "Content-Type: " + type + "; name=\"" + name + "\"\r\nContent-Transfer-Encoding: " + (base64 ? "base64" : "binary")
        + "\r\nContent-Disposition: attachment; filename=\"" + name + "\"\r\n\r\n";
    body = base64 ? Base64.getMimeEncoder().encode(der) : der;
    // Format 0 hands the next step a full MIME entity; formats 1 and 2 pass the bare DER, so the
    // next step wraps the CMS structure directly.
    return format == 0 ? concat(StringUtil.toBytes(headers), body) : der;
  }

  private byte[] sign(byte[] entity) throws IOException, GeneralSecurityException, CMSException, OperatorCreationException {
    SecurityKey id = signer;
    for (Object key : certificates) {
      // An explicit signer always wins; otherwise the first certificate that reports isValid
      // signs. With neither, an AmqpException stops the build.
      if (id == null && ((SecurityKey) key).isValid()) id = (SecurityKey) key;
    }
    if (id == null || !id.isValid()) throw new AmqpException(10222, "No digital id was specified.");
    String digest = digestName();
    // The signature algorithm is the digest name plus WITHRSA, or WITHRSAANDMGF1 for PSS: SHA256
    // with pss gives SHA256WITHRSAANDMGF1.
    ContentSigner contentSigner = new JcaContentSignerBuilder(digest + (pss ? "WITHRSAANDMGF1" : "WITHRSA")).setProvider(DigestEngine.BC).build(id.privateKey);
    SMIMECapabilityVector capabilityList = new SMIMECapabilityVector();
    for (String c : capabilities.split(",")) {
      // Blank items are skipped and the rest are trimmed and upper-cased before mapping, so " x,
      // y" adds the OIDs that OidMapper gives for X and Y, in that order.
      if (!c.isBlank()) capabilityList.addCapability(new ASN1ObjectIdentifier(OidMapper.toOid(c.trim().toUpperCase())));
    }
    // With no capabilities an empty table is passed, so no SMIMECapabilities attribute is signed.
    AttributeTable extra = capabilities.isBlank() ? new AttributeTable(new Hashtable()) : new AttributeTable(new SMIMECapabilitiesAttribute(capabilityList));
    DefaultSignedAttributeTableGenerator attributes = new DefaultSignedAttributeTableGenerator(extra);
    JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(DigestEngine.BC).build())
        .setSignedAttributeGenerator(p -> signingTime ? attributes.getAttributes(p) : attributes.getAttributes(p).remove(CMSAttributes.signingTime));
    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
    // signerInfoType 1 names the signer by the subject key identifier from keyId; any other value
    // names it by the certificate's issuer and serial.
    generator.addSignerInfoGenerator(signerInfoType == 1 ? builder.build(contentSigner, keyId(id)) : builder.build(contentSigner, id.certificate));
    if (includeCertificates) {
      // The signer's certificate comes first, then the other certificates without repeats.
      List<X509Certificate> list = new ArrayList<>(List.of(id.certificate));
      for (Object key : certificates) {
        if (!list.contains(((SecurityKey) key).certificate)) list.add(((SecurityKey) key).certificate);
      }
      generator.addCertificates(new JcaCertStore(list));
    }
    // The second argument is true for opaque signing, which keeps the content inside the
    // SignedData; a detached signature leaves it out.
    byte[] der = generator.generate(new CMSProcessableByteArray(new ASN1ObjectIdentifier(contentTypeOid), entity), !detached).getEncoded();
    // An opaque signature is the message itself, typed signed-data.
    if (!detached) return wrap("signed-data", "smime.p7m", der);
    // A detached signature in format 1 or 2 yields only the signature structure, named smime.p7s.
    if (format != 0) return wrap(null, "smime.p7s", der);
    // A random boundary makes a clash with the signed content unlikely.
    String boundary = "----=_Part_" + UUID.randomUUID();
    // The signature part is always Base64 as its header declares, whatever base64 says.
    String signature = "--" + boundary + "\r\nContent-Type: application/pkcs7-signature; name=\"smime.p7s\"\r\nContent-Transfer-Encoding: base64\r\n"
        + "Content-Disposition: attachment; filename=\"smime.p7s\"\r\n\r\n" + Base64.getMimeEncoder().encodeToString(der) + "\r\n--" + boundary + "--\r\n";
    // micalg is the digest in lower case with a hyphen after sha: SHA256 gives sha-256, and MD5
    // gives md5.
    headers = "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg="
        + digest.toLowerCase().replaceFirst("^sha", "sha-") + "; boundary=\"" + boundary + "\"\r\n\r\n";
    // The entity goes between the boundaries unchanged because the signature covers exactly those
    // bytes.
    body = concat(StringUtil.toBytes("This is an S/MIME signed message\r\n\r\n--" + boundary + "\r\n"), entity, StringUtil.toBytes("\r\n" + signature));
    // headers and body are set here directly instead of through wrap, then joined to form the
    // result.
    return concat(StringUtil.toBytes(headers), body);
  }

  /** EnvelopedData, or AuthEnvelopedData (RFC 5083) for an AEAD cipher such as AES-GCM, through wrap. */
  private byte[] envelop(byte[] entity) throws IOException, GeneralSecurityException, CMSException {
    // The cipher name is upper-cased and mapped to an OID, and the content encryptor is built from
    // that OID.
    ASN1ObjectIdentifier cipher = new ASN1ObjectIdentifier(OidMapper.toOid(cipherAlgorithm.toUpperCase()));
    OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(cipher).setProvider(DigestEngine.BC).build();
    // An AEAD encryptor such as AES-GCM selects AuthEnvelopedData; any other cipher selects
    // EnvelopedData.
    boolean aead = encryptor instanceof OutputAEADEncryptor;
    CMSEnvelopedGenerator generator = aead ? new CMSAuthEnvelopedDataGenerator() : new CMSEnvelopedDataGenerator();
    for (Object key : recipients) {
      X509Certificate cert = ((SecurityKey) key).certificate;
      JceKeyTransRecipientInfoGenerator info;
      if (oaep) {
        // jcaHash gives the names that OAEPParameterSpec and MGF1ParameterSpec take, such as
        // SHA-256.
        String hash = jcaHash(oaepHash);
        AlgorithmIdentifier wrap = new JcaAlgorithmParametersConverter().getAlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, new OAEPParameterSpec(hash, "MGF1",
            new MGF1ParameterSpec(mgf1Hash.isEmpty() ? hash : jcaHash(mgf1Hash)), new PSource.PSpecified(oaepParams.getBytes(StandardCharsets.UTF_8))));
        // recipientInfoType 1 names the recipient by subject key identifier; any other value names
        // it by the certificate's issuer and serial.
        info = recipientInfoType == 1 ? new JceKeyTransRecipientInfoGenerator(keyId((SecurityKey) key), wrap, cert.getPublicKey())
            : new JceKeyTransRecipientInfoGenerator(cert, wrap);
      } else {
        info = recipientInfoType == 1 ? new JceKeyTransRecipientInfoGenerator(keyId((SecurityKey) key), cert.getPublicKey())
            : new JceKeyTransRecipientInfoGenerator(cert);
      }
      generator.addRecipientInfoGenerator(info.setProvider(DigestEngine.BC));
    }
    CMSProcessableByteArray content = new CMSProcessableByteArray(entity);
    // Each branch casts to its concrete generator because the two generate methods take different
    // encryptor types.
    byte[] der = aead ? ((CMSAuthEnvelopedDataGenerator) generator).generate(content, (OutputAEADEncryptor) encryptor).getEncoded()
        : ((CMSEnvelopedDataGenerator) generator).generate(content, encryptor).getEncoded();
    return wrap(aead ? "authEnveloped-data" : "enveloped-data", "smime.p7m", der);
  }

  private static byte[] keyId(SecurityKey key) throws GeneralSecurityException {
    // The identifier is computed from the public key, so it matches the certificate's own
    // extension only when that extension was derived the same way.
    return new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key.certificate.getPublicKey()).getKeyIdentifier();
  }

  /** The digest's name (SHA256 ...) from the name or OID it was set with. */
  private String digestName() {
    // The set value and each known name are both mapped to OIDs and compared, so a name and its
    // OID give the same result. A digest outside these six raises an AmqpException.
    String oid = OidMapper.toOid(digestAlgorithm.toUpperCase());
    for (String name : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5"}) {
      if (OidMapper.toOid(name).equals(oid)) return name;
    }
    throw new AmqpException(10220, "Unknown digest algorithm " + digestAlgorithm + ".");
  }

  /** sha256 gives SHA-256, as the JCE names it. */
  private static String jcaHash(String name) {
    // An optional hyphen is normalized, so sha256 and SHA-256 both give SHA-256; a name without a
    // leading sha, such as md5, is only upper-cased to MD5.
    return name.toUpperCase().replaceFirst("^SHA-?", "SHA-");
  }

  private static byte[] concat(byte[]... arrays) {
    ByteArrayBuilder all = new ByteArrayBuilder();
    // The arrays are appended in the order given.
    for (byte[] a : arrays) all.append(a);
    return all.toByteArray();
  }
}
