/*
 * Reads the outcome code of a sasl-outcome frame body from item 0, giving -1 when that item is
 * absent.
 */
package GarviTia;

/**
 * The AMQP 1.0 sasl-outcome frame body (0x44): code, additional-data.
 */
public class SaslOutcome extends FrameBody {

  public SaslOutcome() {
    super(0x44);
  }

  /** 0 ok, 1 auth, 2 sys, 3 sys-perm, 4 sys-temp; -1 when absent. */
  @Override
  public int getCode() {
    return (int) getNumber(0, -1);
  }
}
