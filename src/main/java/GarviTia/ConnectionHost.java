/*
 * Declares the callbacks through which accepted connections report to the server that owns them.
 * Message, packet, warning and error callbacks receive the connection object itself, while flush,
 * data, notice and index callbacks identify it by a name string.
 */
package GarviTia;

/**
 * The server that owns accepted connections: it receives what each passes on, by connection name.
 */
interface ConnectionHost {
  void onMessage(Object connection, int depth, String message);

  void onFlush(String connection);

  void onPacket(Object connection, byte[] data, boolean modifyBytes);

  void onWarning(Object connection, int code, String message);

  void onError(Object connection, int code, String message);

  void onData(String connection, byte[] data, String sql, String catalog, String schema, boolean[] canDoArray);

  void onNotice(String connection, String notice);

  void onIndexInfo(String connection, String sql, String catalog, int[] recCsn, String[] keyValues, String[] suggestions,
      String[] uidCSNs);
}
