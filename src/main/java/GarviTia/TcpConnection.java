/*
 * Wraps one java.net.Socket: setConnected opens it, plain or over TLS, and releaseResources closes
 * it. The other methods use socketOpen to decide whether the channel is usable. Reading is
 * pull-based: a caller loops on doEvents or pollSocket, each poll waits MaxTimeout milliseconds,
 * and the received bytes pass through processIncomingData to writeBytes, which is empty here. All
 * writes, both raw ones and the terminated text records of sendFlag, commit and rollback, go
 * through sendBytes. resetEventLoop must run before a wait under lock, so that the event thread
 * and the timeout clock are set.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A client TCP connection that subclasses drive: a blocking socket read in short polls
 * (pollSocket hands what arrived to processIncomingData), optionally over TLS. The thread that
 * starts an operation (resetEventLoop) is the event thread; a blocking wait run under lock fails
 * once the operation has taken longer than Timeout seconds (0 waits without limit).
 *
 * As a data channel, it writes bytes and text records to a target (node id and handle): a record
 * ends with the terminator byte, and in block mode data goes out as it is, otherwise ended by the
 * terminator too. What arrives goes to writeBytes, flagged as text outside block mode. As an
 * accepted server socket, it reads a stream for the session of its connectionContext.
 */
public class TcpConnection extends AmqpConstants {
  /**
   * Set only by resetEventLoop; pollSocket drains the callback queue only when it runs on this
   * thread.
   */
  protected Thread eventThread;
  protected Exception lastError;
  private Runnable callbackQueue;
  private Socket socket;
  private InputStream input;
  private OutputStream output;
  /**
   * One 64 KiB buffer is reused by every read, which is why each read hands on a copy of just the
   * bytes received.
   */
  private final byte[] readBuffer = new byte[65536];
  private String remoteHost = "";
  private int remotePort;
  /**
   * In seconds; it is compared against milliseconds in pollSocket after multiplying by 1000.
   */
  private int timeout = 60;
  private int connectTimeout;
  private int idleTimeout;
  /**
   * In milliseconds, passed to setSoTimeout on every poll.
   */
  private int maxTimeout = 15;
  private int logLevel = 1;
  private boolean sslEnabled;
  /**
   * Holds only the length of the last sendBytes call, not a running total.
   */
  private int bytesWritten;
  private long eventLoopStart;
  private final String channelName;
  private boolean blockMode;
  /**
   * Only the low 8 bits are sent, so a value above 255 is truncated when cast to byte.
   */
  private int terminator = '\n';
  private int stream;
  private String localNodeId = "";
  private int localHandle;
  private String targetNodeId = "";
  private int targetHandle;

  /** The buffer an accepted connection starts with. */
  public static byte[] DEFAULT_BUFFER = new byte[0];

  /** The session an accepted connection serves; the host that accepts it sets the session. */
  public static class Context {
    public SessionEntry session;

    public SessionEntry getSession() {
      return session;
    }
  }

  protected Context connectionContext = new Context();

  /** The listener belongs to the subclass; lock is a monitor of the connection's own. */
  public TcpConnection(Object listener, Object name) {
    super(new Object());
    // A null name becomes "", so getChannelName never returns null.
    channelName = name == null ? "" : name.toString();
  }

  /** A connection over a socket a server accepted. */
  public TcpConnection(Object listener, Socket accepted, Object name) {
    this(listener, name);
    // The streams are taken before socket is assigned, so if getting them fails, the connection
    // stays not connected.
    try {
      input = accepted.getInputStream();
      output = accepted.getOutputStream();
    } catch (IOException e) {
      throw new AmqpException(e, 1120, AmqpException.describe(e));
    }
    socket = accepted;
    remoteHost = accepted.getInetAddress().getHostAddress();
    remotePort = accepted.getPort();
  }

  /** Called by a callback queue so that pollSocket drains it on the event thread. */
  void registerCallbackQueue(Runnable queue) {
    callbackQueue = queue;
  }

  public boolean isConnected() {
    return socketOpen();
  }

  // Subclasses give isConnected their own meaning; the socket's state is read here.
  private boolean socketOpen() {
    return socket != null && !socket.isClosed();
  }

