package GarviTia;

/**
 * Constants shared by the protocol components.
 */
class CommonConstants {
  /** The SASL EXTERNAL initial response: empty, so the identity comes from the TLS layer. */
  static final byte[] EXTERNAL_RESPONSE = new byte[0];
}
