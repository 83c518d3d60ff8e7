/*
 * Checks ASN.1, certificate, key and cryptography helpers against output from the openssl command
 * line and the JDK's keytool, run as child processes in a class-wide temporary folder. makeKeys
 * runs once first and makes a self-signed RSA certificate, its unencrypted key and a PKCS#12
 * bundle of both; the tests share their paths through static fields. asn1 turns an openssl
 * -genconf description into DER, so each codec is compared byte for byte with openssl's encoding,
 * decoding and then re-encoding.
 */
package GarviTia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OIDs, certificate structures and keys against what openssl and keytool make and print. */
class CertificatesAndKeysTest {
  @TempDir static Path dir;
  static String cert, key, p12;

  /**
   * Runs the command in dir, passes its error output through, and returns everything it wrote to
   * standard output. Output is read fully before waitFor, so a chatty command cannot stall on a
   * full pipe, and a non-zero exit fails with the command line as the message.
   */
  private static byte[] run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor(), String.join(" ", cmd));
    return out;
  }

  /** The DER that openssl asn1parse makes from a -genconf text. */
  private static byte[] asn1(String conf) throws Exception {
    // Always the same file names, so each call overwrites the last.
    Files.writeString(dir.resolve("a.cnf"), conf);
    run("openssl", "asn1parse", "-genconf", "a.cnf", "-noout", "-out", "a.der");
    return Files.readAllBytes(dir.resolve("a.der"));
  }

  @BeforeAll
  static void makeKeys() throws Exception {
    cert = dir.resolve("cert.pem").toString();
    key = dir.resolve("key.pem").toString();
    p12 = dir.resolve("k.p12").toString();
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert, "-subj", "/CN=item28", "-days", "2");
    run("openssl", "pkcs12", "-export", "-in", cert, "-inkey", key, "-out", p12, "-passout", "pass:secret1");
  }

  @Test
  void oidsEncodeAndDecodeAsOpensslAsn1parse() throws Exception {
    // Pairs each name the code knows with openssl's name for the same OID; the last is given in
    // dotted form.
    String[][] names = {{"SHA256", "sha256"}, {"3DES", "DES-EDE3-CBC"}, {"AESGCM256", "id-aes256-GCM"}, {"1.2.840.113549.1.7.2", "pkcs7-signedData"}};
    for (String[] n : names) {
      byte[] der = asn1("asn1=OID:" + n[1] + "\n");
      ObjectIdentifierValue oid = new ObjectIdentifierValue();
      oid.decode(der, 0);
      assertEquals(OidMapper.toOid(n[0]), oid.oidString);
      // Decoding openssl's bytes and encoding again must give the same bytes.
      assertArrayEquals(der, oid.getEncoded(), n[1]);
    }
    // An OID with an empty body is rejected with a fixed error code.
    assertEquals(446, assertThrows(DecodeException.class, () -> new ObjectIdentifierValue().decode(new byte[] {6, 0}, 0)).getCode());
  }

  @Test
  void certificateChoiceTakesBothBranchesAndResumes() throws Exception {
    byte[] der = run("openssl", "x509", "-in", cert, "-outform", "DER");
    ExtendedCertificateChoice choice = new ExtendedCertificateChoice();
    // Empty input uses nothing. The first 100 bytes are all taken while decoded stays false, and
    // the rest completes the certificate, so decode accepts input in pieces and returns the bytes
    // taken from each piece.
    assertEquals(0, choice.decode(new byte[0], 0));
    assertEquals(100, choice.decode(Arrays.copyOf(der, 100), 0));
    assertFalse(choice.decoded);
    assertEquals(der.length - 100, choice.decode(Arrays.copyOfRange(der, 100, der.length), 0));
    assertTrue(choice.decoded);
    assertArrayEquals(der, choice.getEncoded());

    // The [0]-tagged alternative of the choice, built with an inner SEQUENCE holding one INTEGER.
    byte[] extended = asn1("asn1=IMPLICIT:0,SEQUENCE:ext\n[ext]\ninfo=SEQUENCE:info\nalg=SEQUENCE:alg\nsig=BITSTRING:x\n"
        + "[info]\nversion=INTEGER:0\ncert=SEQUENCE:cert\nattrs=SET:attrs\n[cert]\nserial=INTEGER:5\n[alg]\noid=OID:sha256\n[attrs]\na=INTEGER:1\n");
    choice = new ExtendedCertificateChoice();
    assertEquals(extended.length, choice.decode(extended, 0));
    assertNull(choice.sequenceValue);
    // The cert section is SEQUENCE { INTEGER 5 }: tag 30, length 3, then 02 01 05.
    assertArrayEquals(new byte[] {0x30, 3, 2, 1, 5}, choice.taggedValue.info.certificate.getEncoded());
    assertArrayEquals(extended, choice.getEncoded());
    // Tag 4 matches neither alternative, and encoding a choice that was never decoded also fails.
    assertEquals(222, assertThrows(DecodeException.class, () -> new ExtendedCertificateChoice().decode(new byte[] {4, 0}, 0)).getCode());
    assertEquals(226, assertThrows(DecodeException.class, () -> new ExtendedCertificateChoice().getEncoded()).getCode());
  }

  @Test
  void sequencesRoundTripThroughBothCodecs() throws Exception {
    // INTEGER 300 needs two content bytes, followed by an OCTET STRING after it in the same
    // SEQUENCE.
    byte[] der = asn1("asn1=SEQUENCE:s\n[s]\na=INTEGER:300\nb=OCTETSTRING:trailer\n");
    ChainedCodec chained = new ChainedCodec();
    assertEquals(der.length, chained.parse(der, 0));
    assertTrue(chained.valid && chained.trailingCodec.valid);
    // The trailer is an OCTET STRING, universal tag 4.
    assertEquals(4, chained.trailingCodec.tag);
    ByteSink sink = new ByteSink();
    chained.encode(sink);
    assertArrayEquals(der, sink.toByteArray());
    TwoStageCodec twoStage = new TwoStageCodec();
    twoStage.decode(der, 0);
    assertTrue(twoStage.secondStage.complete);
    assertArrayEquals(der, twoStage.getEncoded());
  }

  @Test
  void signerThumbprintFromOpensslCmsMatchesItsFingerprint() throws Exception {
    Files.writeString(dir.resolve("data.txt"), "signed text");
    // openssl cms writes a DER ContentInfo whose content is signedData carrying the signer's
    // certificate.
    run("openssl", "cms", "-sign", "-in", "data.txt", "-signer", cert, "-inkey", key, "-outform", "DER", "-out", "sig.der");
    ParserHolder parser = new ParserHolder();
    parser.parse(Files.readAllBytes(dir.resolve("sig.der")));
    SignerInfoHolder signer = ((SignedDataHolder) parser.contentInfo.content).signerInfos.get(0);
    String fingerprint = new String(run("openssl", "x509", "-in", cert, "-noout", "-fingerprint", "-sha1"), UTF_8);
    // openssl prints a label, an = sign and colon-separated hex. The part after = is kept with the
    // colons removed, and getThumbprint must match it.
    fingerprint = fingerprint.substring(fingerprint.indexOf('=') + 1).trim().replace(":", "");
    assertEquals(fingerprint, new SecurityKey(signer.certificate.getEncoded()).getThumbprint());
    // The PEM certificate read straight from disk gives the same thumbprint.
    assertEquals(fingerprint, new SecurityKey(Files.readAllBytes(Path.of(cert))).getThumbprint());
  }

  @Test
  void cryptoUtilsOpensWithStoredKeysAndSealsForOpenssl() throws Exception {
    byte[] secret = "wrapped key".getBytes(UTF_8);
    Files.write(dir.resolve("secret.bin"), secret);
    // Encrypted with the certificate's public key, so only the matching private key in each store
    // can open it.
    run("openssl", "pkeyutl", "-encrypt", "-certin", "-inkey", cert, "-in", "secret.bin", "-out", "enc.bin");
    String encrypted = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("enc.bin")));
    // Copies the PKCS#12 bundle into a JKS store with the same password.
    run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importkeystore", "-srckeystore", p12, "-srcstoretype", "PKCS12", "-srcstorepass", "secret1",
        "-destkeystore", "k.jks", "-deststoretype", "JKS", "-deststorepass", "secret1", "-noprompt");
    Files.writeString(dir.resolve("both.pem"), Files.readString(Path.of(cert)) + Files.readString(Path.of(key)));

    // The same ciphertext is opened from PKCS#12, JKS and a combined PEM file. The last argument
    // is the subject to match, given as a full CN, as * and as the bare name.
    assertArrayEquals(secret, CryptoUtils.signData(encrypted, 0, p12, "secret1", "CN=item28"));
    assertArrayEquals(secret, CryptoUtils.signData(encrypted, 1, dir.resolve("k.jks").toString(), "secret1", "*"));
    assertArrayEquals(secret, CryptoUtils.signData(encrypted, 2, dir.resolve("both.pem").toString(), "", "item28"));
    // A subject that matches nothing throws AmqpException.
    assertThrows(AmqpException.class, () -> CryptoUtils.signData(encrypted, 0, p12, "secret1", "CN=other"));

    // Once base64-decoded, sealData's output is a file that openssl enc decrypts with AES-256-CBC
    // and PBKDF2 over SHA-512 at 10000 iterations.
    Files.write(dir.resolve("sealed.bin"), Base64.getDecoder().decode(CryptoUtils.sealData(secret, "pw")));
    assertArrayEquals(secret, run("openssl", "enc", "-d", "-aes-256-cbc", "-pbkdf2", "-iter", "10000", "-md", "sha512",
        "-pass", "pass:pw", "-in", "sealed.bin"));
    Files.write(dir.resolve("sealed.bin"), Base64.getDecoder().decode(CryptoUtils.sealData(secret, ""))); // PBKDF2 of an empty password
    assertArrayEquals(secret, run("openssl", "enc", "-d", "-aes-256-cbc", "-pbkdf2", "-iter", "10000", "-md", "sha512",
        "-pass", "pass:", "-in", "sealed.bin"));
    // encryptString output goes straight back in through decryptBytes with the same password.
    assertArrayEquals(secret, CryptoUtils.decryptBytes("pw", CryptoUtils.encryptString("pw", secret)));
    byte[] aesKey = CryptoUtils.randomBytes(16), iv = CryptoUtils.randomBytes(16);
    // encryptWithIv returns base64, which is decoded before decryptWithIv; that method returns
    // text rather than bytes.
    String withIv = CryptoUtils.encryptWithIv(secret, iv, aesKey);
    assertEquals("wrapped key", CryptoUtils.decryptWithIv(Base64.getDecoder().decode(withIv), iv, aesKey));
  }

  @Test
  void messageDigestHelperStreamsAsOneShot() throws Exception {
    byte[] data = "streamed in pieces, hashed at once".repeat(40).getBytes(UTF_8);
    MessageDigestHelper helper = new MessageDigestHelper("SHA-256");
    // Fed in two uneven pieces, 7 bytes and then the rest, the digest must equal the one-shot
    // digest; the algorithm name is accepted in either case.
    helper.update(Arrays.copyOf(data, 7));
    helper.update(data, 7, data.length - 7);
    assertArrayEquals(MessageDigestHelper.digest("sha-256", data), helper.finish());
    // fipsMode is static, so finally resets it even if the assertion fails, keeping it from other
    // tests; while it is set, MD5 is refused.
    AmqpConstants.fipsMode = true;
    try {
      assertThrows(DecryptionException.class, () -> MessageDigestHelper.digest("md5", data));
    } finally {
      AmqpConstants.fipsMode = false;
    }
  }
}
