/*
 * Builds an initialised AES AEAD cipher for encryption or decryption from the key, IV, IV length
 * and tag length held by the base engine. It picks CCM only for the name "aes-ccm" and GCM for any
 * other name.
 */
package GarviTia;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in an authenticated mode: GCM ("aes-gcm", "aesgcm") from the JDK, CCM ("aes-ccm") from the
 * BouncyCastle provider. The tag length is in bits (128 unless set); without an IV the nonce is
 * zero bytes of the IV length (12 unless set).
 */
public class AeadCipherEngine extends BlockCipherEngine {
  public AeadCipherEngine(String name, String provider) {
    super(name, provider);
  }

  @Override
  protected Cipher create(int mode) throws DecryptionException {
    try {
      Cipher cipher = getCipher(name.equals("aes-ccm") ? "AES/CCM/NoPadding" : "AES/GCM/NoPadding");
      byte[] nonce = iv != null ? iv : new byte[ivLength > 0 ? ivLength : 12];
      cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagLength, nonce));
      return cipher;
    } catch (GeneralSecurityException ex) {
      // Any provider or parameter failure becomes a DecryptionException that carries only the
      // message, not the cause.
      throw new DecryptionException("Could not create cipher " + name + ": " + ex.getMessage());
    }
  }
}
