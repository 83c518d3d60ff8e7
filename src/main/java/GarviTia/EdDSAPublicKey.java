package GarviTia;

import java.security.PublicKey;

class EdDSAPublicKey implements PublicKey {

  private EdDSAParams params;

  private byte[] keyData;

  public EdDSAPublicKey(byte[] keyData, EdDSAParams params) {
    this.params = params;
    this.keyData = keyData;
  }

  /**
   * Returns the length of the key data in bits.
   */
  public int bitLength() {
    // Eight bits per byte, e.g. 32 bytes of key data give 256; null key data gives 0.
    return keyData == null ? 0 : keyData.length * 8;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getEncoded() {
    PublicKeyInfo pk_info = new PublicKeyInfo();
    // params must be non-null here, or getName throws NullPointerException.
    pk_info.algorithm = AlgorithmIdentifierFactory.create(params.getName());

    pk_info.keyData = keyData;
    return pk_info.encode();
  }

  public EdDSAParams getParams() {
    return params;
  }

  public byte[] getKeyData() {
    return keyData;
  }

  /**
   * {@inheritDoc}
   */
  public String getAlgorithm() {
    return "EdDSA";
  }

  /**
   * {@inheritDoc}
   */
  public String getFormat() {
    return "";
  }


  /**
   * Compare Keys
   */
  public boolean equals(Object other) {
    if (other instanceof EdDSAPublicKey) {
      EdDSAPublicKey ok = (EdDSAPublicKey) other;
      // Equality compares only the key bytes; params are not compared.
      return ByteArrayBuilder.bytesEqual(getKeyData(), ok.getKeyData());
    }
    return false;
  }

  public int hashCode() {
    return java.util.Arrays.hashCode(getKeyData());
  }
}
