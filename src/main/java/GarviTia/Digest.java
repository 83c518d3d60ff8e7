/*
 * compute builds a DigestBase from the algorithm name, hashes the whole input as one final block,
 * and stores the result for getHash. The algorithm must be set before compute is called.
 */
package GarviTia;

/**
 * One-shot hash component. An algorithm name led by "HMAC" (HMACSHA256) gives the HMAC of the rest
 * with the key; any other name is a plain hash. With encodeResult set, the hash is returned as
 * base64 text bytes.
 */
public class Digest {
  private String algorithm;
  private byte[] key;
  /**
   * Defaults to empty, so compute without setInput hashes zero bytes.
   */
  private byte[] input = new byte[0];
  private boolean encodeResult;
  private byte[] hash = new byte[0];

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public void setInput(byte[] input) {
    this.input = input;
  }

  public void setEncodeResult(boolean encodeResult) {
    this.encodeResult = encodeResult;
  }

  public void compute() {
    // The prefix match ignores case, but the remainder keeps its case: "HMACSHA256" becomes
    // "SHA256" with the key.
    boolean keyed = algorithm.toUpperCase().startsWith("HMAC");
    try {
      DigestEngine engine = new DigestBase(keyed ? algorithm.substring(4) : algorithm, keyed ? key : null);
      engine.transformFinalBlock(input, 0, input.length);
      hash = engine.getHash();
    } catch (CryptoException ex) {
      // Failures to create the engine surface as CodecException.
      throw new CodecException(ex);
    }
    // Base64 is applied after hashing, so a 32-byte SHA-256 hash becomes 44 ASCII bytes.
    if (encodeResult) hash = java.util.Base64.getEncoder().encode(hash);
  }

  public byte[] getHash() {
    return hash;
  }
}
