package GarviTia;

/**
 * A symmetric algorithm with its legal sizes (in bits), keys, mode and padding. Block ciphers
 * (CipherSuite) generate keys and hand out encryptor and decryptor transforms; AEAD ciphers
 * (AeadCipher) encrypt and decrypt with associated data. An operation a subclass does not
 * override is refused.
 */
public abstract class BaseCipher {
  protected byte[] associatedData;
  protected byte[] inputData;
  protected TagLengthRange[] legalKeySizes;
  protected TagLengthRange[] legalBlockSizes;
  protected int blockSize;
  protected int macKeySize;
  protected int keySize;
  protected int cipherMode;
  protected int paddingMode;
  protected byte[] cipherKey;
  protected byte[] macKey;

  /** With no input given, the input is empty. */
  protected void prepareInput() {
    inputData = new byte[0];
  }

  public void setAssociatedData(byte[] aad) {
    associatedData = aad;
  }

  public void setKey(byte[] key) throws CryptoException {
    cipherKey = key;
  }

  public void setMacKey(byte[] key) {
    macKey = key;
  }

  public void generateEncryptionKey() throws CryptoException {
    throw unsupported("generateEncryptionKey");
  }

  public void generateMacKey() throws CryptoException {
    throw unsupported("generateMacKey");
  }

  public TagResult createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    throw unsupported("createEncryptor");
  }

  public TagResult createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    throw unsupported("createDecryptor");
  }

  public TagResult finishEncryption() throws CryptoException {
    throw unsupported("finishEncryption");
  }

  public TagResult finishDecryption() throws CryptoException {
    throw unsupported("finishDecryption");
  }

  public TagResult encrypt(byte[] data, byte[] aad) throws CryptoException {
    throw unsupported("encrypt");
  }

  public TagResult decrypt(byte[] data, byte[] aad) throws CryptoException {
    throw unsupported("decrypt");
  }

  private CryptoException unsupported(String operation) {
    return new CryptoException(getClass().getSimpleName() + " does not support " + operation + ".");
  }
}
