/*
 * A read-only view of a channel's addressing and framing settings, plus the callback that takes
 * each full block together with the sending node id and handle.
 */
package GarviTia;

/**
 * The settings of a data channel, which its host gives: the mode (2 for blocks), the terminator,
 * the target and local node ids and handles; it also receives the complete blocks.
 */
interface ChannelConnection {
  int getMode();

  int getTerminator();

  String getNodeId();

  int getHandle();

  String getLocalNodeId();

  int getLocalHandle();

  void dataReceived(byte[] block, String nodeId, int handle);
}
