/*
 * DigestBase set to SHA384 with an optional key, which the no-argument constructor passes as null.
 */
package GarviTia;

public class Sha384Digest
extends DigestBase {
    public Sha384Digest() throws CryptoException {
        this(null);
    }

    public Sha384Digest(byte[] key) throws CryptoException {
        super("SHA384", key);
    }
}
