/*
 * Seals and opens ChaCha20-Poly1305 data through the JCA. Both directions share one helper and
 * differ only in the cipher mode they pass.
 */
package GarviTia;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * ChaCha20-Poly1305 (RFC 8439): 256-bit key, 12-byte nonce, 128-bit tag. The length AeadCipher.setKey
 * checks (key length in bits) is 256.
 */
public class ChaChaAeadCipher extends AeadCipher {
  public ChaChaAeadCipher() {
    validTagLengths = new TagLengthRange[] {new TagLengthRange(256, 256, 8)};
  }

  @Override
  public CipherOutput sealCore(byte[] data, byte[] aad, byte[] nonce) throws CryptoException {
    // Sealing uses the key field held by the base class, while opening takes its key as an
    // argument.
    return seal(Cipher.ENCRYPT_MODE, data, aad, nonce, key);
  }

  @Override
  public CipherOutput openCore(byte[] data, byte[] aad, byte[] nonce, byte[] key) throws CryptoException {
    return seal(Cipher.DECRYPT_MODE, data, aad, nonce, key);
  }

  private static CipherOutput seal(int mode, byte[] data, byte[] aad, byte[] nonce, byte[] key) throws CryptoException {
    // On decryption doFinal checks the tag, so altered input fails there and surfaces as a
    // CryptoException from CipherOutput.seal.
    return CipherOutput.seal("ChaCha20-Poly1305", mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce), aad, data);
  }
}
