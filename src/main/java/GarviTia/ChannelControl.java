/*
 * The operations a host calls on a data channel: switching it on or off and sending bytes. It also
 * relays status, messages and records to the listener, and commits, rolls back or closes the
 * stream.
 */
package GarviTia;

/**
 * A data channel as its host drives it: activation, data out, and what arrives forwarded to the
 * listener.
 */
interface ChannelControl {
  boolean isActive();

  void setActive(boolean active);

  void writeData(byte[] data);

  void forwardStatus(int code, String message);

  void forwardMessage(String message);

  void forwardRecord(byte[] payload, String entity, String rowNumber, String mode, boolean[] changes);

  void commitChanges();

  void rollbackChanges();

  void closeStream();
}