  /** Opens the socket to RemoteHost:RemotePort (true) or closes it (false). */
  public void setConnected(boolean value) {
    if (!value) {
      releaseResources();
      return;
    }
    try {
      Socket s = new Socket();
      // connectTimeout is in seconds; 0 passes 0 ms, which Socket.connect treats as no limit.
      s.connect(new InetSocketAddress(remoteHost, remotePort), connectTimeout * 1000);
      if (sslEnabled) {
        // The TLS socket is layered over the connected one with autoClose true, so closing it also
        // closes the underlying socket.
        s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, remoteHost, remotePort, true);
        SSLParameters params = ((SSLSocket) s).getSSLParameters();
        // HTTPS endpoint identification makes the handshake check the server certificate's host
        // name against RemoteHost.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) s).setSSLParameters(params);
        ((SSLSocket) s).startHandshake();
      }
      // Disables Nagle's algorithm so short terminated records go out at once instead of waiting
      // to be coalesced.
      s.setTcpNoDelay(true);
      input = s.getInputStream();
      output = s.getOutputStream();
      // Assigned last, so isConnected stays false until both streams are ready.
      socket = s;
    } catch (IOException e) {
      // Listeners hear the failure with code 1120 before the same failure is thrown to the caller.
      fireConnected(1120, AmqpException.describe(e));
      throw new AmqpException(e, 1120, AmqpException.describe(e));
    }
    fireConnected(0, "OK");
  }

  public void connect() {
    setConnected(true);
  }

  public void connect(String host, int port) {
    setRemoteHost(host);
    setRemotePort(port);
    connect();
  }

  public void disconnect() {
    setConnected(false);
  }

  public void close() {
    releaseResources();
  }

  public void reset() {
    resetState();
  }

  /**
   * Restores the connection settings only; the socket, MaxTimeout and the channel fields are left
   * as they are, and reset(boolean, boolean) clears the channel fields.
   */
  protected void resetState() {
    remoteHost = "";
    remotePort = 0;
    timeout = 60;
    connectTimeout = 0;
    idleTimeout = 0;
    logLevel = 1;
    sslEnabled = false;
  }

  /** Closes the socket; errors while closing are ignored. */
  public void releaseResources() {
    if (socket == null) return;
    try {
      socket.close();
    } catch (IOException e) {
      // Already closed.
    }
    // Cleared so that socketOpen reports false and a second call returns at once.
    socket = null;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String value) {
    remoteHost = value;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int value) {
    remotePort = value;
  }

  /** Seconds an operation may block; 0 means non-blocking sends and no limit on waits. */
  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int value) {
    timeout = value;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  /** Seconds the peer may stay silent; 0 for none. */
  public int getIdleTimeout() {
    return idleTimeout;
  }

  /** Milliseconds one socket poll waits for data. */
  public void setMaxTimeout(int value) {
    maxTimeout = value;
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int value) {
    logLevel = value;
  }

  public boolean isSslEnabled() {
    return sslEnabled;
  }

  /** Moves RemotePort to the TLS or plain default port of the protocol; none here. */
  public void adjustPortForTls() {
  }

  /** The connection properties IdleTimeout, ConnectTimeout and SSLEnabled; others go on down. */
  protected String config(ParamRequest request) {
    if (request.hasName("IdleTimeout")) {
      // A get returns the value as text, such as "0" for the default IdleTimeout; a set falls
      // through to return "".
      if (request.isGet()) return idleTimeout + "";
      idleTimeout = request.getInt();
    } else if (request.hasName("ConnectTimeout")) {
      if (request.isGet()) return connectTimeout + "";
      connectTimeout = request.getInt();
    } else if (request.hasName("SSLEnabled")) {
      if (request.isGet()) return sslEnabled + "";
      sslEnabled = request.getBoolean();
      // Called after every set of SSLEnabled, so that an override can move the port; here it does
      // nothing.
      adjustPortForTls();
    } else {
      return getOrSetProperty(request);
    }
    return "";
  }

  /** Writes all the bytes; the socket blocks, so a write is never partial. */
  public void sendBytes(byte[] data) {
    // Checked before touching the stream so a closed connection fails with 1117 instead of an I/O
    // error.
    if (!socketOpen()) throw new AmqpException(1117, "Not connected.");
    try {
      output.write(data);
      output.flush();
      bytesWritten = data.length;
    } catch (IOException e) {
      // A failed write closes the socket, so later calls see "Not connected." instead of retrying
      // a broken stream.
      releaseResources();
      throw new AmqpException(e, 1120, AmqpException.describe(e));
    }
  }

  public int getBytesWritten() {
    return bytesWritten;
  }

  public boolean isWritable() {
    return socketOpen();
  }

  /**
   * Drains queued callbacks when on the event thread, then waits up to MaxTimeout ms for data and
   * hands what arrived to processIncomingData. End of stream closes the socket and raises
   * disconnected.
   */
  public void pollSocket() {
    // Queued callbacks run before the connection check, so they still run on the event thread when
    // no data arrives.
    if (callbackQueue != null && OidTable.currentThread() == eventThread) callbackQueue.run();
    if (!socketOpen()) throw new AmqpException(1117, "Not connected.");
    // Only a wait that holds lock is limited. With Timeout 60 and eventLoopStart 61 s ago, this
    // throws 201. Before the first resetEventLoop, eventLoopStart is 0, so a poll under lock fails
    // at once.
    if (timeout > 0 && Thread.holdsLock(lock) && System.currentTimeMillis() - eventLoopStart > timeout * 1000L)
      throw new AmqpException(201, "Timeout; the operation did not complete in " + timeout + " seconds.");
    int n;
    try {
      // Set on every poll so a new MaxTimeout applies to the next read; 0 would make the read
      // block with no limit.
      socket.setSoTimeout(maxTimeout);
      n = input.read(readBuffer);
    } catch (SocketTimeoutException e) {
      return;
    } catch (IOException e) {
      releaseResources();
      fireDisconnected(1120, AmqpException.describe(e));
      return;
    }
    // -1 means the peer closed its side.
    if (n < 0) {
      releaseResources();
      fireDisconnected(1120, "Connection dropped by remote host.");
      return;
    }
    // Copied because readBuffer is overwritten by the next read.
    processIncomingData(Arrays.copyOf(readBuffer, n), false);
  }

  /** Hands what arrived to writeBytes, as text outside block mode. */
  public void processIncomingData(byte[] data, boolean oob) {
    // The oob flag is ignored; the text flag is the inverse of blockMode.
    writeBytes(data, !blockMode);
  }

  /** Receives the data that arrived. */
  public void writeBytes(byte[] data, boolean text) {
  }

  /** Reads what the stream has and hands it on as processIncomingData does. */
  public void readStream(InputStream in) {
    try {
      int n = in.read(readBuffer);
      // A read of 0 or -1 bytes is dropped without closing anything.
      if (n > 0) processIncomingData(Arrays.copyOf(readBuffer, n), false);
    } catch (IOException e) {
      throw new AmqpException(e, 1120, AmqpException.describe(e));
    }
  }

  /** The user of the session an accepted connection serves; null without a session. */
  public String getRemoteUser() {
    SessionEntry session = connectionContext.getSession();
    return session == null ? null : session.user;
  }

  /** A plain socket leaves nothing waiting for an acknowledgement. */
  public boolean hasPendingAcknowledgement() {
    return false;
  }

  public String getChannelName() {
    return channelName;
  }

  public void setBlockMode(boolean value) {
    blockMode = value;
  }

  public void setTerminator(int value) {
    terminator = value;
  }

  public void setStream(int value) {
    stream = value;
  }

  public void setLocalNodeId(String value) {
    localNodeId = value;
  }

  public void setLocalHandle(int value) {
    localHandle = value;
  }

  public String getTargetNodeId() {
    return targetNodeId;
  }

  public void setTargetNodeId(String value) {
    targetNodeId = value;
  }

  public int getTargetHandle() {
    return targetHandle;
  }

  public void setTargetHandle(int value) {
    targetHandle = value;
  }

  /** Writes length bytes from offset; outside block mode the terminator follows. */
  public void write(byte[] data, int offset, int length) {
    // write(data, 2, 3) with the default terminator sends data[2] to data[4] followed by the byte
    // '\n'.
    byte[] part = Arrays.copyOfRange(data, offset, offset + length);
    sendBytes(blockMode ? part : terminated(part));
  }

  private byte[] terminated(byte[] data) {
    // Every text record goes through here, so each one ends with exactly one terminator byte.
    return StringUtils2.concat(data, new byte[] {(byte) terminator});
  }

  private void sendRecord(String text) {
    sendBytes(terminated(StringUtils2.toBytes(text)));
  }

  /**
   * Opens (true) or closes the stream to the target: the record "+local:handle>target:handle/stream"
   * ("-" to close). Opening connects to RemoteHost:RemotePort first when not connected.
   */
  public void sendFlag(boolean open) {
    if (open && !isConnected()) connect();
    // Local node a, handle 1, target b, handle 2 and stream 3 give "+a:1>b:2/3" followed by the
    // terminator.
    sendRecord((open ? "+" : "-") + localNodeId + ":" + localHandle + ">" + targetNodeId + ":" + targetHandle + "/" + stream);
  }

  /** Ends the target's changes so far as one unit: the record "commit". */
  public void commit() {
    sendRecord("commit");
  }

  /** Drops the target's changes since the last commit: the record "rollback". */
  public void rollback() {
    sendRecord("rollback");
  }

  /** Returns to stream 0; forgets the target and the local node and handle when asked. */
  public void reset(boolean target, boolean local) {
    // The stream is always reset; the target and local identities are cleared only on request.
    stream = 0;
    if (target) {
      targetNodeId = "";
      targetHandle = 0;
    }
    if (local) {
      localNodeId = "";
      localHandle = 0;
    }
  }

  public void doEvents() {
    pollSocket();
  }

  /** Makes the calling thread the event thread and starts the operation's clock. */
  public void resetEventLoop() {
    // Setting eventLoopStart here starts the clock that pollSocket checks for Timeout.
    eventThread = OidTable.currentThread();
    lastError = null;
    eventLoopStart = System.currentTimeMillis();
  }

  protected void waitForCallbacks() {
  }

  /** Records the error for waiting threads and raises it to the caller. */
  public void handleException(Exception e) {
    // lastError is kept until the next resetEventLoop; an exception that is not an AmqpException
    // is wrapped before being thrown.
    lastError = e;
    throw e instanceof AmqpException ? (AmqpException) e : new AmqpException(e);
  }

  public void fireConnected(int code, String description) {
  }

  public void fireConnectionStatus(String line, int code, String description, String token) {
  }

  public void fireDisconnected(int code, String description) {
  }

  public void fireError(int code, String description) {
  }

  public void fireReadyToSend() {
  }

  public void fireLog(int level, String message, String logType) {
  }
}
