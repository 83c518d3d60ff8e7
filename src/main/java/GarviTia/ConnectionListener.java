/*
 * Declares the callbacks a transport connection raises over its life, each naming its URL;
 * connect, disconnect and error events also carry the connection ID and host. Answers to the
 * host-key and incoming-request questions go back through one-element boolean arrays instead of
 * return values.
 */
package GarviTia;

/**
 * Receives the events of a transport connection: connect, disconnect, errors, host keys,
 * incoming requests, data, status and messages.
 */
public interface ConnectionListener {
  void onConnected(String url, int connectionID, String host);

  void onDisconnected(String url, int connectionID, String host);

  void onError(String url, int connectionID, String host);

  /** Sets result[0] to accept the server's host key. */
  void approveHostKey(String serverId, byte[] hostkey, String keyid, String hostKeyFingerprint, String expirationMinutes,
      boolean[] result);

  /** Sets result[0] to accept the request. */
  void onIncomingRequest(String url, int connectionID, boolean[] result);

  /**
   * Only the len bytes of b starting at off belong to the event.
   */
  void onDataReceived(String url, byte[] b, int off, int len);

  void onDataSent(String url, byte[] b, int off, int len);

  void onStatus(String url, int level, String message, String exception);

  void onMessage(Object sender, String message);
}
