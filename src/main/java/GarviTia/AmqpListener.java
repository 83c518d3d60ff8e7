package GarviTia;

/**
 * The events of an AmqpConnection. Sessions and links are named and given with their index in
 * the connection's lists; delivery ids are decimal text.
 */
public interface AmqpListener {
  void onConnected(int statusCode, String description);

  void onConnectionStatus(String connectionEvent, int statusCode, String description);

  void onDisconnected(int statusCode, String description);

  void onError(int errorCode, String description);

  void onLog(int logLevel, String message, String logType);

  /** A link's ability to send changed. */
  void onLinkFlow(String linkName, int linkIndex);

  /** A message arrived; the listener may put the outcome (0 accepted ... 3 modified) in state[0]. */
  void onMessageIn(String sessionName, int sessionIndex, String linkName, int linkIndex, String deliveryId, int[] state);

  /** A sent message is settled. */
  void onMessageOut(String sessionName, int sessionIndex, String linkName, int linkIndex, String deliveryId);

  /** A delivery state was sent (direction 0) or received from the peer (1). */
  void onMessageOutcome(String sessionName, int sessionIndex, String linkName, int linkIndex, String deliveryId, int direction, int state);
}
