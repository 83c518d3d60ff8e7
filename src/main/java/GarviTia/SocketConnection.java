package GarviTia;

import java.io.InputStream;
import java.net.Socket;

public class SocketConnection extends TcpConnection implements ConnectionHandler, Cloneable {
  private ConnectionHost owner = null;
  private int pendingFlags = 0;
  protected boolean busy = false;
  protected String connectionName = null;

  /**
   * Every instance starts with a reference to the same static DEFAULT_BUFFER array, not a copy,
   * until setBuffer replaces it.
   */
  private byte[] buffer = GarviTia.SocketConnection.DEFAULT_BUFFER;

  /**
   * Create an instance of a Connection to manage socket communication.
   */
  SocketConnection(ConnectionHost server, Socket con, Object id,
      String connectionName) {
    // The base class gets null as its first argument; all callbacks go through owner instead.
    super(null, con, id);
    owner = server;
    this.connectionName = connectionName;
  }
  
  public void setStatus(String status){
    // Status is stored on the session, so without a session setStatus does nothing.
    if (connectionContext.getSession() != null){
      connectionContext.getSession().setStatus(status);
    }
  }
  
  public String getStatus(){
    if (connectionContext.getSession() != null){
      return connectionContext.getSession().getStatus();
    }
    // "*" stands for the status when there is no session.
    return "*";
  }

  /**
   * Flag the connection to indicate that it is busy.
   */
  @Override
  public void setFlagged(boolean value) {
    busy = value;
  }

  /**
   * Returns true if the connection is busy and false otherwise.
   */
  @Override
  public boolean isFlagged() {
    return busy;
  }

  /**
   * Reads from the given input stream.
   */
  public void readFrom(InputStream sockStream) {
    readStream(sockStream);
  }

  /**
   * Returns the name of this connection.
   */
  public String getName() {
    return connectionName;
  }
  
  public byte[] getBuffer() {
    return buffer;
  }

  public void setBuffer(byte[] ref) {
    buffer = ref;
  }
  
  public String getUserName() {
    return getRemoteUser();
  }

  @Override
  public void updateFlags() {
    // compute flags
    pendingFlags = hasPendingAcknowledgement() ? 16 : 0;
  }

  @Override
  public void sendMessage(int depth, String message) {
    owner.onMessage(connectionName, depth, message);
  }

  @Override
  public void flushConnection() {
    owner.onFlush(connectionName);
  }

  @Override
  public void handlePacket(byte[] data, boolean modifyBytes) {
    // while the flag is set, a single packet starting with these bytes is dropped
    if (pendingFlags > 0 && data[0] == 0x14 && data[1] == 0x00 && data[2] == 0x00 && data[3] == 0x0C) {
      pendingFlags = 0;
      return;
    }
      
    // The flag is cleared on every packet, so only the packet right after updateFlags can be
    // dropped.
    pendingFlags = 0;
    owner.onPacket(connectionName, data, modifyBytes);
  }

  @Override
  public void logWarning(int code, String message) {
    owner.onWarning(connectionName, code, message);
  }

  @Override
  public void logError(int code, String message) {
    owner.onError(connectionName, code, message);
  }

  @Override
  public void sendColumns(byte[] columnData, String sql, String catalog, String schema, boolean[] canDoArray) {
    owner.onData(connectionName, columnData, sql, catalog, schema, canDoArray);
  }
  
  @Override
  public void sendNotice(String notice){
    owner.onNotice(connectionName, notice);
  }

  @Override
  public void sendRows(String dbName, byte[] resultData, String sql, String catalog, String suggestions, boolean[] canDoArray) {
    owner.onData(connectionName, resultData, sql, catalog, suggestions, canDoArray);
  }
  
  @Override
  public void sendResultMessage(String dbName, String message){
    owner.onNotice(connectionName, message);
  }

  @Override
  public void sendIndexInfo(String dbName, String sql, String catalog, int[] recCsn, String[] keyValues, String[] suggestions, String[] uidCSNs) {
    owner.onIndexInfo(connectionName, sql, catalog, recCsn, keyValues, suggestions, uidCSNs);
  }

  /**
   * Connections cannot be cloned.
   */
  @Override
  public Object clone() {
    // Always throws, with code 702, so a connection can never be cloned.
    throw new AmqpException(702, "Clone is not supported by Connection.");
  }
}
