/*
 * Keeps the keys, settings, algorithms and message bytes as mutable state that each operation
 * reads. Callers fill the key lists, set the algorithms and input, call one operation and read
 * getOutputMessage. Writing operations build the packet stack from the inside out: literal data,
 * then compression, encryption and armor, with each step taking and returning a byte array.
 * Reading operations parse the input with BouncyCastle's object factory, report each recipient or
 * signer to the listener, then look for the matching key across the PgpKey lists. reset restores
 * every field, so one engine can serve several messages.
 */
package GarviTia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP (RFC 4880) over BouncyCastle's bcpg, in memory: encrypts the input message to the
 * recipient keys in an integrity-protected packet, signs it with the user's secret key (keys),
 * decrypts it with the user's secret keys and verifies a detached signature (the setting
 * DetachedSignatureData, hexadecimal) against the signer keys. Output is binary or ASCII-armored.
 * The listener hears the user id of each recipient of a message being decrypted, before its key is
 * looked for, and of each signer of a signature being verified.
 */
public class PgpEngine {
  private final PgpEventListener listener;
  /**
   * The getters hand out these lists themselves, and callers add keys to them directly; reset
   * clears them in place instead of replacing them, so references held by callers stay valid.
   */
  private final List<PgpKey> keys = new Vector<>();
  private final List<PgpKey> recipientKeys = new Vector<>();
  private final List<PgpKey> signerKeys = new Vector<>();
  /**
   * Setting names are stored lowercased by config, and values are kept as given.
   */
  private final Hashtable<String, String> settings = new Hashtable<>();
  private int logLevel;
  private boolean armor;
  private boolean detached;
  /**
   * These three hold BouncyCastle algorithm tag numbers, set by the setters that take names.
   */
  private int compression;
  private int cipher;
  private int hash;
  private byte[] input;
  private byte[] output;

  /** The context is not kept: the engine takes no lock. */
  public PgpEngine(PgpEventListener listener, Object context) {
    this.listener = listener;
    // Fills every field with its default, so a new engine and a reset one start the same.
    reset();
  }

  /** Drops the keys, settings and messages, and puts back the defaults: AES-256, SHA-256, no compression. */
  public void reset() {
    keys.clear();
    recipientKeys.clear();
    signerKeys.clear();
    settings.clear();
    armor = false;
    detached = false;
    compression = CompressionAlgorithmTags.UNCOMPRESSED;
    cipher = SymmetricKeyAlgorithmTags.AES_256;
    hash = HashAlgorithmTags.SHA256;
    input = new byte[0];
    output = new byte[0];
  }

  /** The user's own keys: they sign and decrypt. */
  public List<PgpKey> getKeys() {
    return keys;
  }

  public List<PgpKey> getRecipientKeys() {
    return recipientKeys;
  }

  public List<PgpKey> getSignerKeys() {
    return signerKeys;
  }

