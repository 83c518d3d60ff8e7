/*
 * AMQP end frame body; getError reads its first field as an ErrorBody.
 */
package GarviTia;

/**
 * The AMQP 1.0 end performative (0x17): error.
 */
public class EndBody extends FrameBody {

  public EndBody() {
    super(0x17);
  }

  public ErrorBody getError() {
    return getError(0);
  }
}
