/*
 * Loads an X.509 certificate, and for store types its private key, through JCA and Bouncy Castle.
 * The byte constructor parses the certificate alone; the store constructor opens a PKCS#12 or JKS
 * file through KeyStore, or walks the PEM objects of a file. Both constructors fill the two
 * package-visible fields that the other methods read. Every failure is raised as an AmqpException,
 * including a store in which no certificate matches.
 */
package GarviTia;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HexFormat;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * An X.509 certificate, with its private key when it comes from a store. It is read from DER or
 * PEM bytes, or from a store file opened with a password, where the subject picks the entry: the
 * first whose alias is the subject or whose subject name contains it ("*" or empty: the first).
 * Store types: 0 a PKCS#12 file, 1 a Java key store (JKS) file, 2 a PEM file with the certificate
 * and its key (PKCS#8, encrypted with the password or not, or PKCS#1).
 */
public class SecurityKey {
  X509Certificate certificate;
  PrivateKey privateKey;
  /**
   * Stays -1 when the byte constructor is used, which is what isStoreTypeUnsupported tests.
   */
  private int storeType = -1;

  public SecurityKey(byte[] encoded) {
    try {
      certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(encoded));
    } catch (GeneralSecurityException ex) {
      throw new AmqpException(ex);
    }
  }

  public SecurityKey(int storeType, String store, String password, String subject) {
    // A null password becomes an empty char array, so an unprotected store can still be loaded.
    char[] pw = password == null ? new char[0] : password.toCharArray();
    this.storeType = storeType;
    try {
      if (storeType == 2) {
        readPem(store, pw, subject);
      } else if (storeType == 0 || storeType == 1) {
        KeyStore keyStore = KeyStore.getInstance(storeType == 0 ? "PKCS12" : "JKS");
        try (InputStream in = new FileInputStream(store)) {
          keyStore.load(in, pw);
        }
        // Aliases are visited in the order the store enumerates them, and the certificate == null
        // test makes the first match final; the key is read with the same password as the store.
        for (String alias : Collections.list(keyStore.aliases())) {
          X509Certificate c = (X509Certificate) keyStore.getCertificate(alias);
          if (c != null && certificate == null && (alias.equalsIgnoreCase(subject) || matches(c, subject))) {
            certificate = c;
            // An alias that holds only a certificate gives a null key, and isValid then reports
            // false.
            privateKey = (PrivateKey) keyStore.getKey(alias, pw);
          }
        }
      } else {
        throw new AmqpException(702, "The SecurityKey store type " + storeType + " is not supported.");
      }
    } catch (GeneralSecurityException | IOException ex) {
      // I/O and security failures, such as a wrong password or a missing file, are wrapped in
      // AmqpException, so callers see a single exception type.
      throw new AmqpException(ex);
    }
    // Reached for any store type once loading ends without a matching certificate, for example an
    // empty PKCS#12 file.
    if (certificate == null) throw new AmqpException("No certificate in " + store + " matches the subject " + subject + ".");
  }

  private void readPem(String file, char[] pw, String subject) throws IOException, GeneralSecurityException {
    JcaPEMKeyConverter keys = new JcaPEMKeyConverter().setProvider(DigestEngine.BC);
    try (PEMParser pem = new PEMParser(new FileReader(file))) {
      // Reads objects until readObject returns null; certificates and keys may appear in any
      // order.
      for (Object o = pem.readObject(); o != null; o = pem.readObject()) {
        if (o instanceof X509CertificateHolder) {
          X509Certificate c = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder) o);
          // The first certificate that matches the subject is kept and later ones are ignored.
          if (certificate == null && matches(c, subject)) certificate = c;
        } else if (o instanceof PEMKeyPair) {
          // Any key object overwrites privateKey, so the last key in the file is the one kept,
          // whichever certificate was chosen.
          privateKey = keys.getPrivateKey(((PEMKeyPair) o).getPrivateKeyInfo());
        } else if (o instanceof PrivateKeyInfo) {
          privateKey = keys.getPrivateKey((PrivateKeyInfo) o);
        } else if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
          try {
            // Decrypts an encrypted PKCS#8 key with the store password, and rethrows Bouncy Castle
            // failures as GeneralSecurityException so the constructor wraps them like the rest.
            privateKey = keys.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
                new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(DigestEngine.BC).build(pw)));
          } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException ex) {
            throw new GeneralSecurityException(ex);
          }
        }
      }
    }
  }

  private static boolean matches(X509Certificate c, String subject) {
    // The test is a case-insensitive substring search in the RFC 2253 subject name: the subject
    // "server" matches "CN=Server01,O=Example".
    return subject == null || subject.isEmpty() || subject.equals("*")
        || c.getSubjectX500Principal().getName().toUpperCase().contains(subject.toUpperCase());
  }

  /** The certificate's DER encoding. */
  public byte[] getEncoded() {
    try {
      // Throws a NullPointerException if certificate is null, which neither constructor leaves
      // when it returns normally.
      return certificate.getEncoded();
    } catch (GeneralSecurityException ex) {
      throw new AmqpException(ex);
    }
  }

  public byte[] getData() {
    return getEncoded();
  }

  /** A digital id: a certificate with its private key. */
  public boolean isValid() {
    // A certificate read from bytes has no key and so is never valid.
    return certificate != null && privateKey != null;
  }

  /** A certificate read from bytes comes from no store and holds no key to sign or decrypt with. */
  public boolean isStoreTypeUnsupported() {
    return storeType < 0;
  }

  /** The SHA-1 hash of the DER encoding in upper-case hex. */
  public String getThumbprint() {
    // A SHA-1 digest is 20 bytes, so the thumbprint is 40 upper-case hex characters.
    return HexFormat.of().withUpperCase().formatHex(MessageDigestHelper.sha1Digest(getEncoded()));
  }
}
