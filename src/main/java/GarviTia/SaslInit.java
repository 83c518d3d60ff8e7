/*
 * Builds the body of an AMQP sasl-init frame: each setter encodes its value and stores it in a
 * fixed item slot, mechanism at 0, initial response at 1 and hostname at 2.
 */
package GarviTia;

/**
 * The AMQP 1.0 sasl-init frame body (0x41): mechanism, initial-response, hostname.
 */
public class SaslInit extends FrameBody {

  public SaslInit() {
    super(0x41);
  }

  public void setMechanism(String mechanism) {
    setItem(createSymbol(mechanism), 0);
  }

  public void setInitialResponse(byte[] response) {
    setItem(createBinary(response), 1);
  }

  public void setHostname(String hostname) {
    setItem(createString(hostname), 2);
  }
}
