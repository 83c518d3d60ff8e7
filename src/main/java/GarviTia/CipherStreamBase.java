/*
 * Shared fields for cipher streams (the source engine, the JCA cipher and the direction flag),
 * which subclasses set.
 */
package GarviTia;

import javax.crypto.Cipher;

/**
 * Holds the engine a cipher was built from and the JCA cipher, initialised for the direction
 * forEncryption says.
 */
public abstract class CipherStreamBase {
  protected BlockCipherEngine engine;
  protected Cipher cipher;
  protected boolean forEncryption;
}
