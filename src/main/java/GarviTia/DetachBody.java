/*
 * Reads and writes the detach frame's fields by position: 0 is the handle as a uint, 1 is closed
 * as a boolean, and 2 is read back as an ErrorBody.
 */
package GarviTia;

/**
 * The AMQP 1.0 detach performative (0x16): handle, closed, error.
 */
public class DetachBody extends FrameBody {

  public DetachBody() {
    super(0x16);
  }

  public long getHandle() {
    return getNumber(0, 0);
  }

  public void setHandle(long handle) {
    setItem(createUInt(handle), 0);
  }

  public void setClosed(boolean closed) {
    setItem(createBoolean(closed), 1);
  }

  public ErrorBody getError() {
    return getError(2);
  }
}
