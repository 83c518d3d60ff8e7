/*
 * Declares the calls a host makes on one connection and the calls that connection uses to pass its
 * output on. The arguments of sendColumns and sendIndexInfo match ConnectionHost's onData and
 * onIndexInfo after the connection name, and sendRows carries a database name and suggestions in
 * addition.
 */
package GarviTia;

/**
 * A server connection as its host drives it: the busy flag, and the packets, results, notices,
 * warnings and errors it passes to the host.
 */
interface ConnectionHandler {
  void setFlagged(boolean value);

  boolean isFlagged();

  void updateFlags();

  void sendMessage(int depth, String message);

  void flushConnection();

  void handlePacket(byte[] data, boolean modifyBytes);

  void logWarning(int code, String message);

  void logError(int code, String message);

  void sendColumns(byte[] columnData, String sql, String catalog, String schema, boolean[] canDoArray);

  void sendNotice(String notice);

  void sendRows(String dbName, byte[] resultData, String sql, String catalog, String suggestions, boolean[] canDoArray);

  void sendResultMessage(String dbName, String message);

  void sendIndexInfo(String dbName, String sql, String catalog, int[] recCsn, String[] keyValues, String[] suggestions,
      String[] uidCSNs);
}
