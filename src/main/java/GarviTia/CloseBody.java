/*
 * Builds an AMQP close frame body whose error is stored as item 0.
 */
package GarviTia;

/**
 * The AMQP 1.0 close performative (0x18): error.
 */
public class CloseBody extends FrameBody {

  public CloseBody() {
    super(0x18);
  }

  public ErrorBody getError() {
    return getError(0);
  }

  public void setError(ErrorBody error) {
    setItem(error, 0);
  }
}
