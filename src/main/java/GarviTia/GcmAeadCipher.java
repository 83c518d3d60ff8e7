/*
 * Both directions share one AES/GCM/NoPadding setup with a 128-bit tag and the nonce as its IV:
 * sealCore encrypts with the instance's key field, and openCore decrypts with the key it is given.
 */
package GarviTia;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a 128-bit tag. The lengths AeadCipher.setKey checks (key length in bits) are the AES
 * key sizes 128, 192 and 256.
 */
public class GcmAeadCipher extends AeadCipher {
  public GcmAeadCipher() {
    validTagLengths = new TagLengthRange[] {new TagLengthRange(128, 256, 64)};
  }

  @Override
  public CipherOutput sealCore(byte[] data, byte[] aad, byte[] nonce) throws CryptoException {
    return seal(Cipher.ENCRYPT_MODE, data, aad, nonce, key);
  }

  @Override
  public CipherOutput openCore(byte[] data, byte[] aad, byte[] nonce, byte[] key) throws CryptoException {
    // The aad must equal the one given at sealing, since GCM authenticates it together with the
    // data.
    return seal(Cipher.DECRYPT_MODE, data, aad, nonce, key);
  }

  private static CipherOutput seal(int mode, byte[] data, byte[] aad, byte[] nonce, byte[] key) throws CryptoException {
    return CipherOutput.seal("AES/GCM/NoPadding", mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce), aad, data);
  }
}
