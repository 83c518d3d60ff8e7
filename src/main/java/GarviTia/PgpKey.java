/*
 * Parses the key bytes once in the constructor into a list of keyrings, then answers PgpEngine's
 * lookups by key id or capability over that list. The user id filter and the passphrase are read
 * at each lookup, so setting them later changes which keyrings count and how secret keys open.
 * userIdOf ignores the filter; publicKey, encryptionKeys and secretKey apply it.
 */
package GarviTia;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * OpenPGP keys for PgpEngine: the public and secret keyrings of exported keyring bytes (binary or
 * ASCII-armored, as gpg --export and --export-secret-keys write them) or of a keyring file. Only
 * the keyrings with a user id holding the user id set (ignoring case; empty or "*" for all) take
 * part; the passphrase opens their secret keys.
 */
public class PgpKey {
  private final List<PGPKeyRing> rings = new ArrayList<>();
  private String userId;
  private String passphrase = "";

  /** keyInfo, when given, holds more keyrings, such as the secret ones. */
  public PgpKey(byte[] keyData, byte[] keyInfo, String userId) throws IOException {
    // keyData and keyInfo are read into the same list, with public and secret keyrings side by
    // side in the order they appear.
    read(keyData);
    if (keyInfo != null) read(keyInfo);
    this.userId = userId;
  }

  public PgpKey(String keyFile) throws IOException {
    // A file is read whole, with no extra keyrings, and every keyring in it is selected.
    this(Files.readAllBytes(Paths.get(keyFile)), null, "*");
  }

  private void read(byte[] data) throws IOException {
    // Only keyrings are kept; anything else the factory yields is dropped.
    for (Object item : new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(data)))) {
      if (item instanceof PGPKeyRing) rings.add((PGPKeyRing) item);
    }
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  private boolean selected(PGPKeyRing ring) {
    // Otherwise a keyring is selected when any user id of its primary key contains the filter,
    // both sides lowercased, so "ops" selects a key whose user id is "Team OPS".
    if (StringUtil.isEmpty(userId) || userId.equals("*")) return true;
    for (Iterator<String> ids = ring.getPublicKey().getUserIDs(); ids.hasNext(); ) {
      if (ids.next().toLowerCase().contains(userId.toLowerCase())) return true;
    }
    return false;
  }

  /** The first user id of the keyring that holds the key, selected or not; "" when none does. */
  String userIdOf(long keyId) {
    for (PGPKeyRing ring : rings) {
      // Returns the primary key's first user id even when the matching key is a subkey; a keyring
      // that holds the key but has no user id is passed over.
      Iterator<String> ids = ring.getPublicKey().getUserIDs();
      if (ring.getPublicKey(keyId) != null && ids.hasNext()) return ids.next();
    }
    return "";
  }

  PGPPublicKey publicKey(long keyId) {
    for (PGPKeyRing ring : rings) {
      // The first selected keyring wins; when a public and a secret keyring of the same key both
      // hold it, the one read first answers.
      if (selected(ring) && ring.getPublicKey(keyId) != null) return ring.getPublicKey(keyId);
    }
    return null;
  }

  /** Of each selected keyring, the first encryption subkey, else an encryption-capable primary key. */
  List<PGPPublicKey> encryptionKeys() {
    List<PGPPublicKey> keys = new ArrayList<>();
    for (PGPKeyRing ring : rings) {
      if (!selected(ring)) continue;
      PGPPublicKey chosen = null;
      for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
        PGPPublicKey key = it.next();
        // The first encryption key is kept unless it is the primary key, in which case a later one
        // replaces it, so a primary key that can encrypt followed by an encryption subkey yields
        // the subkey.
        if (key.isEncryptionKey() && (chosen == null || chosen.isMasterKey())) chosen = key;
      }
      if (chosen != null) keys.add(chosen);
    }
    return keys;
  }

  /** The secret key of that id in a selected keyring, or with keyId 0 the first one that can sign. */
  PGPSecretKey secretKey(long keyId) {
    for (PGPKeyRing ring : rings) {
      // Only secret keyrings hold secret keys; public keyrings read from the same bytes are
      // skipped here.
      if (!(ring instanceof PGPSecretKeyRing) || !selected(ring)) continue;
      for (Iterator<PGPSecretKey> it = ((PGPSecretKeyRing) ring).getSecretKeys(); it.hasNext(); ) {
        PGPSecretKey key = it.next();
        // With keyId 0, the first key that can sign in keyring order is returned, primary key
        // before subkeys.
        if (keyId == 0 ? key.isSigningKey() : key.getKeyID() == keyId) return key;
      }
    }
    return null;
  }

  PGPPrivateKey privateKey(PGPSecretKey key) throws PGPException {
    // The passphrase is read at each call, so it must be set before decrypting or signing; the
    // default is empty.
    return key.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
        .build(passphrase.toCharArray()));
  }
}
