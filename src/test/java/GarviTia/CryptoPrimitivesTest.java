/*
 * Each crypto class is checked against an outside reference. Hashes, HMACs, PBKDF2, block ciphers
 * and Ed25519 encoding are compared with what openssl prints, and a ZipCrypto entry is produced by
 * the zip tool. The AEAD results are compared with fixed vectors. The run helper starts each tool,
 * feeds it stdin and returns its stdout, so a test fails if the tool is not installed or exits
 * with non-zero.
 */
package GarviTia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hashes, HMACs, PBKDF2, block ciphers, AEADs, ZipCrypto and Ed25519 keys against openssl, zip and the RFC vectors. */
class CryptoPrimitivesTest {
  private static final HexFormat HEX = HexFormat.of();

  /**
   * Closing stdin before reading lets tools that read to end of input finish; stderr goes to the
   * test's own stderr, so only stdout has to be drained before waitFor, and a non-zero exit fails
   * with the command as the message.
   */
  private static byte[] run(byte[] stdin, String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    try (OutputStream o = p.getOutputStream()) {
      o.write(stdin);
    }
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor(), String.join(" ", cmd));
    return out;
  }

  @Test
  void hashesAndHmacsMatchOpenssl() throws Exception {
    byte[] data = "The quick brown fox jumps over the lazy dog".getBytes(UTF_8);
    for (String alg : new String[] {"SHA1", "MD5", "SHA224", "SHA256", "SHA384", "SHA512", "RIPEMD160"}) {
      // openssl's digest options are the lowercase names, so SHA256 becomes -sha256 and RIPEMD160
      // becomes -ripemd160.
      String opt = "-" + alg.toLowerCase();
      Digest d = new Digest();
      d.setAlgorithm(alg);
      d.setInput(data);
      d.compute();
      assertArrayEquals(run(data, "openssl", "dgst", opt, "-binary"), d.getHash(), alg);
      // Fed in two pieces; the last one completes the digest.
      HmacDigest h = new HmacDigest();
      h.init("Hmac" + alg, "key".getBytes(UTF_8));
      // The split at byte 10 puts "The quick " in the first piece; the flag is true only on the
      // final piece.
      h.update(Arrays.copyOf(data, 10), false);
      h.update(Arrays.copyOfRange(data, 10, data.length), true);
      assertArrayEquals(run(data, "openssl", "dgst", opt, "-hmac", "key", "-binary"), h.getDigest(), "HMAC" + alg);
    }
    Digest d = new Digest();
    // Digest computes an HMAC when given the HMACSHA256 name and a key; the expected value here is
    // fixed hex, not an openssl call.
    d.setAlgorithm("HMACSHA256");
    d.setKey("key".getBytes(UTF_8));
    d.setInput(data);
    d.compute();
    assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", HEX.formatHex(d.getHash()));
    // An algorithm name with no supported HMAC is rejected at init with DecryptionException.
    assertThrows(DecryptionException.class, () -> new HmacDigest().init("HmacSHA3", new byte[1]));
  }

  @Test
  void pbkdf2MatchesOpensslKdf() throws Exception {
    Pbkdf2Engine e = new Pbkdf2Engine();
    e.setAlgorithm(1);
    e.setHashAlgorithm(4);
    e.setIterations(1000);
    e.setKeyLength(800); // two SHA-512 blocks, the second cut short
    e.setPassword("pw".getBytes(UTF_8));
    e.setSalt("NaCl".getBytes(UTF_8));
    e.deriveKey();
    // setKeyLength takes bits: 800 / 8 = 100 bytes, matching -keylen 100, which is one 64-byte
    // SHA-512 block plus 36 bytes of a second; openssl prints colon-separated hex, which is
    // stripped and lowercased before the comparison.
    String out = new String(run(new byte[0], "openssl", "kdf", "-keylen", "100", "-kdfopt", "digest:SHA512",
        "-kdfopt", "pass:pw", "-kdfopt", "salt:NaCl", "-kdfopt", "iter:1000", "PBKDF2"), UTF_8);
    assertEquals(out.trim().replace(":", "").toLowerCase(), HEX.formatHex(e.getKey()));
  }

  @Test
  void blockCiphersMatchOpensslEnc() throws Exception {
    byte[] data = "block cipher text that spans blocks".getBytes(UTF_8);
    String key = "00112233445566778899aabbccddeeff", iv = "000102030405060708090a0b0c0d0e0f";
    BlockCipherEngine aes = new BlockCipherEngine();
    aes.setAlgorithm(0);
    aes.setMode(0);
    aes.setKey(HEX.parseHex(key));
    aes.setIv(HEX.parseHex(iv));
    aes.setInput(data);
    aes.encrypt();
    byte[] ct = aes.getOutput();
    // These settings must give exactly openssl's -aes-128-cbc output, where the 35-byte input is
    // padded to 48 bytes.
    assertArrayEquals(run(data, "openssl", "enc", "-aes-128-cbc", "-K", key, "-iv", iv), ct);
    // The same engine decrypts once the ciphertext is set as its input, so one instance serves
    // both directions.
    aes.setInput(ct);
    aes.decrypt();
    assertArrayEquals(data, aes.getOutput());
    // A 16-byte key is two-key Triple DES; without an IV the IV is zero.
    BlockCipherEngine des = new BlockCipherEngine();
    des.setAlgorithm(1);
    // Offset 1 and length 16 skip the leading ff byte, so the key used is exactly the hex given to
    // openssl.
    des.setKey(HEX.parseHex("ff" + key), 1, 16);
    des.setInput(data);
    des.encrypt();
    assertArrayEquals(run(data, "openssl", "enc", "-des-ede-cbc", "-K", key, "-iv", "0000000000000000"), des.getOutput());

    SymmetricCipherFactory f = new SymmetricCipherFactory();
    // FeedbackSize=8 must give openssl's 8-bit CFB; the factory exposes the cipher it builds
    // through its cipher field.
    f.init("AES", HEX.parseHex(key), HEX.parseHex(iv), true, 0, 0, "BlockSize=128,FeedbackSize=8");
    assertArrayEquals(run(data, "openssl", "enc", "-aes-128-cfb8", "-K", key, "-iv", iv), f.cipher.doFinal(data));
    // RC4 and a 256-bit block size are both refused at init.
    assertThrows(DecryptionException.class, () -> f.init("rc4", new byte[16], new byte[0], true, 0, 0, ""));
    assertThrows(DecryptionException.class, () -> f.init("aes", new byte[16], new byte[0], true, 0, 0, "BlockSize=256"));
  }

  @Test
  void aeadCiphersMatchRfcVectors() throws Exception {
    // RFC 8439 section 2.8.2.
    AeadCipher chacha = AeadCipher.createByName("chacha20-poly1305");
    byte[] key = new byte[32];
    // The key bytes run 0x80, 0x81, … 0x9f.
    for (int i = 0; i < 32; i++) key[i] = (byte) (0x80 + i);
    chacha.setKey(key);
    chacha.setNonce(HEX.parseHex("070000004041424344454647"));
    byte[] aad = HEX.parseHex("50515253c0c1c2c3c4c5c6c7");
    byte[] text = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, "
        + "sunscreen would be it.").getBytes(UTF_8);
    // The sealed output is the ciphertext followed by the 16-byte tag, which is why decrypt takes
    // it back whole.
    byte[] sealed = ((CipherOutput) chacha.encrypt(text, aad)).getOutput();
    assertEquals("d31a8d34648e60db7b86afbc53ef7ec2a4aded51296e08fea9e2b5a736ee62d63dbea45e8ca9671282fafb69da92728b1a71de0a9e060b"
        + "2905d6a5b67ecd3b3692ddbd7f2d778b8c9803aee328091b58fab324e4fad675945585808b4831d7bc3ff4def08e4b7a9de576d26586cec64b6116"
        + "1ae10b594f09e26a7e902ecbd0600691", HEX.formatHex(sealed));
    assertArrayEquals(text, ((CipherOutput) chacha.decrypt(sealed, aad)).getOutput());
    // Flipping one bit must make authentication fail, and a 16-byte key is rejected because
    // ChaCha20 needs 32 bytes.
    sealed[0] ^= 1;
    assertThrows(CryptoException.class, () -> chacha.decrypt(sealed, aad));
    assertThrows(CryptoException.class, () -> chacha.setKey(new byte[16]));

    // GCM test case 2 (McGrew and Viega).
    AeadCipher gcm = AeadCipher.createDefault();
    gcm.setKey(new byte[16]);
    gcm.setNonce(new byte[12]);
    assertEquals("0388dace60b6a392f328c2b971b2fe78ab6e47d42cec13bdf53a67b21257bddf",
        HEX.formatHex(((CipherOutput) gcm.encrypt(new byte[16], null)).getOutput()));

    // RFC 3610 packet vector 1: AES-CCM, 13-byte nonce, 8-byte tag.
    SymmetricCipherFactory ccm = new SymmetricCipherFactory();
    ccm.init("aes-ccm", HEX.parseHex("c0c1c2c3c4c5c6c7c8c9cacbcccdcecf"), HEX.parseHex("00000003020100a0a1a2a3a4a5"),
        true, 64, 13, "");
    // The AAD must be given before doFinal; the 23-byte plaintext comes back as 31 bytes, the
    // ciphertext plus the 8-byte tag.
    ccm.cipher.updateAAD(HEX.parseHex("0001020304050607"));
    assertEquals("588c979a61c663d2f066d0c2c0f989806d5f6b61dac38417e8d12cfdf926e0",
        HEX.formatHex(ccm.cipher.doFinal(HEX.parseHex("08090a0b0c0d0e0f101112131415161718191a1b1c1d1e"))));
  }

  @Test
  void zipCryptoEntryMadeByZipDecrypts(@TempDir Path dir) throws Exception {
    byte[] content = "an entry encrypted by zip -e\n".repeat(20).getBytes(UTF_8);
    Files.write(dir.resolve("e.txt"), content);
    Path zipFile = dir.resolve("t.zip");
    // -0 stores the entry uncompressed, so the decrypted bytes equal the file, and -j drops the
    // directory from the entry name.
    run(new byte[0], "zip", "-q", "-j", "-0", "-e", "-P", "s3cret", zipFile.toString(), dir.resolve("e.txt").toString());
    byte[] zip = Files.readAllBytes(zipFile);
    // Local file header: time at 10, CRC at 14, the data after the name and extra field.
    ByteBuffer h = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
    // Both header fields are unsigned, hence the masks.
    long time = h.getShort(10) & 0xFFFF, crc = h.getInt(14) & 0xFFFFFFFFL;
    // The local header is 30 fixed bytes, followed by the name and extra field, whose lengths sit
    // at offsets 26 and 28.
    int off = 30 + h.getShort(26) + h.getShort(28);
    PasswordCheckedInputStream in = new PasswordCheckedInputStream(
        new ByteArrayInputStream(zip, off, zip.length - off), "s3cret".getBytes(UTF_8), crc, time);
    assertArrayEquals(content, in.readNBytes(content.length));
    // The check byte lets about 1 wrong password in 128 through, so three are tried.
    int refused = 0;
    for (String pw : new String[] {"secret", "s3cret!", "wrong"}) {
      try {
        // A wrong password is already caught in the constructor, which is why only construction is
        // tried.
        new PasswordCheckedInputStream(new ByteArrayInputStream(zip, off, zip.length - off), pw.getBytes(UTF_8), crc, time);
      } catch (DecodeException ex) {
        assertEquals(105, ex.getCode());
        refused++;
      }
    }
    assertTrue(refused > 0);
  }

  @Test
  void ed25519KeyEncodesAsOpensslSubjectPublicKeyInfo() throws Exception {
    byte[] pem = run(new byte[0], "openssl", "genpkey", "-algorithm", "ed25519");
    byte[] der = run(pem, "openssl", "pkey", "-pubout", "-outform", "DER");
    // An Ed25519 SubjectPublicKeyInfo ends with the 32-byte raw key, so the last 32 bytes of the
    // DER are the key, and encoding it again must give back the DER byte for byte.
    EdDSAPublicKey key = new EdDSAPublicKey(Arrays.copyOfRange(der, der.length - 32, der.length), new EdDSAParams("Ed25519"));
    assertArrayEquals(der, key.getEncoded());
  }
}
