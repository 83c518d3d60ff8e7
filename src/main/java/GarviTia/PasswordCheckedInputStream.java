/*
 * Input stream that decrypts each byte with a password-keyed stream cipher. The constructor
 * consumes a 12-byte header and checks the password before any data is read. Every decrypted byte
 * is fed back into the cipher with update, so bytes must be decrypted strictly in stream order for
 * the key stream to stay in step.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;

class PasswordCheckedInputStream extends InputStream {

  InputStream in;
  StreamCipher cipher;
  long verifyLong1;
  long verifyLong2;

  public PasswordCheckedInputStream(InputStream in, byte[] pwd, long verifyLong1, long verifyLong2) throws IOException {
    this.in = in;
    this.cipher = new StreamCipher(pwd);
    this.verifyLong1 = verifyLong1;
    this.verifyLong2 = verifyLong2;
    verifyPassword();
  }

  // Decrypts the 12-byte header; its last byte must match one of the check bytes.
  private void verifyPassword() throws IOException {
    for(int i = 0; i < 12; i++) {
      int b1 = in.read();
    	if (i == 11) {
        byte cb = (byte)(b1 ^ cipher.nextKeyByte());
        // The two accepted check bytes are bits 24 to 31 of verifyLong1 and bits 8 to 15 of
        // verifyLong2.
        byte b = (byte)(verifyLong1 >> 24);
        byte b2 = (byte)(verifyLong2 >> 8);
        if (cb != b && cb != b2) {
          throw new DecodeException(105, "The password supplied is incorrect.");
        }
      }
      // The decrypted header byte advances the cipher state just as data bytes do later.
      cipher.update((byte)(b1 ^ cipher.nextKeyByte()));
    }
  }

  public int read() throws IOException {
    int r = in.read();
    if (r == -1) return -1;
    // The & binds tighter than ^, so the masked input byte is XORed with the next key byte.
    byte b1 = (byte)(r & 0xFF ^ cipher.nextKeyByte());
    cipher.update(b1);
    // Masking returns 0 to 255, so a decrypted 0xFF is not confused with end of stream (-1).
    return b1 & 0xFF;
  }

  public int read(byte[] buffer, int start, int len) throws IOException {
    // At end of stream r is -1, the loop does not run and -1 is passed back to the caller.
    int r = in.read(buffer, start, len);
    for(int i = 0; i < r; i++) {
      buffer[start + i] = (byte)(((buffer[start + i] & 0xFF) ^ cipher.nextKeyByte()));
      cipher.update(buffer[start + i]);
    }
    return r;
  }

}
