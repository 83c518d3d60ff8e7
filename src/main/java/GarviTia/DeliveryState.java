/*
 * Maps an AMQP delivery outcome between its encoded fields and plain properties. The package
 * constructor decodes an outcome taken from a disposition, toValue encodes one, and copyFrom
 * copies every field, editable included. Only the fields that belong to the current state are read
 * or written; the other fields keep their defaults.
 */
package GarviTia;

/**
 * The outcome of a delivery: state 0 accepted, 1 rejected (with an error condition and
 * description), 2 released, 3 modified (delivery-failed, undeliverable-here, message-annotations).
 * On the wire it is the AMQP 1.0 outcome 0x24 + state.
 */
public class DeliveryState {
  /**
   * Defaults to 0, accepted.
   */
  private int state;
  private String errorCondition = "";
  private String errorDescription = "";
  private boolean deliveryFailed;
  private boolean undeliverableHere;
  private boolean editable;
  private EncodedValue messageAnnotations;

  public DeliveryState() {
  }

  /** Reads an outcome as a disposition carries it. */
  DeliveryState(EncodedValue outcome) {
    FrameBody fields = new FrameBody();
    fields.copyFrom(outcome);
    // The descriptor code minus 0x24 gives the state; for example, 0x25 gives 1, rejected.
    state = (int) fields.getDescriptorCode() - 0x24;
    if (state == 1) {
      ErrorBody error = fields.getError(0);
      if (error != null) {
        errorCondition = error.getCondition();
        // A missing description becomes "", so a decoded state holds no null here.
        errorDescription = StringUtil.orDefault(error.getDescription(), "");
      }
    } else if (state == 3) {
      deliveryFailed = fields.getFlag(0);
      undeliverableHere = fields.getFlag(1);
      // Annotations are optional; without field 2 they stay null and getMessageAnnotations returns
      // "".
      if (fields.has(2)) messageAnnotations = fields.getItem(2);
    }
  }

  EncodedValue toValue() {
    FrameBody outcome = new FrameBody(0x24 + state);
    // A rejected outcome with no condition is sent without an error field, and an empty
    // description is sent as absent rather than as "".
    if (state == 1 && !StringUtil.isNullOrEmpty(errorCondition)) {
      outcome.setItem(new ErrorBody(errorCondition, StringUtil.isNullOrEmpty(errorDescription) ? null : errorDescription), 0);
    } else if (state == 3) {
      // A modified outcome always writes both flags, even when they are false.
      outcome.setItem(EncodedValue.createBoolean(deliveryFailed), 0);
      outcome.setItem(EncodedValue.createBoolean(undeliverableHere), 1);
      if (messageAnnotations != null) outcome.setItem(messageAnnotations, 2);
    }
    return outcome;
  }

  public void reset() {
    // Copying from a fresh instance restores every field that copyFrom handles to its default.
    copyFrom(new DeliveryState());
  }

  public void copyFrom(DeliveryState other) {
    state = other.state;
    errorCondition = other.errorCondition;
    errorDescription = other.errorDescription;
    deliveryFailed = other.deliveryFailed;
    undeliverableHere = other.undeliverableHere;
    editable = other.editable;
    // The annotation value is shared by reference between the two states.
    messageAnnotations = other.messageAnnotations;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getErrorCondition() {
    return errorCondition;
  }

  public void setErrorCondition(String errorCondition) {
    this.errorCondition = errorCondition;
  }

  public String getErrorDescription() {
    return errorDescription;
  }

  public void setErrorDescription(String errorDescription) {
    this.errorDescription = errorDescription;
  }

  public boolean isDeliveryFailed() {
    return deliveryFailed;
  }

  public void setDeliveryFailed(boolean deliveryFailed) {
    this.deliveryFailed = deliveryFailed;
  }

  public boolean isUndeliverableHere() {
    return undeliverableHere;
  }

  public void setUndeliverableHere(boolean undeliverableHere) {
    this.undeliverableHere = undeliverableHere;
  }

  /** The message-annotations of a modified outcome as JSON, simplified or typed; "" when none. */
  public String getMessageAnnotations(boolean simplifiedJson) {
    return messageAnnotations == null ? "" : AmqpDelivery.toJson(messageAnnotations, simplifiedJson).toString();
  }

  public void setMessageAnnotations(String json) {
    messageAnnotations = StringUtil.isNullOrEmpty(json) ? null : AmqpDelivery.fromJson(json);
  }

  /** Set while the listener may choose the outcome of a received message. */
  public void setEditable(boolean editable) {
    this.editable = editable;
  }
}