  /** Takes a "Name=Value" setting; names ignore case. */
  public void config(String setting) {
    int eq = setting.indexOf('=');
    // The name is trimmed and lowercased, but the value keeps its spaces; giving a name again
    // replaces the earlier value.
    settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1));
  }

  /** Log lines of levels up to this one (1: each key used) go to the listener's onLog. */
  public void setLogLevel(int logLevel) {
    this.logLevel = logLevel;
  }

  private void log(String message) {
    // Every line goes out as level 1 with log type PGP; at level 0 nothing is sent.
    if (logLevel >= 1) listener.onLog("1", message, new String[] {"PGP"});
  }

  /** Output stays in memory, so there is no file to overwrite. */
  public void setOverwrite(boolean overwrite) {
  }

  public void setArmorOutput(boolean armor) {
    this.armor = armor;
  }

  /** Another name of setDetachedSignature. */
  public void setDetachedOutput(boolean detached) {
    setDetachedSignature(detached);
  }

  /** When set, sign writes the signature alone; else the signature followed by the literal data. */
  public void setDetachedSignature(boolean detached) {
    this.detached = detached;
  }

  /** zip, zlib, bzip2 or none. */
  public void setCompressionMethod(String name) {
    // The name is lowercased first, so ZIP and Zip also match; an unknown name throws and leaves
    // the previous method in place.
    compression = switch (name.toLowerCase()) {
      case "zip" -> CompressionAlgorithmTags.ZIP;
      case "zlib" -> CompressionAlgorithmTags.ZLIB;
      case "bzip2" -> CompressionAlgorithmTags.BZIP2;
      case "none", "uncompressed" -> CompressionAlgorithmTags.UNCOMPRESSED;
      default -> throw new IllegalArgumentException("Unknown compression method " + name);
    };
  }

  public void setEncryptingAlgorithm(String name) {
    // Case and dashes are ignored, so aes-256 becomes AES256 and triple-des becomes TRIPLEDES;
    // plain AES means AES-128.
    cipher = switch (name.toUpperCase().replace("-", "")) {
      case "3DES", "TRIPLEDES" -> SymmetricKeyAlgorithmTags.TRIPLE_DES;
      case "CAST5" -> SymmetricKeyAlgorithmTags.CAST5;
      case "BLOWFISH" -> SymmetricKeyAlgorithmTags.BLOWFISH;
      case "AES128", "AES" -> SymmetricKeyAlgorithmTags.AES_128;
      case "AES192" -> SymmetricKeyAlgorithmTags.AES_192;
      case "AES256" -> SymmetricKeyAlgorithmTags.AES_256;
      case "TWOFISH" -> SymmetricKeyAlgorithmTags.TWOFISH;
      default -> throw new IllegalArgumentException("Unknown encrypting algorithm " + name);
    };
  }

  public void setSigningAlgorithm(String name) {
    // Dashes are dropped before matching, so SHA-1 and sha1 both select SHA1; the tag picks the
    // hash the signature generator uses.
    hash = switch (name.toLowerCase().replace("-", "")) {
      case "md5" -> HashAlgorithmTags.MD5;
      case "sha1" -> HashAlgorithmTags.SHA1;
      case "ripemd160" -> HashAlgorithmTags.RIPEMD160;
      case "sha224" -> HashAlgorithmTags.SHA224;
      case "sha256" -> HashAlgorithmTags.SHA256;
      case "sha384" -> HashAlgorithmTags.SHA384;
      case "sha512" -> HashAlgorithmTags.SHA512;
      default -> throw new IllegalArgumentException("Unknown signing algorithm " + name);
    };
  }

  public void setInputMessage(byte[] input) {
    this.input = input;
  }

  public byte[] getOutputMessage() {
    return output;
  }

  public void encrypt() throws Exception {
    // There is no signature here: the literal packet is compressed when a method is set, encrypted
    // to every recipient key, then armored if asked.
    output = armored(encrypted(compressed(literal(input))));
  }

  /** The message inside is a one-pass signed message: the one-pass header, the literal data, the signature. */
  public void signAndEncrypt() throws Exception {
    PGPSignatureGenerator signer = signer();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The one-pass header (not nested) goes first, so a reader can hash the literal data as it
    // streams past; the signature covers the raw input bytes, not the literal packet.
    signer.generateOnePassVersion(false).encode(body);
    body.write(literal(input));
    signer.update(input);
    signer.generate().encode(body);
    output = armored(encrypted(compressed(body.toByteArray())));
  }

  public void sign() throws Exception {
    PGPSignatureGenerator signer = signer();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The signature is computed over the raw input and written before the literal packet, so
    // non-detached output is the signature followed by the literal data, with no one-pass header.
    signer.update(input);
    signer.generate().encode(body);
    if (!detached) body.write(literal(input));
    output = armored(body.toByteArray());
  }

  /**
   * Takes the literal data out of the message, through compression and signatures (which are not
   * checked here); a failed integrity check throws.
   */
  public void decrypt() throws Exception {
    // Only the first encrypted data list in the input is read; marker packets and any others
    // before it are skipped.
    PGPEncryptedDataList list = (PGPEncryptedDataList) firstObject(input, PGPEncryptedDataList.class);
    for (PGPEncryptedData data : list) {
      // Passphrase-encrypted entries are skipped, so only public-key recipients are tried.
      if (!(data instanceof PGPPublicKeyEncryptedData)) continue;
      PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) data;
      long keyId = encrypted.getKeyID();
      String userId = "";
      // Takes the first non-empty user id among the keys, whether or not that keyring is selected;
      // it stays empty when no key knows the id.
      for (PgpKey key : keys) {
        if (userId.isEmpty()) userId = key.userIdOf(keyId);
      }
      // The listener hears each public-key recipient in turn before any key is tried, so it hears
      // them even when decryption fails later.
      listener.onRecipientInfo(userId, keyIdText(keyId));
      // Keys are tried in list order, and the first that holds a secret key for this recipient
      // decides; an exception from privateKey or from decryption ends decrypt instead of moving on
      // to the next key.
      for (PgpKey key : keys) {
        PGPSecretKey secret = key.secretKey(keyId);
        if (secret == null) continue;
        log("Decrypting with key " + keyIdText(keyId));
        byte[] plain = literalData(encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(key.privateKey(secret))));
        // verify needs the whole stream to have been read, which is why literalData consumes it
        // first; a message that is not integrity-protected is accepted without a check.
        if (encrypted.isIntegrityProtected() && !encrypted.verify()) {
          throw new PGPException("The message failed its integrity check.");
        }
        output = plain;
        return;
      }
    }
    // Reached when no entry had a matching secret key, including when the list holds only
    // passphrase entries.
    throw new PGPException("No secret key for any recipient of the message.");
  }

  /** Verifies each signature of DetachedSignatureData over the input message; a bad one throws. */
  public void verifySignature() throws Exception {
    // The signature arrives hex-encoded in the setting, which config stored under its lowercased
    // name.
    byte[] signatureData = HexFormat.of().parseHex(settings.getOrDefault("detachedsignaturedata", ""));
    PGPSignatureList signatures = (PGPSignatureList) firstObject(signatureData, PGPSignatureList.class);
    // Every signature in the list must verify; the first one that is bad or has no key throws, and
    // the rest are not checked.
    for (PGPSignature signature : signatures) {
      long keyId = signature.getKeyID();
      PGPPublicKey publicKey = null;
      String userId = "";
      for (PgpKey key : signerKeys) {
        if (userId.isEmpty()) userId = key.userIdOf(keyId);
      }
      // The digest name comes from the signature's own hash tag, not from the engine's signing
      // algorithm.
      listener.onSignatureInfo(userId, keyIdText(keyId), PGPUtil.getDigestName(signature.getHashAlgorithm()));
      for (PgpKey key : signerKeys) {
        // The first signer key that holds a public key of that id wins; publicKey passes over
        // keyrings that are not selected.
        if (publicKey == null) publicKey = key.publicKey(keyId);
      }
      if (publicKey == null) throw new PGPException("No public key for signer " + keyIdText(keyId) + ".");
      signature.init(new BcPGPContentVerifierBuilderProvider(), publicKey);
      // The input message is hashed as it stands, so it must be, byte for byte, the data that was
      // signed.
      signature.update(input);
      if (!signature.verify()) throw new PGPException("The signature of " + keyIdText(keyId) + " is not valid.");
      log("Verified the signature of key " + keyIdText(keyId));
    }
  }

  /** A signature generator over the first signing key of the user's keys. */
  private PGPSignatureGenerator signer() throws PGPException {
    // keyId 0 asks PgpKey for the first secret key that can sign; keys without one are skipped.
    for (PgpKey key : keys) {
      PGPSecretKey secret = key.secretKey(0);
      if (secret == null) continue;
      PGPPublicKey publicKey = secret.getPublicKey();
      // A local copy, so the DSA override applies to this signature only and leaves the configured
      // hash unchanged for later calls.
      int signingHash = hash;
      // A DSA key over 1024 bits needs a hash at least as long as its 224 or 256 bit subgroup.
      if ("true".equalsIgnoreCase(settings.get("autoselectdsasignaturehashalgorithm"))
          && publicKey.getAlgorithm() == PublicKeyAlgorithmTags.DSA && publicKey.getBitStrength() > 1024
          && (hash == HashAlgorithmTags.SHA1 || hash == HashAlgorithmTags.MD5)) {
        signingHash = HashAlgorithmTags.SHA256;
      }
      // The key's own public-key algorithm is paired with the hash, so the setting chooses only
      // the hash.
      PGPSignatureGenerator signer = new PGPSignatureGenerator(
          new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), signingHash), publicKey);
      // BINARY_DOCUMENT hashes the bytes as given, with no line-ending canonicalization, matching
      // the raw update calls in sign and signAndEncrypt.
      signer.init(PGPSignature.BINARY_DOCUMENT, key.privateKey(secret));
      log("Signing with key " + keyIdText(publicKey.getKeyID()));
      return signer;
    }
    throw new PGPException("No secret key to sign with.");
  }

  private byte[] literal(byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The literal packet is written in binary mode, with the console file name and the current
    // time as its date; the stream must be closed before the bytes are read, which
    // try-with-resources does.
    try (OutputStream literal = new PGPLiteralDataGenerator().open(out, PGPLiteralData.BINARY,
        PGPLiteralData.CONSOLE, data.length, new Date())) {
      literal.write(data);
    }
    return out.toByteArray();
  }

  private byte[] compressed(byte[] packets) throws IOException {
    // With no compression, the packets pass through as they are instead of being wrapped in a
    // stored compressed packet.
    if (compression == CompressionAlgorithmTags.UNCOMPRESSED) return packets;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (OutputStream compressed = new PGPCompressedDataGenerator(compression).open(out)) {
      compressed.write(packets);
    }
    return out.toByteArray();
  }

  private byte[] encrypted(byte[] packets) throws IOException, PGPException {
    PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
        new BcPGPDataEncryptorBuilder(cipher).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
    // Each recipient PgpKey may add several keys, one for each of its selected keyrings, and all
    // of them can open the message.
    for (PgpKey key : recipientKeys) {
      for (PGPPublicKey publicKey : key.encryptionKeys()) {
        log("Encrypting to key " + keyIdText(publicKey.getKeyID()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey));
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Passing a buffer makes the encrypted packet use partial body lengths of up to 65536 bytes,
    // so the size need not be known in advance.
    try (OutputStream encrypted = generator.open(out, new byte[1 << 16])) {
      encrypted.write(packets);
    }
    return out.toByteArray();
  }

  private byte[] armored(byte[] packets) throws IOException {
    if (!armor) return packets;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Closing the armored stream writes the armor trailer, so the bytes are read only after the
    // block ends.
    try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
      armored.write(packets);
    }
    return out.toByteArray();
  }

  /** The first object of that type in the message (binary or armored), skipping others such as marker packets. */
  private static Object firstObject(byte[] message, Class<?> type) throws IOException, PGPException {
    // getDecoderStream detects armor, so the same path reads binary and ASCII-armored input.
    for (Object item : new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(message)))) {
      if (type.isInstance(item)) return item;
    }
    throw new PGPException("The message holds no " + type.getSimpleName() + ".");
  }

  /** The bytes of the literal data packet, read through compressed data; all packets are read. */
  private static byte[] literalData(InputStream packets) throws IOException, PGPException {
    byte[] data = null;
    // Recurses into compressed data; a later literal packet overwrites an earlier one, and
    // one-pass and signature packets are read past.
    for (Object item : new BcPGPObjectFactory(packets)) {
      if (item instanceof PGPCompressedData) {
        data = literalData(((PGPCompressedData) item).getDataStream());
      } else if (item instanceof PGPLiteralData) {
        data = ((PGPLiteralData) item).getInputStream().readAllBytes();
      }
    }
    if (data == null) throw new PGPException("The message holds no literal data.");
    return data;
  }

  private static String keyIdText(long keyId) {
    // Sixteen uppercase hex digits, zero-padded: key id 0x1234 shows as 0000000000001234, and a
    // negative id prints its two's-complement bits.
    return String.format("%016X", keyId);
  }
}
