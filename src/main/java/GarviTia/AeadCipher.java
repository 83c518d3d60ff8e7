/*
 * Base for authenticated ciphers that hold a key, nonce, associated data and tag length, plus a
 * factory that maps the names AES-GCM and CHACHA20-POLY1305, or the ids 0 and 1, to GcmAeadCipher
 * and ChaChaAeadCipher. Subclasses supply sealCore and openCore. Every encrypt, decrypt and finish
 * path ends in one of those two with the stored nonce, and decryption also passes the stored key.
 * Subclasses must fill validTagLengths before setKey or setTagLength is called, because both check
 * the new value against it.
 */
package GarviTia;

public abstract class AeadCipher extends BaseCipher {

    public static final int ERROR_CODE = 2001;
    public static final int AES_GCM_ID = 0;
    public static final int CHACHA20_POLY1305_ID = 1;
    public static final int INVALID_ID = 2;

    public static final String AES_GCM_NAME = "AES-GCM";
    public static final String CHACHA20_POLY1305_NAME = "CHACHA20-POLY1305";
    public static final String INVALID_NAME = "Invalid";

    protected byte[] key = new byte[0];
    private byte[] nonce = new byte[0];

    private int tagLength;

    protected TagLengthRange[] validTagLengths = null;

    public AeadCipher() {
    }

    public void setNonce(byte[] nonce) {
        // A copy is stored, so later changes to the caller's array do not alter the nonce;
        // getNonce hands back this stored array itself.
        this.nonce = nonce.clone();
    }

    public byte[] getNonce() {
        return this.nonce;
    }

    public void setKey(byte[] key) throws CryptoException {
        this.key = key;
        // The tag length is derived from the key size in bits, so a 32-byte key gives 256, and
        // setKey throws CryptoException if that value is not in validTagLengths; the key field is
        // already assigned when that check runs.
        this.setTagLength(this.key.length * 8);

    }

    public byte[] getKey() {
        return this.key;
    }

    public int getTagLength() {
        return this.tagLength;
    }

    public void setTagLength(int tagLength) throws CryptoException {
        if (this.isValidTagLength(tagLength)) {
            this.tagLength = tagLength;
        } else {
            throw new CryptoException("Tag length is not valid.");
        }
    }

    @Override
    public void setAssociatedData(byte[] aad) {
        this.associatedData = aad.clone();
    }

    public abstract CipherOutput sealCore(byte[] data, byte[] aad, byte[] nonce) throws CryptoException;

    public abstract CipherOutput openCore(byte[] data, byte[] aad, byte[] nonce, byte[] key) throws CryptoException;

    @Override
    public TagResult finishEncryption() throws CryptoException {
        // Input is prepared only when none is present yet, so input set earlier is sealed as it
        // is.
        if(this.inputData == null)
        	prepareInput();

        return this.sealWithNonce(this.inputData, this.associatedData, this.nonce);
    }

    @Override
    public TagResult finishDecryption() throws CryptoException {
        return this.openWithNonce(this.inputData, this.associatedData, this.nonce);
    }

    @Override
    public TagResult encrypt(byte[] data, byte[] aad) throws CryptoException {
        return this.sealCore(data, aad, this.nonce);
    }

    @Override
    public TagResult decrypt(byte[] data, byte[] aad) throws CryptoException {
        return this.openCore(data, aad, this.nonce, this.key);
    }

    public CipherOutput sealWithNonce(byte[] data, byte[] aad, byte[] nonce) throws CryptoException {
        return this.sealCore(data, aad, nonce);
    }

    public CipherOutput openWithNonce(byte[] data, byte[] aad, byte[] nonce) throws CryptoException {
        return this.openCore(data, aad, nonce, this.key);
    }

    public static AeadCipher createDefault() throws CryptoException {
        return createByName(AES_GCM_NAME);
    }

    public static AeadCipher createByName(String algorithmName) throws CryptoException {
        // Names are matched case-insensitively through getIdByName, so an unsupported name throws
        // there before any id lookup happens.
        return createById(getIdByName(algorithmName));
    }

    public static AeadCipher createById(int algorithmId) throws CryptoException {
        if (algorithmId == AES_GCM_ID) {
            return new GcmAeadCipher();
        } else if (algorithmId == CHACHA20_POLY1305_ID) {
            return new ChaChaAeadCipher();
        } else {
            throw new CryptoException("Cryptographic algorithmId " + algorithmId + " is not supported.");
        }
    }

    /**
     * Walks each range from min to max in steps of step; for example a range 96..128 with step 8
     * accepts 96, 104, 112, 120 and 128 but not 100.
     */
    private boolean isValidTagLength(int tagLength) {
        for (int i = 0; i < this.validTagLengths.length; i++) {
            TagLengthRange range = this.validTagLengths[i];
            for (int len = range.getMin(); len <= range.getMax(); len += range.getStep()) {
                if (len == tagLength) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getIdByName(String algorithmName) throws CryptoException {
        // Upper-casing lets aes-gcm match AES_GCM_NAME; unlike getNameById, an unknown name throws
        // here instead of mapping to an invalid value.
        String upperName = algorithmName.toUpperCase();
        if (AES_GCM_NAME.equals(upperName)) {
            return AES_GCM_ID;
        } else {
            if (CHACHA20_POLY1305_NAME.equals(upperName)) {
                return CHACHA20_POLY1305_ID;
            } else {
                throw new CryptoException("Cryptographic algorithm " + upperName + " is not supported.");
            }
        }
    }

    public static String getNameById(int algorithmId) {
        switch (algorithmId) {
            case AES_GCM_ID:
                return AES_GCM_NAME;
            case CHACHA20_POLY1305_ID:
                return CHACHA20_POLY1305_NAME;
            // Unknown ids map to INVALID_NAME rather than throwing.
            default:
                return INVALID_NAME;

        }

    }
}
