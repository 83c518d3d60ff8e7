/*
 * A plain holder of public fields. Every text field starts empty and content starts as an empty
 * array, so an unset part reads as empty; only signerCert starts null.
 */
package GarviTia;

/**
 * What a verified signature tells: its signer, digest algorithm (OID), signature scheme (PSS or
 * PKCS1v1.5), signing time, S/MIME capabilities (OIDs joined by commas) and the signed content.
 */
public class VerifyResult {
  public SecurityKey signerCert;
  public String digestAlgorithm = "";
  public String signatureScheme = "";
  public String signingTime = "";
  public String smimeCapabilities = "";
  public byte[] content = new byte[0];
}
