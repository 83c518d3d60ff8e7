/*
 * Callback target for what a channel forwards; each record carries its node, handle, entity, row
 * number, mode and change flags.
 */
package GarviTia;

/**
 * Receives the status, messages and records a data channel forwards.
 */
interface ChannelDataListener {
  void onStatus(int code, String message);

  void onMessage(String channel, int handle, String message);

  void onRecord(String nodeId, int handle, byte[] payload, String entity, String rowNumber, String mode, boolean[] changes);
}
