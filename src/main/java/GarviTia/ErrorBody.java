/*
 * Builds and reads an AMQP error list through FrameBody's positional fields: condition at 0,
 * description at 1, info at 2.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * The AMQP 1.0 error (amqp:error:list, 0x1d): condition (symbol), description (string) and info
 * (fields).
 */
public class ErrorBody extends FrameBody {

  public ErrorBody(String condition, String description) {
    super(0x1d);
    // A null argument leaves its field unset rather than storing a value.
    if (condition != null) setItem(createSymbol(condition), 0);
    if (description != null) setItem(createString(description), 1);
  }

  public String getCondition() {
    return getText(0);
  }

  public boolean hasDescription() {
    return has(1);
  }

  public String getDescription() {
    return getText(1);
  }

  public boolean hasInfo() {
    return has(2);
  }

  public Hashtable<String, Object> getInfo() {
    return getTable(2);
  }
}
