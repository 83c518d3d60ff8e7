package GarviTia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** S/MIME messages of SmimeProcessor and SmimeProcessor2, read and made by openssl in turn. */
class SmimeInteropTest {
  @TempDir static Path dir;
  static final String TEXT = "Hello S/MIME\r\n";
  static SecurityKey id;
  static byte[] certDer;

  static String run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), UTF_8);
    assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
    return out;
  }

  static String file(String name, byte[] data) throws Exception {
    return Files.write(dir.resolve(name), data).toString();
  }

  static byte[] read(String name) throws Exception {
    return Files.readAllBytes(dir.resolve(name));
  }

  @BeforeAll
  static void makeId() throws Exception {
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem", "-subj", "/CN=smime", "-days", "2");
    run("openssl", "x509", "-in", "cert.pem", "-outform", "DER", "-out", "cert.der");
    certDer = read("cert.der");
    file("id.pem", (Files.readString(dir.resolve("cert.pem")) + Files.readString(dir.resolve("key.pem"))).getBytes(UTF_8));
    file("msg.txt", ("Content-Type: text/plain\r\n\r\n" + TEXT).getBytes(UTF_8));
    id = new SecurityKey(2, dir.resolve("id.pem").toString(), "", "*");
  }

  static SmimeProcessor processor(byte[] input) {
    SmimeProcessor p = new SmimeProcessor(null, new Object());
    p.setInputData(input);
    return p;
  }

  @Test
  void signMessageEncryptsWithOaepForOpenssl() throws Exception {
    SmimeProcessor p = processor(TEXT.getBytes(UTF_8));
    p.addSigningCert(certDer);
    p.setUseOAEP(true);
    p.setIncludeHeaders(true);
    p.signMessage(); // encrypts, as its comment says
    file("enc.eml", p.getOutputData());
    assertTrue(run("openssl", "cms", "-cmsout", "-print", "-in", "enc.eml").contains("rsaesOaep"));
    String plain = run("openssl", "cms", "-decrypt", "-in", "enc.eml", "-recip", "cert.pem", "-inkey", "key.pem");
    assertTrue(plain.startsWith("Content-Type: text/plain"), plain);
    assertTrue(plain.endsWith("\r\n\r\n" + TEXT), plain);
  }

  @Test
  void encryptMessageSignsWithPssForOpenssl() throws Exception {
    SmimeProcessor p = processor(TEXT.getBytes(UTF_8));
    p.setSigningId(id);
    p.setUsePSS(true);
    p.setIncludeHeaders(true);
    p.encryptMessage(); // signs, as its comment says
    file("sig.eml", p.getOutputData());
    assertTrue(run("openssl", "cms", "-cmsout", "-print", "-in", "sig.eml").contains("rsassaPss"));
    String out = run("openssl", "cms", "-verify", "-CAfile", "cert.pem", "-in", "sig.eml");
    assertTrue(out.contains(TEXT.trim()) && out.contains("Verification successful"), out);
  }

  @Test
  void algorithmNamesBecomeOidsAndHeaderKeepsItsCase() {
    SmimeProcessor p = processor(TEXT.getBytes(UTF_8));
    p.setCipherAlgorithm("RC2CBC40");
    assertEquals(40, p.keyLength);
    p.setCipherAlgorithm("AESCBC256");
    assertEquals("2.16.840.1.101.3.4.1.42", p.getCipherAlgorithm());
    p.setDigestAlgorithm("SHA512");
    assertEquals("2.16.840.1.101.3.4.2.3", p.getDigestAlgorithm());
    p.setContentHeader("Content-Type: text/plain; name=\"Note.TXT\"\r\n");
    assertEquals("Content-Type: text/plain; name=\"Note.TXT\"\r\n", p.getContentHeader());
    SmimeProcessor2 p2 = new SmimeProcessor2(null, new Object());
    p2.setDigestAlgorithm("SHA256");
    assertEquals("2.16.840.1.101.3.4.2.1", p2.getDigestAlgorithm());
    // the white space between two encoded words is dropped, a folded line's too
    Vector<MimeHeader> headers = new Vector<>(List.of(new MimeHeader("Subject", "=?UTF-8?Q?Caf=C3=A9?=\r\n =?UTF-8?B?IGF1IGxhaXQ=?= today")));
    assertEquals("Caf\u00e9 au lait today", SmimeProcessor.getHeaderValue(headers, "subject"));
  }

  @Test
  void aesGcmMakesAuthEnvelopedDataBothWays() throws Exception {
    SmimeProcessor p = processor(TEXT.getBytes(UTF_8));
    p.addSigningCert(certDer);
    p.setCipherAlgorithm("AESGCM256");
    p.setIncludeHeaders(true);
    p.signMessage(); // encrypts
    file("gcm.eml", p.getOutputData());
    assertTrue(run("openssl", "cms", "-decrypt", "-in", "gcm.eml", "-recip", "cert.pem", "-inkey", "key.pem").endsWith(TEXT));
    run("openssl", "cms", "-encrypt", "-aes-256-gcm", "-in", "msg.txt", "-crlfeol", "-out", "ogcm.eml", "-recip", "cert.pem");
    for (byte[] message : new byte[][] {p.getOutputData(), read("ogcm.eml")}) {
      SmimeProcessor q = processor(message);
      q.setSigningId(id);
      q.decryptMessage();
      assertTrue(new String(q.getOutputData(), UTF_8).endsWith(TEXT));
      assertEquals("2.16.840.1.101.3.4.1.46", q.getCipherAlgorithm());
    }
  }

  @Test
  void opensslSignatureVerifiesAndTamperingFails() throws Exception {
    run("openssl", "smime", "-sign", "-signer", "cert.pem", "-inkey", "key.pem", "-in", "msg.txt", "-crlfeol", "-out", "signed.eml");
    byte[] signed = read("signed.eml");
    SmimeProcessor p = processor(signed);
    p.verifyMessage();
    assertEquals(TEXT, new String(p.getOutputData(), UTF_8));
    assertEquals(id.getThumbprint(), p.getSignerCert().getThumbprint());
    assertTrue(p.getOutputHeaderText().contains("text/plain"));
    SmimeProcessor tampered = processor(new String(signed, UTF_8).replace("Hello", "Jello").getBytes(UTF_8));
    assertEquals(10196, assertThrows(VerifyResultException.class, tampered::verifyMessage).getCode());
    SmimeProcessor pss = processor(signed);
    pss.getStringParameter(new ParamRequest("RequirePSS", null, "true"));
    assertThrows(VerifyResultException.class, pss::verifyMessage);
  }

  @Test
  void opensslEnvelopesDecryptWithOaepRequired() throws Exception {
    run("openssl", "smime", "-encrypt", "-aes256", "-in", "msg.txt", "-crlfeol", "-out", "pkcs1.eml", "cert.pem");
    run("openssl", "cms", "-encrypt", "-aes128", "-in", "msg.txt", "-crlfeol", "-out", "oaep.eml", "-recip", "cert.pem", "-keyopt", "rsa_padding_mode:oaep");
    SmimeProcessor p = processor(read("pkcs1.eml"));
    p.setSigningId(id);
    p.decryptMessage();
    assertEquals(TEXT, new String(p.getOutputData(), UTF_8));
    assertEquals(OidMapper.toOid("AESCBC256"), p.getCipherAlgorithm());
    assertEquals("PKCS1v1.5", p.getStringParameter(new ParamRequest("EncryptionPaddingScheme", null, null)));
    p.getStringParameter(new ParamRequest("RequireOAEP", null, "true"));
    assertThrows(AmqpException.class, p::decryptMessage);
    p.setInputData(read("oaep.eml"));
    p.decryptMessage();
    assertEquals(TEXT, new String(p.getOutputData(), UTF_8));
    assertEquals("OAEP", p.getStringParameter(new ParamRequest("EncryptionPaddingScheme", null, null)));
  }

  @Test
  void signedAndEncryptedUnwraps() throws Exception {
    SmimeProcessor p = processor(TEXT.getBytes(UTF_8));
    p.setSigningId(id);
    p.addSigningCert(certDer);
    p.setIncludeHeaders(true);
    p.signAndEncryptMessage();
    file("both.eml", p.getOutputData());
    run("openssl", "smime", "-decrypt", "-in", "both.eml", "-recip", "cert.pem", "-inkey", "key.pem", "-out", "inner.eml");
    assertTrue(run("openssl", "smime", "-verify", "-CAfile", "cert.pem", "-in", "inner.eml").contains(TEXT.trim()));
    SmimeProcessor q = processor(p.getOutputData());
    q.setSigningId(id);
    q.unwrapEnvelope();
    assertTrue(new String(q.getOutputData(), UTF_8).endsWith("\r\n\r\n" + TEXT));
    assertEquals(id.getThumbprint(), q.getSignerCert().getThumbprint());
  }

  @Test
  void unwrapEnvelopeReadsItsInputHeaders() throws Exception {
    run("openssl", "smime", "-sign", "-signer", "cert.pem", "-inkey", "key.pem", "-in", "msg.txt", "-crlfeol", "-out", "signed2.eml");
    SmimeProcessor p = processor(read("signed2.eml"));
    p.setSigningId(id);
    p.unwrapEnvelope();
    assertTrue(new String(p.getOutputData(), UTF_8).endsWith(TEXT));
    assertEquals(id.getThumbprint(), p.getSignerCert().getThumbprint());
  }

  @Test
  void processor2DetachedPemSignatureAndDerEnvelope() throws Exception {
    SmimeProcessor2 p = new SmimeProcessor2(null, new Object());
    p.addCertificate(2, dir.resolve("id.pem").toString(), "", "*");
    p.setFormat("PEM");
    p.setDetached(true);
    p.setInputData(TEXT.getBytes(UTF_8));
    p.sign();
    file("detached.pem", p.getOutputData());
    file("data.txt", TEXT.getBytes(UTF_8));
    run("openssl", "cms", "-verify", "-inform", "PEM", "-in", "detached.pem", "-content", "data.txt", "-binary", "-CAfile", "cert.pem");

    p.reset();
    p.addCertificateBytes(certDer);
    p.setFormat("DER");
    p.setCipherAlgorithm("AESCBC128");
    p.setInputData(TEXT.getBytes(UTF_8));
    p.encrypt();
    file("env.der", p.getOutputData());
    assertEquals(TEXT, run("openssl", "cms", "-decrypt", "-inform", "DER", "-in", "env.der", "-inkey", "key.pem", "-binary"));

    // back to the S/MIME format after DER: Base64 again
    p.reset();
    p.addCertificateBytes(certDer);
    p.setInputData(TEXT.getBytes(UTF_8));
    p.encrypt();
    file("env.eml", p.getOutputData());
    assertTrue(run("openssl", "cms", "-decrypt", "-in", "env.eml", "-inkey", "key.pem").endsWith(TEXT));
  }

  @Test
  void processor2VerifiesOpensslPssAndCompressesBeforeSigning() throws Exception {
    run("openssl", "cms", "-sign", "-nodetach", "-signer", "cert.pem", "-inkey", "key.pem", "-in", "msg.txt", "-binary", "-outform", "PEM", "-out", "pss.pem", "-keyopt", "rsa_padding_mode:pss");
    SmimeProcessor2 p = new SmimeProcessor2(null, new Object());
    p.handleParam(new ParamRequest("RequirePSS", null, "true"));
    p.setInputData(read("pss.pem"));
    p.verify();
    assertArrayEquals(read("msg.txt"), p.getOutputData());
    assertEquals(id.getThumbprint(), ((SecurityKey) p.getResults().get(0)).getThumbprint());
    List<String> events = new ArrayList<>();
    SmimeProcessor2 x = new SmimeProcessor2(new ProcessListener() {
      public void onStatus(int status, String text) {}
      public void onResult(String i, String name, String value, String type) { events.add(name + "=" + value); }
      public void onResultBytes(String i, String name, String value, byte[] data) { events.add(name + "=" + new String(data, UTF_8)); }
      public void log(int level, String message, String context) {}
    }, new Object());
    x.setInputData(read("pss.pem"));
    x.extract();
    assertEquals(List.of("DigestAlgorithm=SHA256", "Content=" + Files.readString(dir.resolve("msg.txt"))), events);

    p.reset();
    p.addCertificate(2, dir.resolve("id.pem").toString(), "", "*");
    p.handleParam(new ParamRequest("CompressBeforeSign", null, "true"));
    p.setPaddingMode(2);
    p.setInputData(TEXT.getBytes(UTF_8));
    p.sign();
    byte[] signed = p.getOutputData();
    file("z.eml", signed);
    run("openssl", "cms", "-verify", "-CAfile", "cert.pem", "-in", "z.eml", "-out", "z.p7z");
    assertTrue(run("openssl", "cms", "-cmsout", "-print", "-in", "z.p7z").contains("id-smime-ct-compressedData"));
    p.setInputData(signed);
    p.verify();
    assertTrue(new String(p.getOutputData(), UTF_8).endsWith("\r\n\r\n" + TEXT));
  }
}
