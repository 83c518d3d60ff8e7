/*
 * For each signer, verify finds the signer's certificate, enforces PSS when it is required, and
 * checks the signature and, optionally, the chain. It then records the certificate, digest OID,
 * scheme, signing time and S/MIME capabilities in a single VerifyResult. With several signers the
 * result keeps the last signer's details, while getVerifiedCerts collects every signer's
 * certificate. Library exceptions are wrapped in AmqpException.
 */
package GarviTia;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.smime.SMIMEAttributes;
import org.bouncycastle.asn1.smime.SMIMECapabilities;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Verifies CMS signed data (RFC 5652), its content inside or given apart. Each signer's
 * certificate is taken from the message or from the certificates given; with verifyCertChain it
 * must also chain to one of the given certificates (PKIX, without revocation checks). With
 * decodeOnly the signers are only read. The context, options and name are not used. bcpkix does
 * the CMS work.
 */
public class DetachedVerifier {
  /**
   * A raw Vector of SecurityKey items, used both as the fallback certificate source and as the
   * trust anchors.
   */
  private final Vector certificates;
  /**
   * Grows with every verify call and is not cleared by this class, so it accumulates across calls.
   */
  private final Vector<SecurityKey> verified = new Vector<>();
  private boolean requirePss, verifyCertChain;
  /**
   * Package-visible and without a setter; when true, the signature and chain checks are skipped,
   * but each signer's certificate must still be found.
   */
  boolean decodeOnly;

  public DetachedVerifier(Object context, Object options, Vector certificates, String name) {
    this.certificates = certificates;
  }

  public void setRequirePSS(boolean value) {
    requirePss = value;
  }

  public void setVerifyCertChain(boolean value) {
    verifyCertChain = value;
  }

  public Collection<SecurityKey> getVerifiedCerts() {
    return verified;
  }

  /**
   * Verifies the signature over data, or over the content inside it when data is null; the
   * result's content is that content, with processTransferEncoding its MIME body decoded.
   */
  public VerifyResult verify(byte[] p7, byte[] data, boolean processTransferEncoding) {
    try {
      // Without data, the signature must carry its content (attached); with data, the CMS is
      // detached and data is the signed content.
      CMSSignedData signed = data == null ? new CMSSignedData(p7) : new CMSSignedData(new CMSProcessableByteArray(data), p7);
      VerifyResult result = new VerifyResult();
      for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
        X509Certificate cert = certificate(signer, signed);
        // PSS is recognized from the signer's encryption algorithm OID, not from the digest.
        boolean pss = signer.getEncryptionAlgOID().equals(PKCSObjectIdentifiers.id_RSASSA_PSS.getId());
        // This check runs even in decodeOnly mode, so a non-PSS signer fails before any of its
        // details are recorded.
        if (requirePss && !pss) throw new AmqpException(10196, "The signature is not made with PSS.");
        if (!decodeOnly) {
          if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(DigestEngine.BC).build(cert)))
            throw new AmqpException(10196, "The signature does not verify.");
          // The chain is checked after the signature, so an invalid signature reports that error
          // first.
          if (verifyCertChain) validate(cert);
        }
        result.signerCert = new SecurityKey(cert.getEncoded());
        verified.add(result.signerCert);
        result.digestAlgorithm = signer.getDigestAlgOID();
        result.signatureScheme = pss ? "PSS" : "PKCS1v1.5";
        AttributeTable attributes = signer.getSignedAttributes();
        ASN1Encodable time = value(attributes, CMSAttributes.signingTime);
        // Instant.toString gives ISO-8601 text in UTC.
        if (time != null) result.signingTime = Time.getInstance(time).getDate().toInstant().toString();
        ASN1Encodable capabilities = value(attributes, SMIMEAttributes.smimeCapabilities);
        if (capabilities != null) {
          StringBuilder text = new StringBuilder();
          // getCapabilities(null) returns every capability; their OIDs are joined with commas and
          // no spaces, so two capabilities give "oid1,oid2".
          for (Object c : SMIMECapabilities.getInstance(capabilities).getCapabilities(null))
            text.append(text.length() > 0 ? "," : "").append(((SMIMECapability) c).getCapabilityID().getId());
          result.smimeCapabilities = text.toString();
        }
      }
      // Detached data is returned as given; attached content is read from the message, and a
      // signature without content gives an empty array.
      byte[] content = data != null ? data
          : signed.getSignedContent() == null ? new byte[0] : (byte[]) signed.getSignedContent().getContent();
      result.content = processTransferEncoding ? SmimeEngine.decodeEntity(content) : content;
      return result;
    } catch (CMSException | GeneralSecurityException | OperatorCreationException | IOException ex) {
      throw new AmqpException(ex);
    }
  }

  private static ASN1Encodable value(AttributeTable attributes, ASN1ObjectIdentifier oid) {
    Attribute attribute = attributes == null ? null : attributes.get(oid);
    // Only the first value of a multi-valued attribute is used; a missing table or attribute gives
    // null.
    return attribute == null ? null : attribute.getAttrValues().getObjectAt(0);
  }

  private X509Certificate certificate(SignerInformation signer, CMSSignedData signed) throws GeneralSecurityException, IOException {
    // The loop returns on its first match, so a certificate in the message wins over the given
    // ones.
    for (Object holder : signed.getCertificates().getMatches(signer.getSID()))
      return new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) holder);
    for (Object key : certificates) {
      X509Certificate cert = ((SecurityKey) key).certificate;
      if (signer.getSID().match(new JcaX509CertificateHolder(cert))) return cert;
    }
    // Reached only when neither the message nor the given certificates match the signer ID.
    throw new AmqpException(10201, "The signer's certificate was not found.");
  }

  private void validate(X509Certificate cert) throws GeneralSecurityException {
    Set<TrustAnchor> anchors = new HashSet<>();
    // Every given certificate becomes a trust anchor.
    for (Object key : certificates) anchors.add(new TrustAnchor(((SecurityKey) key).certificate, null));
    PKIXParameters parameters = new PKIXParameters(anchors);
    parameters.setRevocationEnabled(false);
    // The path holds only the signer certificate, so it validates only when a given certificate
    // issued it directly, and no intermediates are searched. A failure throws a
    // GeneralSecurityException, which verify wraps in AmqpException.
    CertPathValidator.getInstance("PKIX").validate(CertificateFactory.getInstance("X.509").generateCertPath(List.of(cert)), parameters);
  }
}
