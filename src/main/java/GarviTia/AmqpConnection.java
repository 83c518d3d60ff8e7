package GarviTia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a single AMQP connection. The AMQP connection can be used to send and receive messages.
 */
public class AmqpConnection extends TcpConnection {
  /**
   * An 8-byte header: 'AMQP', protocol id 3 (the SASL layer), then version 1.0.0. It is sent first
   * whenever authMechanism is not 0.
   */
  private static final byte[] SASL_HEADER = { 'A', 'M', 'Q', 'P', 3, 1, 0, 0 };
  /**
   * Protocol id 0 selects plain AMQP. It is sent at connect when authMechanism is 0, or after a
   * successful SASL outcome.
   */
  private static final byte[] AMQP_HEADER = { 'A', 'M', 'Q', 'P', 0, 1, 0, 0 };

  private AmqpListener listener; // Event handler.
  private AmqpCallbackQueue callbackQueue = null; // Holds events raised outside the event thread.
  private String userName = "";
  private String password = "";
  private String authorizationIdentity = "";
  /**
   * The idle deadline is in wall-clock milliseconds. Every received frame, heartbeats included,
   * moves it to now plus (IdleTimeout + 1) seconds; for example, 30 gives now plus 31000 ms.
   */
  private long idleDeadline = 0;
  /**
   * sendFrame pushes this to now plus half the peer's idle timeout (30000 ms gives 15000), so
   * doEvents sends a heartbeat only on an otherwise quiet connection.
   */
  private long nextHeartbeatTime = 0;
  private String containerId = "";
  /**
   * The constructor calls resetState, which replaces this with 0x7FFFFFFF. That is the effective
   * default.
   */
  private long maxFrameSize = 0xFFFFFFFFL;
  /**
   * This is -1 until the peer's open frame arrives, then the smaller of the peer's max-frame-size
   * and maxFrameSize. nextTransferFrame caps chunks only while it is positive.
   */
  private long peerMaxFrameSize = -1;
  /**
   * resetState, called from the constructor, replaces this with 0x7FFFFFFF.
   */
  private long maxLinkCountPerSession = 0xFFFFFFFFL;
  private int maxSessionCount = 0xFFFF;
  /**
   * This is -1 until the peer's open frame arrives, then the smaller of the peer's channel-max and
   * maxSessionCount.
   */
  private int peerMaxSessionCount = -1;
  private int authMechanism = 2;
  /**
   * The peer's idle-time-out in milliseconds. A value of 0 or -1 sends no heartbeats.
   */
  private long remoteIdleTimeout = -1;
  // -1 none, 0 connecting, 2 waiting for the AMQP header, 3 AMQP header received, 7 open sent, 9 open,
  // 11 close sent, 13 closed, 14 SASL header sent, 15 SASL header received, 17 SASL init sent.
  private int connectionState = -1;
  /**
   * The search for a free local channel starts here and wraps modulo 0xFFFF.
   */
  private int nextLocalChannel = 0;
  private int operationTimeout = 60; // Operation timeout in seconds.
  private int linkMode = 0; // This link is configured to read in either rmAutomatic (0) or rmSyncGet (1) mode.
  /**
   * The search for a free link handle starts here and wraps modulo 0xFFFFFFFF.
   */
  private long nextLinkHandle = 0; // Handle of the next link.
  /**
   * While this is true, the next 8 incoming bytes are taken as a protocol header rather than a
   * frame.
   */
  private boolean awaitingHeader = false;
  private AmqpSession sessionDefaults;
  private AmqpLink linkDefaults; // Default settings to be used for newly created links.
  private DeliveryState rejectState; // User sets this property before accepting/rejecting/modifying a message.
  private ByteArrayBuilder inputBuffer; // Used to assemble the stream of received bytes into frames.
  private ByteArrayBuilder outputBuffer;
  private AmqpDelivery receivedMessage; // Last message that was received.
  private AmqpDelivery outgoingMessage; // Message to send on next sendMessage() call.
  private boolean simplifiedJsonFormat = true;
  private boolean generateMessageId = false; // If set to true, an ID will be generated for each sent message when using SendMessage.
  private boolean decodeBinaryMessage = false;
  private String binaryMessageEncoding = "utf8";
  private int terminusDurability = 0;
  private boolean sending = false;
  private String messageApplicationProperties = "";
  private String messageFilter = "";

  private String remoteProduct = "";

  /**
   * Set by any flow frame handled on an attached link. Attaching a receiver to one peer product
   * waits on it.
   */
  private boolean responseReceived = false;

  // Temporary variables, used when sending commands.
  private String pendingSessionName = "";
  private String pendingLinkName = "";
  private String pendingTarget = "";

  // Collections.
  private Vector unsettledSends; // Collection of AmqpDelivery that are sent but not settled.
  private Vector unsettledReceives; // Collection of AmqpDelivery that are received but not settled.
  private Vector links; // Collection of AmqpLink objects.
  private Vector sessions; // Collection of AmqpSession objects.

  /**
   * Initializes a new instance of AmqpConnection class.
   * @param listener Reference to the intended event handler.
   * @param connectionName String representing a name that can be used later to identify this item.
   */
  public AmqpConnection(Object listener, Object connectionName) {
    super(listener, connectionName);
    // A listener that is not an AmqpListener still reaches the base class, but no AMQP event is
    // raised for it.
    if(listener instanceof AmqpListener) this.listener = (AmqpListener)listener;

    unsettledSends = new Vector();
    unsettledReceives = new Vector();
    sessionDefaults = new AmqpSession();
    linkDefaults = new AmqpLink();
    rejectState = new DeliveryState();
    inputBuffer = new ByteArrayBuilder();
    outputBuffer = new ByteArrayBuilder();
    links = new Vector();
    sessions = new Vector();
    receivedMessage = null;
    // Must run after every collection and default above exists, because it clears and resets them.
    // It also overrides the field initializers.
    resetState();
    callbackQueue = new AmqpCallbackQueue(this);
    setMaxTimeout(15);
  }

  /**
   * Indicates whether AmqpClient is connected to AMQP peer.
   * @return True if AmqpClient is connected to AMQP peer; otherwise, false.
   */
  @Override
  public boolean isConnected() {
    // Both checks are needed. The socket alone is already up during the header and SASL exchange,
    // and state 9 alone can outlast a dropped socket.
    return connectionState == 9 && super.isConnected();
  }

  /**
   * Connects or disconnects.
   */
  @Override
  public void setConnected(boolean value) {
    // Connecting while connected is rejected in performAction. Disconnecting while not connected
    // does nothing.
    if(value) connect(getRemoteHost(), getRemotePort());
    else if(isConnected()) disconnect();
  }

  /**
   * Container id sent in the open frame. A unique id is generated on connect when it is empty.
   * @return The container id.
   */
  public String getContainerId() {
    return containerId;
  }

  /**
   * Container id sent in the open frame. A unique id is generated on connect when it is empty.
   * @param value The container id.
   */
  public void setContainerId(String value) {
    containerId = value;
  }

  /**
   * A reference to the most recently received AMQP message.
   * @return AmqpDelivery object representing the last message received.
   */
  public AmqpDelivery getReceivedMessage() {
    return receivedMessage;
  }

  /**
   * A reference to the AMQP message that will be sent when the sendMessage method is called.
   * @return AmqpDelivery object representing the outgoing message.
   */
  public AmqpDelivery getOutgoingMessage() {
    return outgoingMessage;
  }

  /**
   * Sets OutgoingMessage property.
   * @param value AmqpDelivery representing the new outgoing message.
   */
  public void setOutgoingMessage(AmqpDelivery value) {
    outgoingMessage = value;
  }

  /**
   * Collection of AmqpDelivery objects that have been received but not yet settled.
   * @return Vector of AmqpDelivery objects that have been received but not yet settled.
   */
  public Vector getUnsettledReceives() {
    return unsettledReceives;
  }

  /**
   * Collection of all links currently attached.
   * @return Vector of all links currently attached.
   */
  public Vector getLinks() {
    return links;
  }

  /**
   * The maximum frame size that this endpoint can send or receive. Frames whose length exceeds this value must not be sent.
   * @return Maximum frame size.
   */
  public long getMaxFrameSize() {
    return maxFrameSize;
  }

  /**
   * The maximum frame size that this endpoint can send or receive. Frames whose length exceeds this value must not be sent.
   * @param value The new maximum frame size.
   */
  public void setMaxFrameSize(long value) {
    maxFrameSize = value;
  }

  /**
   * Maximum number of links that can be created per session (sent as handle-max in the begin frame).
   * @return Maximum number of links that can be created per session.
   */
  public long getMaxLinkCountPerSession() {
    return maxLinkCountPerSession;
  }

  /**
   * Maximum number of links that can be created per session (sent as handle-max in the begin frame).
   * @param value The new maximum number of links that can be created per session.
   */
  public void setMaxLinkCountPerSession(long value) {
    maxLinkCountPerSession = value;
  }

  /**
   * Maximum number of sessions that can be used per connection.
   * @return Maximum number of sessions that can be used per connection.
   */
  public int getMaxSessionCount() {
    return maxSessionCount;
  }

  /**
   * Maximum number of sessions that can be used per connection.
   * @param value Maximum number of sessions that can be used per connection.
   */
  public void setMaxSessionCount(int value) {
    maxSessionCount = value;
  }

  /**
   * Type of authentication mechanism to use: 0 (no SASL), 1 (ANONYMOUS), 2 (PLAIN, default) or 3 (EXTERNAL).
   * For PLAIN, the user name/password must be defined using the Username/Password properties of this class.
   * @return Type of authentication mechanism to use.
   */
  public int getAuthMechanism() {
    return authMechanism;
  }

  /**
   * Type of authentication mechanism to use: 0 (no SASL), 1 (ANONYMOUS), 2 (PLAIN, default) or 3 (EXTERNAL).
   * For PLAIN, the user name/password must be defined using the Username/Password properties of this class.
   * @param value Type of authentication mechanism to use.
   */
  public void setAuthMechanism(int value) {
    authMechanism = value;
  }

  /**
   * Password used for PLAIN authentication.
   * @return Password used for PLAIN authentication.
   */
  public String getPassword() {
    return password;
  }

  /**
   * Password used for PLAIN authentication.
   * @param value Password used for PLAIN authentication.
   */
  public void setPassword(String value) {
    password = value;
  }

  /**
   * User name used for PLAIN authentication.
   * @return User name to login to the AMQP server.
   */
  public String getUserName() {
    return userName;
  }

  /**
   * User name used for PLAIN authentication.
   * @param value User name to login to the AMQP server.
   */
  public void setUserName(String value) {
    userName = value;
  }

  /**
   * Collection of all sessions corresponding to this connection.
   * @return Collection of all sessions corresponding to this connection.
   */
  public Vector getSessions() {
    return sessions;
  }

  /**
   * Collection of AmqpDelivery objects that are sent but not yet settled.
   * @return Collection of AmqpDelivery objects that are sent but not yet settled.
   */
  public Vector getUnsettledSends() {
    return unsettledSends;
  }

  /**
   * Operation timeout in seconds.
   * @return Operation timeout in seconds.
   */
  public int getOperationTimeout() {
    return operationTimeout;
  }

  /**
   * Operation timeout in seconds.
   * @param value Operation timeout in seconds.
   */
  public void setOperationTimeout(int value) {
    operationTimeout = value;
  }

  /**
   * Operating mode for newly-created receiver links: rmAutomatic (0, default) or rmSyncGet (1).
   * In rmSyncGet mode, use receiveMessage() to actively receive a message.
   * @return Operating mode for the newly-created receiver links.
   */
  public int getLinkMode() {
    return linkMode;
  }

  /**
   * Operating mode for newly-created receiver links: rmAutomatic (0, default) or rmSyncGet (1).
   * In rmSyncGet mode, use receiveMessage() to actively receive a message.
   * @param value Operating mode for the newly-created receiver links.
   */
  public void setLinkMode(int value) {
    linkMode = value;
  }

  /**
   * Specifies whether JSON is handled in simplified format.
   * @param value True to use the simplified JSON format; otherwise, false.
   */
  public void setSimplifiedJsonFormat(boolean value) {
    simplifiedJsonFormat = value;
  }

  /**
   * Specifies whether JSON is handled in simplified format.
   * @return True if the simplified JSON format is used; otherwise, false.
   */
  public boolean isSimplifiedJsonFormat() {
    return simplifiedJsonFormat;
  }

  /**
   * Specifies whether the incoming message body has to be binary or string.
   * @return The incoming message body has to be binary or string.
   */
  public boolean isDecodeBinaryMessage() {
    return decodeBinaryMessage;
  }

  /**
   * Specifies whether the incoming message body has to be binary or string.
   * @param value The new incoming message body has to be binary or string.
   */
  public void setDecodeBinaryMessage(boolean value) {
    decodeBinaryMessage = value;
  }

  /**
   * Charset used to decode binary message body.
   * @return Charset used to decode binary message body.
   */
  public String getBinaryMessageEncoding() {
    return binaryMessageEncoding;
  }

  /**
   * Sets BinaryEncoding property.
   * @param value The new charset used to decode binary message body.
   */
  public void setBinaryMessageEncoding(String value) {
    binaryMessageEncoding = value;
  }

  /**
   * Gets or sets the value of a AMQP connection property or performs a custom action.
   * @param request a ParamRequest object that represents the request.
   * @return A string representing the result returned by the custom action; otherwise empty string.
   */
  @Override
  protected String config(ParamRequest request) {
    if (request.hasName("ProtocolVersion")) {
      if (request.isGet()) return "1.0";
    }

    else if (request.hasName("LogLevel")) {
      if (request.isGet()) return getLogLevel() + "";
      else setLogLevel(request.getInt());
    }

    else if (request.hasName("MaxMessageSize")) {
      if (request.isGet()) return linkDefaults.getMaxMessageSize() + "";
      else linkDefaults.setMaxMessageSize(request.getLong());
    }

    else if (request.hasName("MaxFrameSize")) {
      // A set masks with 0x7FFFFFFF, so -1 becomes 2147483647. The value is used only by the next
      // open frame.
      if (request.isGet()) return getMaxFrameSize() + "";
      else setMaxFrameSize(request.getLong() & 0x7FFFFFFF);
    }

    else if (request.hasName("MaxSessionCount")) {
      if (request.isGet()) return getMaxSessionCount() + "";
      else setMaxSessionCount(request.getInt());
    }

    else if (request.hasName("MaxLinkCountPerSession")) {
      // A set masks with 0x7FFFFFFF, the same as MaxFrameSize. The value is sent as handle-max in
      // later begin frames.
      if (request.isGet()) return getMaxLinkCountPerSession() + "";
      else setMaxLinkCountPerSession(request.getLong() & 0x7FFFFFFF);
    }

    else if (request.hasName("DefaultSenderSettleMode")) {
      if (request.isGet()) return linkDefaults.getSenderSettleMode() + "";
      else linkDefaults.setSenderSettleMode(request.getInt());
    }

    else if (request.hasName("DefaultReceiverSettleMode")) {
      if (request.isGet()) return linkDefaults.getReceiverSettleMode() + "";
      else linkDefaults.setReceiverSettleMode(request.getInt());
    }

    else if (request.hasName("SenderSettleMode") && request.isGet()) {
      // Get-only, and the argument must name an existing link. A set falls through to the base
      // class.
      AmqpLink link = findLinkByName(request.getArgument());
      if (link == null) throw new AmqpException(202, "No link named '" + request.getArgument() + "' exists.");
      return link.getSenderSettleMode() + "";
    }

    else if (request.hasName("DefaultCredit")) {
      if (request.isGet()) return linkDefaults.getLinkCredit() + "";
      else linkDefaults.setLinkCredit((long)request.getInt());
    }

    else if (request.hasName("DefaultIncomingWindow")) {
      if (request.isGet()) return sessionDefaults.getIncomingWindow() + "";
      else sessionDefaults.setIncomingWindow((long)request.getInt());
    }

    else if (request.hasName("DefaultOutgoingWindow")) {
      if (request.isGet()) return sessionDefaults.getOutgoingWindow() + "";
      else sessionDefaults.setOutgoingWindow((long)request.getInt());
    }

    else if (request.hasName("RejectErrorCondition")) {
      if (request.isGet()) return rejectState.getErrorCondition();
      else rejectState.setErrorCondition(request.getString());
    }

    else if (request.hasName("RejectErrorDescription")) {
      if (request.isGet()) return rejectState.getErrorDescription();
      else rejectState.setErrorDescription(request.getString());
    }

    else if (request.hasName("ModifiedDeliveryFailed")) {
      if (request.isGet()) return rejectState.isDeliveryFailed() + "";
      else rejectState.setDeliveryFailed(request.getBoolean());
    }

    else if (request.hasName("ModifiedUndeliverableHere")) {
      if (request.isGet()) return rejectState.isUndeliverableHere() + "";
      else rejectState.setUndeliverableHere(request.getBoolean());
    }

    else if (request.hasName("ModifiedMessageAnnotations")) {
      if (request.isGet()) return rejectState.getMessageAnnotations(simplifiedJsonFormat);
      else rejectState.setMessageAnnotations(request.getString());
    }

    else if (request.hasName("DefaultCreditThreshold")) {
      if (request.isGet()) return linkDefaults.getCreditThreshold() + "";
      else linkDefaults.setCreditThreshold((long)request.getInt());
    }

    else if (request.hasName("SimplifiedJSONFormat")) {
      if (request.isGet()) return isSimplifiedJsonFormat() + "";
      else setSimplifiedJsonFormat(request.getBoolean());
    }

    else if (request.hasName("GenerateMessageId")) {
      if (request.isGet()) return generateMessageId + "";
      else generateMessageId = request.getBoolean();
    }

    else if (request.hasName("AuthorizationIdentity")) {
      if (request.isGet()) return authorizationIdentity;
      else authorizationIdentity = request.getString();
    }

    else if (request.hasName("DecodeBinaryMessage")) {
      if (request.isGet()) return isDecodeBinaryMessage() + "";
      else setDecodeBinaryMessage(request.getBoolean());
    }

    else if (request.hasName("BinaryMessageEncoding")) {
      if (request.isGet()) return getBinaryMessageEncoding();
      else setBinaryMessageEncoding(request.getString());
    }

    else if (request.hasName("TerminusDurability")) {
      if (request.isGet()) return terminusDurability + "";
      else terminusDurability = request.getInt();
    }

    else if (request.hasName("MessageApplicationProperties")) {
      if (request.isGet()) return messageApplicationProperties;
      else messageApplicationProperties = request.getString();
    }

    else if (request.hasName("ReceivedMessageApplicationProperties") && request.isGet()) {
      // The properties array holds names and values in alternating slots.
      String[] properties = (receivedMessage == null) ? new String[0] : receivedMessage.getApplicationProperties();
      if (properties.length == 0) return "";

      // Format properties (name=value CRLF) for return.
      String r = "";
      for (int i = 0; i < properties.length; i += 2)
        r += properties[i] + "=" + properties[i + 1] + "\r\n";
      // Drops the final CRLF, so "a=1\r\nb=2\r\n" becomes "a=1\r\nb=2".
      return StringUtil.substring(r, 0, r.length() - 2);
    }

    else if (request.hasName("MessageFilter")) {
      if (request.isGet()) return messageFilter;
      else messageFilter = request.getString();
    }

    else return super.config(request);

    // Every set, and any recognized get that did not return above, yields an empty string.
    return "";
  }

  /**
   * Resets this class's internal state.
   */
  @Override
  public void reset() {
    resetState();
  }

  /**
   * Reinitializes this object's state and settings.
   */
  @Override
  protected void resetState() {
    // Base state first, then this class's. The constructor depends on this to initialize the
    // fields.
    super.resetState();
    unsettledSends.clear();
    unsettledReceives.clear();
    userName = "";
    password = "";
    authorizationIdentity = "";
    receivedMessage = null;
    outgoingMessage = new AmqpDelivery();
    containerId = "";
    maxFrameSize = 0x7FFFFFFF;
    peerMaxFrameSize = -1;
    maxLinkCountPerSession = 0x7FFFFFFF;
    maxSessionCount = 0xFFFF;
    peerMaxSessionCount = -1;
    authMechanism = 2;
    remoteIdleTimeout = -1;
    nextLocalChannel = 0;
    nextLinkHandle = 0;
    awaitingHeader = false;
    operationTimeout = 60;
    linkMode = 0;
    rejectState.reset();
    linkDefaults.reset();
    sessionDefaults.reset();
    simplifiedJsonFormat = true;
    generateMessageId = false;
    remoteProduct = "";
    responseReceived = false;
    outgoingMessage.setConnection(this);
    // 5672 is the default AMQP port. adjustPortForTls swaps it to 5671 when TLS is on.
    setRemotePort(5672);
    setMaxTimeout(15);
    // The same reset is used on disconnect. It clears buffers, sessions, links and connectionState
    // but keeps settings such as credentials.
    resetTransientState();
  }

  /**
   * Resets transient state of this object (also used on disconnect).
   */
  private void resetTransientState() {
    inputBuffer.clear();
    outputBuffer.clear();
    links.clear();
    sessions.clear();
    // Timers start at now. The idle deadline is moved forward by the first received frame, which
    // always arrives before the connection counts as open.
    idleDeadline = System.currentTimeMillis();
    nextHeartbeatTime = System.currentTimeMillis();
    connectionState = -1;
  }

  /**
   * Closes connection.
   */
  @Override
  public void close() throws AmqpException {
		synchronized(lock) {
      // Errors from the disconnect are swallowed so that resources are still released when the
      // close handshake fails.
      try {
        setConnected(false);
      } catch (AmqpException e) {
        // Ignore errors.
      }
      releaseResources();
    }
  }

  /**
   * Connects to server using the current host and port.
   */
  @Override
  public void connect() {
    connect(getRemoteHost(), getRemotePort());
  }

  /**
   * Connects to server.
   * @param host Host name or IP address to connect to.
   * @param port Port to use.
   */
  @Override
  public void connect(String host, int port) {
    setRemoteHost(host);
    setRemotePort(port);
    // Host and port are stored first, so a later connect() reuses them.
    performAction(0);
  }

  /**
   * Disconnects from server.
   */
  @Override
  public void disconnect() throws AmqpException {
    // Sends a close and blocks until the peer's close arrives (state 13).
    performAction(6);
  }

  /**
   * Begins an AMQP session.
   * @param name The name of the Session to begin. Session names are case-sensitive.
   */
  public void beginSession(String name) {
    // The pending fields carry the arguments into performAction, which reads them under lock.
    pendingSessionName = name;
    performAction(1);
  }

  /**
   * Ends an AMQP session.
   * @param name The name of the Session to end. Session names are case-sensitive.
   */
  public void endSession(String name) {
    if (findSessionByName(name) == null) throw new AmqpException(202, "No session named '" + name + "' exists.");
    pendingSessionName = name;
    performAction(5);
  }

  /**
   * Attaches (creates) a receiver link.
   * @param sessionName The name of the Session, for the Link to be attached.
   * @param linkName The name of the Link to be attached.
   * @param source The address of the Source from which this Link will be receiving.
   */
  public void attachReceiverLink(String sessionName, String linkName, String source) {
    AmqpSession session = findSessionByName(sessionName);
    if (session == null) throw new AmqpException(202, "No session named '" + sessionName + "' exists.");
    if (findLinkByName(linkName) != null) throw new AmqpException(202, "A link named '" + linkName + "' already exists.");
    if (session.getLinkCount() > session.getHandleMax()) throw new AmqpException(603, "The maximum number of links for this session has been reached.");
    // The checks above run before the lock is taken, and performAction looks the session up again
    // by name.
    pendingSessionName = sessionName;
    pendingLinkName = linkName;
    // For a receiver link, pendingTarget carries the source address.
    pendingTarget = source;
    performAction(2);
  }

  /**
   * Attaches (creates) a sender link.
   * @param sessionName The name of the Session, for the Link to be attached.
   * @param linkName The name of the Link to be attached.
   * @param target The address of the Target to which this Link will be directed.
   */
  public void attachSenderLink(String sessionName, String linkName, String target) {
    AmqpSession session = findSessionByName(sessionName);
    if (session == null) throw new AmqpException(202, "No session named '" + sessionName + "' exists.");
    if (findLinkByName(linkName) != null) throw new AmqpException(202, "A link named '" + linkName + "' already exists.");
    if (session.getLinkCount() > session.getHandleMax()) throw new AmqpException(603, "The maximum number of links for this session has been reached.");
    pendingSessionName = sessionName;
    pendingLinkName = linkName;
    pendingTarget = target;
    performAction(3);
  }

  /**
   * Detaches an existing link.
   * @param linkName The name of the Link to be detached.
   */
  public void detachLink(String linkName) {
    if (findLinkByName(linkName) == null) throw new AmqpException(202, "No link named '" + linkName + "' exists.");
    pendingLinkName = linkName;
    performAction(4);
  }

  /**
   * Sends an AMQP message through a specific link. The sending is blocking when a timeout is set on the connection,
   * otherwise non-blocking.
   * @param linkName The name of the Link which will be used for sending.
   */
  public void sendMessage(String linkName) {
    // Validate link.
    AmqpLink link = findLinkByName(linkName);
    if (link == null) throw new AmqpException(202, "No link named '" + linkName + "' exists.");
    // Role 0 is sender and 1 is receiver. State 3 means attached.
    if (link.getRole() != 0) throw new AmqpException(202, "The specified link is a receiver link and cannot send messages.");
    if (link.getState() != 3) throw new AmqpException(202, "The specified link is not attached.");

    // Throw an exception if the link can't send.
    if (!link.canSend()) throw new AmqpException(135, link.getBlockedReason());

    // Set application-properties field and continue with send.
    outgoingMessage.setApplicationProperties(messageApplicationProperties);
    pendingLinkName = linkName;
    performAction(7);
  }

  /**
   * Receives an AMQP message through a specific link, waiting up to OperationTimeout seconds (0 waits indefinitely).
   * @param linkName The name of the Link which will be used for receiving.
   */
  public void receiveMessage(String linkName) {
    // Validate link.
    AmqpLink link = findLinkByName(linkName);
    if (link == null) throw new AmqpException(202, "No link named '" + linkName + "' exists.");
    if (link.getRole() != 1) throw new AmqpException(202, "The specified link is a sender link and cannot receive messages.");
    if (link.getState() != 3) throw new AmqpException(202, "The specified link is not attached.");
    if (link.getReceiveMode() != 1) throw new AmqpException(202, "The specified receiver link is operating in rmAutomatic (0) mode; this method is only valid rmSyncGet (1) mode.");

    // Proceed with receive.
    pendingLinkName = linkName;
    performAction(8);
  }

  /**
   * Resets the current OutgoingMessage object. Should be called after having sent the message, if you intend to send more messages.
   */
  public void resetOutgoingMessage() {
    outgoingMessage.reset();
    // The connection is set again after reset, as resetState does, so the message refers back to
    // this connection.
    outgoingMessage.setConnection(this);
  }

  /**
   * Switches between the default AMQP ports (5672 and 5671) to match the TLS setting.
   */
  @Override
  public void adjustPortForTls() {
    // Only the two default ports are swapped. Any other port is kept as set.
    if (isSslEnabled() && getRemotePort() == 5672) setRemotePort(5671);
    if (!isSslEnabled() && getRemotePort() == 5671) setRemotePort(5672);
  }

  /**
   * Processes a chunk of data that was just received.
   * @param buffer Data that was just received.
   */
  @Override
  public void processIncomingData(byte[] buffer, boolean oob) {
    // Assemble all received bytes into a completed frame and pass it to ProcessFrame.
    inputBuffer.append(buffer);
    // Loop until neither a complete frame nor a header can be taken, so one read can yield several
    // frames.
    for (;;) {
      Packet packet;
      try {
        // A null result means no complete frame is buffered yet. Any parse failure becomes an
        // AmqpException carrying the cause's text.
        packet = Packet.parse(inputBuffer);
      } catch (Exception e) {
        String err = AmqpException.getDescription(e);
        if (StringUtil.isNullOrEmpty(err)) err = e.toString();
        throw new AmqpException("Malformed AMQP message is received(" + err + ")");
      }

      if (packet != null) {
        processFrame(packet);
        continue;
      }
      // A protocol header is exactly 8 bytes. With fewer buffered, wait for more data instead of
      // guessing.
      if (awaitingHeader && inputBuffer.length() >= 8) {
        // Extract first 8 bytes.
        byte[] header = inputBuffer.getRange(0, 8);

        // Is this an AMQP header?
        if (ByteArrayBuilder.bytesEqual(header, AMQP_HEADER)) {
          // Ensure we're ready for AMQP header.
          if (connectionState != 2) {
            // Only state 2 (our AMQP header sent) accepts the peer's AMQP header.
            handleException(new AmqpException(600, "Unexpected AMQP header."));
            return;
          }
          connectionState = 3;
          logTrace("Receive AMQP Header(['A', 'M', 'Q', 'P', 0, 1, 0, 0])", "Frame");
          logInfo("AMQP Header is exchanged.");
        } else if (ByteArrayBuilder.bytesEqual(header, SASL_HEADER)) {
          // In state 2 we sent the plain AMQP header. A SASL header in reply means the peer
          // requires SASL, which is reported as an authentication failure.
          if (connectionState == 2) {
            handleException(new AmqpException(602, "Authentication failed (possible AuthScheme mismatch)."));
            return;
          }
          // Ensure we're ready for SASL header.
          else if (connectionState != 14) {
            handleException(new AmqpException(600, "Unexpected SASL header."));
            return;
          }
          // State 15 makes processFrame expect the SASL mechanisms frame next.
          connectionState = 15;
          logTrace("Receive SASL Header(['A', 'M', 'Q', 'P', 3, 1, 0, 0])", "Frame");
          logInfo("SASL Header is exchanged.");
        } else {
          handleException(new AmqpException(600, "Invalid AMQP header."));
          return;
        }

        // Header bytes are removed only after a successful match. Bytes after them may already
        // hold the next frame, so the loop goes on.
        awaitingHeader = false;
        inputBuffer.remove(0, 8); // Remove header.
        if (inputBuffer.length() != 0) continue; // Process pending data.
      }
      break;
    }
  }

  /**
   * Raises the link flow event for the specified link.
   * @param linkName Name of the link.
   */
  public void notifyLinkFlow(String linkName) {
    // On the event thread, or when there is none, the listener is called directly. Otherwise the
    // event is queued and this call blocks until it has been handled, so listeners always run on
    // one thread.
    if (eventThread == null || OidTable.currentThread() == eventThread) {
      if (listener != null) listener.onLinkFlow(linkName, indexOfLink(linkName));
    } else {
      callbackQueue.queueLinkFlow(linkName);
      waitForCallbacks();
    }
  }

  /**
   * Raises the connected event. A successful result is only reported while connected.
   * @param statusCode Status code.
   * @param description Status description.
   */
  @Override
  public void fireConnected(int statusCode, String description) {
    if (listener != null) {
      // Failures are always reported. An OK result is reported only once isConnected is true.
      if (statusCode != 0 || !description.equals("OK") || isConnected()) {
        listener.onConnected(statusCode, description);
      }
    }
  }

  /**
   * Raises the connection status event.
   * @param line Status text.
   * @param errorCode Error code.
   * @param errorDescription The error description.
   * @param token Not passed to the listener.
   */
  @Override
  public void fireConnectionStatus(String line, int errorCode, String errorDescription, String token) {
    if (listener != null) listener.onConnectionStatus(line, errorCode, errorDescription);
  }

  /**
   * Resets the transient state and raises the disconnected event.
   * @param statusCode Status or error code.
   * @param desc Status or error description.
   */
  @Override
  public void fireDisconnected(int statusCode, String desc) {
    // The reset runs before the listener, so a handler sees no stale sessions or links and a
    // connect from it is not rejected as already connected.
    resetTransientState();
    if (listener != null) listener.onDisconnected(statusCode, desc);
  }

  /**
   * Raises the error event.
   * @param statusCode Status or error code.
   * @param desc Status or error description.
   */
  @Override
  public void fireError(int statusCode, String desc) {
    if (eventThread == null || OidTable.currentThread() == eventThread) {
      if (listener != null) listener.onError(statusCode, desc);
    } else {
      callbackQueue.queueError(statusCode, desc);
      waitForCallbacks();
    }
  }

  /**
   * Flushes leftover bytes, then raises the link flow event for links whose send state changed.
   */
  @Override
  public void fireReadyToSend() {
    // Send leftover bytes first.
    try {
      // If leftovers still cannot be fully written, links stay flow controlled and no flow event
      // is raised.
      flushOutputBuffer();
    } catch (AmqpException closedException) {
      return;
    }

    for (int i = 0; i < links.size(); i++) {
      AmqpLink link = (AmqpLink)links.get(i);
      // Only links for which changeSendState reports a change are notified.
      if (link.changeSendState(3))
        notifyLinkFlow(link.getName());
    }
  }

  /**
   * Raises the log event.
   * @param level Log level.
   * @param message Message to log.
   * @param logType Type of the log entry.
   */
  @Override
  public void fireLog(int level, String message, String logType) {
    if (listener != null) listener.onLog(level, message, logType);
  }

  /**
   * Raises the message-in event. The listener may put the delivery state to send back into completionCodes[0].
   * @param sessionName Name of the related session.
   * @param linkName Name of the related link.
   * @param deliveryId Delivery id of the message.
   * @param completionCodes Receives the delivery state chosen by the listener.
   */
  public void notifyDispositionRequest(String sessionName, String linkName, String deliveryId, int[] completionCodes) {
    // Both paths finish before returning, so the caller can read completionCodes[0] afterwards
    // unless an error was recorded.
    if (eventThread == null || OidTable.currentThread() == eventThread) {
      if (listener != null) listener.onMessageIn(sessionName, indexOfSession(sessionName),
        linkName, indexOfLink(linkName), deliveryId, completionCodes);
    } else {
      callbackQueue.queueMessageIn(sessionName, linkName, deliveryId, completionCodes);
      waitForCallbacks();
    }
  }

  /**
   * Internal event, used to notify delivery settlement.
   * @param sessionName Name of the related session.
   * @param linkName Name of the related link.
   * @param deliveryId Delivery id of the message for which all remaining state is discarded and considered settled.
   */
  public void notifyMessageSent(String sessionName, String linkName, String deliveryId) {
    if (eventThread == null || OidTable.currentThread() == eventThread) {
      if (listener != null) listener.onMessageOut(sessionName, indexOfSession(sessionName), linkName, indexOfLink(linkName), deliveryId);
    } else {
      callbackQueue.queueMessageOut(sessionName, linkName, deliveryId);
      waitForCallbacks();
    }
  }

  /**
   * Internal event, used to notify state changes for the specified delivery.
   * @param sessionName Name of the related session.
   * @param linkName Name of the related link.
   * @param deliveryId Delivery id of the message.
   * @param direction 1 when the state came from the peer, 0 when it was sent by this side.
   * @param state Delivery state code.
   */
  public void notifyDeliveryState(String sessionName, String linkName, String deliveryId, int direction, int state) {
    if (eventThread == null || OidTable.currentThread() == eventThread) {
      if (listener != null) listener.onMessageOutcome(sessionName, indexOfSession(sessionName), linkName, indexOfLink(linkName), deliveryId, direction, state);
    } else {
      callbackQueue.queueMessageOutcome(sessionName, linkName, deliveryId, direction, state);
      waitForCallbacks();
    }
  }

  /**
   * Waits until the queued callbacks have been handled by the event thread.
   */
  @Override
  protected void waitForCallbacks() {
    // Signals lock, then polls in 20 ms steps. It stops once lastError is set, so a failing event
    // thread cannot hold the caller forever.
    OidTable.signal(lock);
    while (lastError == null && !callbackQueue.isFlushed()) OidTable.waitOn(lock, 20);
  }

  /**
   * Processes incoming data and pending sends, sends heartbeats and enforces the idle timeout.
   */
  @Override
  public void doEvents() throws AmqpException {
    // The socket is polled outside the lock; the rest runs under it.
    pollSocket();

    synchronized(lock) {
      if (!isConnected()) return;

      // Attempt to send any pending outgoing messages.
      for (int i = 0; i < links.size(); i++) {
        // Resumes non-blocking sends that stopped on flow control or a full socket.
        AmqpDelivery delivery = ((AmqpLink)links.get(i)).getPendingDelivery();
        if (delivery != null) sendNonBlocking(delivery);
      }

      // Close the connection if the peer has been silent for too long.
      if (getIdleTimeout() > 0 && System.currentTimeMillis() > idleDeadline) {
        // The close carries the reason so the peer learns why. The same text is raised to the
        // caller.
        Packet packet = buildCloseFrame();
        ((CloseBody)packet.getExtension()).setError(new ErrorBody("amqp:resource-limited-exceeded",
          "Idle timeout; the AMQP peer has not been heard from in over " + getIdleTimeout() + " seconds."));
        sendFrame(packet);
        throw new AmqpException(201,
          "Idle timeout; the AMQP peer has not been heard from in over " + getIdleTimeout() + " seconds.");
      }

      // Send a heartbeat if nothing was sent in the last half of the remote idle timeout.
      if (remoteIdleTimeout > 0 && System.currentTimeMillis() >= nextHeartbeatTime)
        sendFrame(buildEmptyFrame());
    }
  }

  /**
   * Performs the specified action: 0 connect, 1 begin session, 2 attach receiver link, 3 attach sender link,
   * 4 detach link, 5 end session, 6 close, 7 send message, 8 receive message.
   * @param action Action to perform.
   */
  private void performAction(int action) {
    // Every action except connecting requires an open connection.
    if (action != 0 && !isConnected())
      throw new AmqpException(1117, "Action impossible while not connected.");

    // Lock and start.
    synchronized(lock) {
      resetEventLoop();
      switch (action) {
        case 0: // Connect action.
          if (isConnected()) throw new AmqpException(104,
            "Already connected. To reconnect, close the current connection first.");

          // Set/reset timeout.
          int oldOperationTimeout = getTimeout();
          // The handshake below has to block, so connect uses ConnectTimeout when set, or 60
          // seconds when the timeout is 0. The caller's value is restored in finally.
          if (getConnectTimeout() > 0) setTimeout(getConnectTimeout());
          else if (getTimeout() == 0) setTimeout(60);

          // Connect!
          try {
            // Open the socket.
            super.setConnected(true);
            connectionState = 0;
            // The first 8 bytes back from the peer must be a protocol header, not a frame.
            awaitingHeader = true;

            // Send appropriate "init" header.
            if (authMechanism == 0) {
              // Send an AMQP header.
              logTrace("Sending AMQP header: ['A', 'M', 'Q', 'P', 0, 1, 0, 0].", "Frame");
              sendBytes(AMQP_HEADER);
              logInfo("AMQP header sent.");
              // State 2: wait for the peer's AMQP header.
              connectionState = 2;
            } else {
              // Send a SASL header.
              logTrace("Sending SASL header: ['A', 'M', 'Q', 'P', 3, 1, 0, 0].", "Frame");
              sendBytes(SASL_HEADER);
              logInfo("SASL header sent.");
              // State 14: wait for the peer's SASL header. SASL frames then move the state through
              // 15 and 17 back to 2.
              connectionState = 14;
            }

            // Enter an event loop until the AMQP header is received, or socket gets disconnected.
            while (connectionState != 3) {
              pollSocket();
              // Checking the socket ends the wait when the peer drops the connection before its
              // header arrives.
              if (!super.isConnected()) throw new AmqpException(1120, "Connection dropped by remote host.");
            }

            // The open frame may only follow a received AMQP header. State 7 then makes
            // processFrame expect the peer's open.
            sendFrame(buildOpenFrame());
            connectionState = 7;

            // Enter an event loop until connection is open, or socket gets disconnected.
            while (!isConnected()) {
              pollSocket();
              if (!super.isConnected()) throw new AmqpException(1120, "Connection dropped by remote host.");
            }

            fireConnectionStatus("Connected to AMQP peer.", 0, "OK", "");
            fireConnected(0, "OK");
          } catch (AmqpException ex) {
            // The socket is closed and the state reset before rethrowing, so a later connect
            // starts from state -1. Close errors are ignored so that the original exception is the
            // one thrown.
            try {
              super.setConnected(false); // Disconnect on failure.
            } catch (Exception e) {
              // Ignore errors.
            }
            connectionState = -1;
            fireConnectionStatus("Disconnected from AMQP server.", ex.getCode(), ex.getMessage(), "");
            throw ex;
          } finally {
            // Restores the caller's timeout on both success and failure.
            setTimeout(oldOperationTimeout);
          }
          break;

        case 1: // Begin a new session.
          if (findSessionByName(pendingSessionName) != null)
            throw new AmqpException(202, "A session named '" + pendingSessionName + "' already exists.");

          // Reached only when connected, so peerMaxSessionCount has already been negotiated from
          // the open frame.
          if (sessions.size() > peerMaxSessionCount)
            throw new AmqpException(603, "The maximum number of sessions has been reached.");

          // Initialize session object.
          AmqpSession session = new AmqpSession();
          session.copyFrom(sessionDefaults);
          session.setName(pendingSessionName);
          // nextChannel returns an unused channel but does not advance past it. Adding the session
          // below is what makes the next search skip it.
          session.setLocalChannel(nextChannel());

          // Send a session begin frame and wait for reply.
          sendFrame(buildBeginFrame(session));
          // The session is added after its begin frame is sent. The reply is matched by the
          // remote-channel it echoes, which is this local channel, and is handled in state 1.
          session.setState(1);
          sessions.add(session);

          // Enter an event loop until session is ready, or connection is closed.
          while (session.getState() != 3) pollSocket();
          break;

        case 2: // Attach a receiver link.
          // Existence was checked in attachReceiverLink before the lock was taken.
          AmqpSession rcvSession = findSessionByName(pendingSessionName);

          // Create a new link using the link defaults and set its properties.
          AmqpLink receiverLink = new AmqpLink();
          receiverLink.copyFrom(linkDefaults);
          receiverLink.setChannel(rcvSession.getLocalChannel());
          receiverLink.setName(pendingLinkName);
          receiverLink.setHandle(nextLinkHandle());
          receiverLink.setRole(1);
          receiverLink.setSource(pendingTarget);
          receiverLink.setTerminusDurability(terminusDurability);

          // In rmSyncGet mode the link starts with no credit, so the peer sends nothing until
          // receiveMessage grants one.
          if (linkMode == 1) receiverLink.setLinkCredit(0L);
          receiverLink.setReceiveMode(linkMode);
          receiverLink.setSession(rcvSession);
          // The link is registered before the attach so the reply can be found by name. On
          // failure, attachLink removes it again.
          links.add(receiverLink);
          rcvSession.addLink(receiverLink);

          // Send an attach frame, wait for attach reply, then send a flow frame.
          if (attachLink(receiverLink, true)) {
            responseReceived = false;
            // A flow frame sent after the attach reply grants the link its initial credit.
            sendFrame(buildFlowFrame(rcvSession, receiverLink));
            // For this one peer product, the attach returns only after a flow frame has arrived on
            // an attached link (responseReceived). This wait has no deadline.
            if (StringUtil.matches(remoteProduct, "RabbitMQ")) {
              while (!responseReceived) doEvents(); // wait until we got response
            }
          }
          break;

        case 3: // Attach a sender link.
          AmqpSession sndSession = findSessionByName(pendingSessionName);

          // Create a new link using the link defaults and set its properties.
          AmqpLink senderLink = new AmqpLink();
          senderLink.copyFrom(linkDefaults);
          senderLink.setChannel(sndSession.getLocalChannel());
          senderLink.setName(pendingLinkName);
          senderLink.setHandle(nextLinkHandle());
          senderLink.setRole(0);
          senderLink.setTarget(pendingTarget);
          senderLink.setTerminusDurability(terminusDurability);
          senderLink.setSession(sndSession);
          links.add(senderLink);
          sndSession.addLink(senderLink);

          // Send an attach frame and wait for attach reply.
          attachLink(senderLink, true);
          break;

        case 4: // Detach a link.
          // Send a detach frame and wait for a detach reply.
          AmqpLink link = findLinkByName(pendingLinkName);
          sendFrame(buildDetachFrame(link));
          // State 4 makes handleLinkFrame ignore everything but the peer's detach, which sets
          // state 6.
          link.setState(4);
          while (link.getState() != 6) pollSocket();
          removeLink(link);
          break;

        case 5: // End a session.
          // Send an end frame and wait for end reply.
          AmqpSession endSession = findSessionByName(pendingSessionName);
          sendFrame(buildEndFrame(endSession.getLocalChannel()));
          // State 4 makes handleSessionFrame ignore everything but the peer's end, which sets
          // state 5.
          endSession.setState(4);

          // Enter an event loop until session is ended, or connection is closed.
          if (StringUtil.matches(remoteProduct, "RabbitMQ")) {
            // For this one peer product, the wait is bounded by the timeout in seconds (for
            // example 60 gives now plus 60000 ms), and the session is removed even if no reply
            // came. Other peers are waited for indefinitely.
            long sessionEndTimeout = System.currentTimeMillis() + (getTimeout() * 1000);
            while (endSession.getState() != 5 && System.currentTimeMillis() < sessionEndTimeout) pollSocket();
          } else
            while (endSession.getState() != 5) pollSocket();

          removeSession(endSession);
          break;

        case 6: // Close the connection.
          sendFrame(buildCloseFrame());
          // State 11: processFrame now ignores everything except the peer's close, which sets
          // state 13.
          connectionState = 11;

          // Enter an event loop until connection is closed.
          while (connectionState != 13) pollSocket();
          break;

        case 7: // Send a message.
          // The link was validated in sendMessage before the lock was taken.
          link = findLinkByName(pendingLinkName);
          // Generate a message ID if specified by the user.
          if (generateMessageId) outgoingMessage.setMessageId(generateRandomId());

          // Clone the outgoing message.
          AmqpDelivery delivery = new AmqpDelivery();
          // The delivery is a clone, so outgoingMessage can be changed for the next send while
          // this one is still in flight. A generated message id, however, is written into
          // outgoingMessage itself.
          delivery.copyFrom(outgoingMessage);

          // Initialize the delivery.
          delivery.setSession(link.getSession());
          delivery.setLink(link);
          // Dispositions for sent messages are looked up through session.getDelivery, so the
          // delivery is registered there before any frame goes out.
          delivery.getSession().addDelivery(delivery);

          // Send the message.
          delivery.setDirection(1);
          unsettledSends.add(delivery);
          // A timeout above 0 blocks until the delivery is settled. A timeout of 0 sends at most
          // one frame now, and doEvents sends the rest.
          if (getTimeout() > 0)
            sendBlocking(delivery);
          else
            sendNonBlocking(delivery);
          break;

        case 8: // Receive a message.
          link = findLinkByName(pendingLinkName);
          // Each call grants exactly one credit.
          link.setLinkCredit(1L); // Each receiveMessage call grants one link credit.
          // With drain off, the peer keeps the single credit open until a message arrives or the
          // wait below times out.
          link.setDrain(false);
          sendFrame(buildFlowFrame(link.getSession(), link));

          // Wait for the message until the operation timeout expires.
          long receiveTimeout = (operationTimeout == 0) ? Long.MAX_VALUE : System.currentTimeMillis() + operationTimeout * 1000;
          while (System.currentTimeMillis() < receiveTimeout && link.getLinkCredit() > 0) doEvents();

          // After a timeout the leftover credit is drained before throwing, so a late message
          // cannot arrive once the caller has given up. The drain wait has no deadline.
          if (link.getLinkCredit() > 0) {
            link.setDrain(true); // Ask the peer to drain the remaining credit.
            sendFrame(buildFlowFrame(link.getSession(), link)); // Send new flow.
            while (link.getLinkCredit() > 0) doEvents(); // Wait for link credits to be flushed.
            // The wait above uses operationTimeout in seconds, and 0 means no limit. For example,
            // 60 sets the deadline to now plus 60000 ms.
            throw new AmqpException(201, "Fetch message timeout; did not receive a message from the AMQP peer.");
          }
          break;
      }
    }
  }

  /**
   * Called to write a packet to the underlying transport.
   * @param packet packet to send.
   */
  private void sendFrame(Packet packet) {
    synchronized(lock) {
      // Wait until no other frame is being sent.
      while (sending) OidTable.waitOn(lock, 20);

      // Make sure any leftover data is sent first.
      flushOutputBuffer();

      // The sending flag and the wait above keep the bytes of two frames from interleaving on the
      // socket. The flag is cleared in the finally below.
      sending = true;

      try {
        sendBytes(packet.toBytes());
      } catch (AmqpException e) {
        // Code 135 means the socket would block. Every link is marked flow controlled until
        // fireReadyToSend flushes the leftovers and clears the mark.
        if (e.getCode() == 135) {
          // Mark all links flow controlled.
          for (int i = 0; i < links.size(); i++)
            ((AmqpLink)links.get(i)).changeSendState(2);
        }
        // If part of the frame went out, the unwritten tail is kept in outputBuffer and sent ahead
        // of the next frame, and the caller sees success. If nothing was written, the exception
        // reaches the caller.
        if (e.getCode() == 135 && super.getBytesWritten() > 0) {
          // Some data was sent. Save the remaining for later.
          byte[] frameBytes = packet.toBytes();
          outputBuffer.append(frameBytes, getBytesWritten(), frameBytes.length);
          logInfo("TCP would block. " + getBytesWritten() + " out of " + frameBytes.length + " bytes sent successfully.");
        } else {
          logTrace("Failed to send frame.", "Frame");
          throw e;
        }
      } finally {
        sending = false;
      }

      // Reset the heartbeat counter.
      if (remoteIdleTimeout > 0)
        nextHeartbeatTime = System.currentTimeMillis() + (remoteIdleTimeout / 2);

      // The frame is logged only after its bytes were written or buffered.
      logFrame(packet, true);
    }
  }

  /**
   * Send remaining bytes on socket. Must be called from within a locked context!
   */
  private void flushOutputBuffer() {
    if (outputBuffer.length() == 0) return;

    // With a timeout of 0 (non-blocking mode), a socket that is not writable fails fast with 135
    // instead of blocking.
    if (getTimeout() == 0 && !super.isWritable())
      throw new AmqpException(135, "Operation would block.");

    // Send leftovers.
    byte[] frame = outputBuffer.toByteArray();
    // The buffer is cleared before writing. After a partial write only the unsent tail is put
    // back.
    outputBuffer.clear();
    try {
      sendBytes(frame);
      logInfo("Successfully sent all " + frame.length + " leftover bytes.");
    } catch (AmqpException ex) {
      if (ex.getCode() == 135 && getBytesWritten() > 0) {
        // We could only send partially. Return the contents of the buffer.
        outputBuffer.append(frame, getBytesWritten(), frame.length);
        logInfo("Successfully sent " + getBytesWritten() + " leftover bytes; " + outputBuffer.length() + " bytes still remain.");
      }
      // Rethrown even after a partial write, so callers such as fireReadyToSend know that
      // leftovers remain.
      throw ex;
    }
  }

  /**
   * Processes a received packet.
   * @param packet The received packet.
   */
  private void processFrame(Packet packet) {
    // Does this connection have idle timeout?
    if (getIdleTimeout() > 0)
      idleDeadline = System.currentTimeMillis() + ((getIdleTimeout() + 1) * 1000); // Reset deadline.

    // Log and let the user know.
    logFrame(packet, false);

    // The whole state machine runs under lock. AmqpExceptions raised while handling a frame go to
    // handleException and are not thrown back to the reader.
    synchronized(lock) {
      try {
        switch (connectionState) {
          // States 12 and 13 come after the close handshake. Any frame that still arrives is
          // dropped rather than treated as a protocol error.
          case 12:
          case 13:
            /*  Discard the packet.  */
            break;

          case 7:
            // Make sure we got a valid open frame.
            checkFrameType(packet, 16);
            OpenBody openBody = (OpenBody)packet.getExtension();

            // Negotiate limits with the peer.
            peerMaxSessionCount = openBody.getChannelMax() > maxSessionCount ? maxSessionCount : openBody.getChannelMax();
            peerMaxFrameSize = openBody.getMaxFrameSize() > maxFrameSize ? maxFrameSize : openBody.getMaxFrameSize();

            // This is the peer's idle-time-out in milliseconds. Heartbeats go out every half of
            // it, and 0 disables them.
            remoteIdleTimeout = openBody.getIdleTimeOut();

            // Try to get and store the remote product.
            Hashtable properties = openBody.getProperties();
            // The product property is optional. When present, it selects the peer-specific waits
            // used when attaching receivers and ending sessions.
            if (properties != null && OidTable.get(properties, "product") != null)
              remoteProduct = (String)OidTable.get(properties, "product");

            // Mark the connection as opened.
            connectionState = 9;
            break;

          // Pass session frames to the session handler; answer an empty frame with a heartbeat.
          case 9:
            AmqpSession session;
            // This value is compared against performative codes, the same way frameTypeName uses
            // it. Close (24) is checked before the session-level codes.
            long frameType = packet.getExtensionLength();

            // The peer started the close. Reply with a close, drop the socket, then forget all
            // sessions and links before raising any event.
            if (frameType == 24) {
              // Close the connection and exit.
              sendFrame(buildCloseFrame());
              super.setConnected(false);
              sessions.clear(); // Kill each and every session object.
              links.clear();
              ErrorBody err = ((CloseBody)packet.getExtension()).getError();
              // If the peer's close carries an error condition, it goes to handleException in
              // place of the status and disconnected events.
              if (err != null) throw new AmqpException(600, formatErrorCondition(err, 0));
              fireConnectionStatus("Disconnected from AMQP peer.", 0, "OK", "");
              fireDisconnected(0, "OK");
              connectionState = 13;
            } else if (frameType == 17 || frameType == 23 ||
              frameType == 18 || frameType == 22 ||
              frameType == 20 || frameType == 19 ||
              frameType == 21) {
              // Locate an existing session.
              if (frameType == 17) {
                // A begin reply names our channel in its remote-channel field. Every other frame
                // is matched by the peer's channel, which is carried in the frame header
                // (getType).
                int local = ((BeginBody)packet.getExtension()).getRemoteChannel();
                session = findSessionByLocalChannel(local);
                if (session == null) throw new AmqpException(600, "No session with local channel Id '" + local + "' exists.");
              } else {
                session = findSessionByRemoteChannel(packet.getType());
                if (session == null) throw new AmqpException(600, "No session with remote channel Id '" + packet.getType() + "' exists.");
              }
              handleSessionFrame(session, packet);
            } else if (packet.getExtensionLength() == 0)
              sendFrame(buildEmptyFrame()); // Send a heartbeat frame and return.
            break;

          case 11:
            // After sending a close, only a close frame from the peer is handled.
            if (packet.getExtensionLength() != 24) break;

            super.setConnected(false);
            sessions.clear(); // Kill each and every session object.
            links.clear();

            ErrorBody err = ((CloseBody)packet.getExtension()).getError();
            if (err != null) throw new AmqpException(600, formatErrorCondition(err, 0));
            fireConnectionStatus("Disconnected from AMQP peer.", 0, "OK", "");
            fireDisconnected(0, "OK");
            connectionState = 13;
            break;

          case 15:
            // In state 15 the only valid frame is SASL mechanisms (64). It is answered with SASL
            // init, after which the SASL outcome (68) is awaited.
            checkFrameType(packet, 64);

            // Verify that our requested SASL mechanism is supported.
            verifySaslMechanism(((SaslMechanisms)packet.getExtension()).getMechanisms());

            sendFrame(buildSaslInit());
            connectionState = 17;
            break;

          case 17:
            checkFrameType(packet, 68);
            int code = ((SaslOutcome)packet.getExtension()).getCode();
            // Outcome code 0 means success. Codes 1 to 4 map to the texts in saslErrorMessage.
            if (code != 0) throw new AmqpException(602, saslErrorMessage(code));

            // SASL succeeded. The plain AMQP header is now exchanged a second time: it is written
            // raw (not through sendFrame) and the peer's header is awaited again.
            awaitingHeader = true;
            sendBytes(AMQP_HEADER);
            // In state 2, the connect loop in performAction waits until processIncomingData sees
            // the peer's AMQP header and moves to 3.
            connectionState = 2;
            break;

          default:
            // In states 0, 2, 3 and 14 a header is expected, not a frame. Headers are consumed in
            // processIncomingData, so a frame arriving there is a protocol error.
            throw new AmqpException(600, "AMQP protocol error.");
        }
      } catch (AmqpException e) {
        handleException(e);
      }
    }
  }

  /**
   * Handles an (non-heartbeat) AMQP frame.
   * @param session Session to which the frame belongs.
   * @param packet Packet representing the frame to handle.
   */
  private void handleSessionFrame(AmqpSession session, Packet packet) {
    switch (session.getState()) {
      case 1:
        checkFrameType(packet, 17);

        // Set session remote channel.
        session.setRemoteChannel(packet.getType());
        BeginBody beginBody = (BeginBody)packet.getExtension();
        session.setNextIncomingId(beginBody.getNextOutgoingId());
        session.setRemoteIncomingWindow(beginBody.getIncomingWindow());
        session.setRemoteOutgoingWindow(beginBody.getOutgoingWindow());

        // Negotiate handle-max with the peer.
        session.setHandleMax(beginBody.getHandleMax() > session.getHandleMax() ? session.getHandleMax() : beginBody.getHandleMax());
        session.setState(3);
        break;

      case 3:
        long frameType = packet.getExtensionLength();
        // An attach reply is matched by link name, because the peer's handle is not known yet. A
        // detach is matched by handle.
        if (frameType == 18 || frameType == 22) {
          long handle = 0;
          AmqpLink link = null;
          if (frameType == 18) {
            AttachBody attachBody = (AttachBody)packet.getExtension();

            // Find a link with this name.
            link = findLinkByName(attachBody.getName());
            if (link == null) throw new AmqpException(600, "No link with name '" + attachBody.getName() + "' exists.");
          }

          // Find a link with this handle.
          if (frameType == 22) {
            handle = ((DetachBody)packet.getExtension()).getHandle();
            link = session.getLinkByHandle(handle);
            if (link == null) throw new AmqpException(600, "No link with handle '" + handle + "' exists.");
          }

          // Handle the packet by the link.
          handleLinkFrame(session, link, packet);
        } else if (frameType == 21) {
          DispositionBody disposition = (DispositionBody)packet.getExtension();
          long from = disposition.getFirst();
          // Without a last field, the range is just the first id. For example, first 5 and last 7
          // covers 5, 6 and 7.
          long to = disposition.hasLast() ? disposition.getLast() : from;

          for (long r = from; r <= to; r++) {
            AmqpDelivery delivery = session.getDelivery(r);
            // Sent deliveries are found through the session, received ones in unsettledReceives.
            if (delivery == null) delivery = findUnsettledByDeliveryId(r);

            // One unknown id reports an error and skips the rest of the range.
            if (delivery == null) {
              fireError(600, "Malformed disposition frame received.");
              return;
            }
            handleLinkFrame(session, delivery.getLink(), packet);
            break;
          }
        } else if (frameType == 20) {
          // Handle the packet by a link.
          long linkHandle = ((TransferBody)packet.getExtension()).getHandle();
          AmqpLink transferLink = session.getLinkByHandle(linkHandle);
          if (transferLink == null) throw new AmqpException(600, "No link with handle '" + linkHandle + "' exists.");
          handleLinkFrame(session, transferLink, packet);
        } else if (frameType == 19) {
          logInfo("Flow frame received; updating state for session '" + session.getName() + "'.");
          FlowBody flowBody = (FlowBody)packet.getExtension();
          if (flowBody.hasNextOutgoingId()) session.setNextIncomingId(flowBody.getNextOutgoingId());
          if (flowBody.hasOutgoingWindow()) session.setRemoteOutgoingWindow(flowBody.getOutgoingWindow());

          // Adjust our outgoing window and notify flow.
          if (flowBody.hasNextIncomingId()) {
            // The peer's incoming window is rebased to our ids as next-incoming-id plus
            // incoming-window minus our next-outgoing-id. For example, 10 + 100 - 15 = 95
            // transfers may still be sent.
            session.setRemoteIncomingWindow((flowBody.getNextIncomingId() + flowBody.getIncomingWindow()) - session.getNextOutgoingId());
            // The window may have opened, so every link of the session is rechecked and notified
            // if its send state changed.
            for (int i = 0; i < session.getLinkCount(); i++) {
              AmqpLink link = session.getLink(i);
              if (link.changeSendState(1)) notifyLinkFlow(link.getName());
            }

            // If this is a flow request for a specific link, pass it to that link.
            if (flowBody.getHandle() >= 0) {
              // A negative handle marks a session-only flow. Otherwise the link-level fields are
              // passed on to that link.
              AmqpLink flowLink = session.getLinkByHandle(flowBody.getHandle());
              if (flowLink == null) throw new AmqpException(600, "No link with handle '" + flowBody.getHandle() + "' exists.");
              handleLinkFrame(session, flowLink, packet);
            }
          } else throw new AmqpException(600, "Malformed flow frame received; the 'next-incoming-id' field is missing.");
        } else if (frameType == 23) {
          // Reply with an end frame.
          sendFrame(buildEndFrame(session.getLocalChannel()));
          // The peer ended the session. Reply with an end, mark the session ended (5) and remove
          // it; any error condition is raised only after that cleanup.
          ErrorBody e = ((EndBody)packet.getExtension()).getError();
          session.setState(5);

          // Remove this session from the list of sessions the connection holds.
          removeSession(session);
          if (e != null) throw new AmqpException(600, formatErrorCondition(e, 1));
        }
        break;

      case 4:
        // After sending an end, only an end frame from the peer is handled.
        if (packet.getExtensionLength() != 23) break;
        ErrorBody e = ((EndBody)packet.getExtension()).getError();
        if (e != null) throw new AmqpException(600, formatErrorCondition(e, 1));
        session.setState(5);
        break;

      // Frames for sessions in any other state are ignored.
      default:
        break;
    }
  }

  /**
   * Handles the frame by a link.
   * @param session Session to which this frame belongs.
   * @param link Link the frame is addressed to.
   * @param packet Packet to handle.
   */
  private void handleLinkFrame(AmqpSession session, AmqpLink link, Packet packet) {
    switch (link.getState()) {
      case 1:
        // Make sure we got a valid attach frame.
        checkFrameType(packet, 18);
        AttachBody attachBody = (AttachBody)packet.getExtension();
        if (!link.getName().equals(attachBody.getName())) throw new AmqpException(600, "Malformed attach frame; the local and remote link names do not match.");

        // Complete construction of the Link object from attach fields.
        link.setRemoteHandle(attachBody.getHandle());
        // A role of true means the peer is the receiver. Our role is 0 for sender and 1 for
        // receiver, and the two must differ.
        boolean remoteRoleReceiver = attachBody.getRole();

        // The roles of the local and remote link must differ.
        if ((remoteRoleReceiver ? 1 : 0) == link.getRole())
          throw new AmqpException(600, "Malformed attach frame; the local and remote link roles are the same.");

        // Negotiate the maximum message size.
        if (attachBody.hasMaxMessageSize()) link.setMaxMessageSize(attachBody.getMaxMessageSize() > link.getMaxMessageSize() ? link.getMaxMessageSize() : attachBody.getMaxMessageSize());
        // A receiver takes over the peer sender's settle modes and initial delivery count. For our
        // sender, a reply without a target is treated as a missing remote address, and state 3
        // ends the attachLink wait.
        if (link.getRole() == 1) {
          if (attachBody.hasSenderSettleMode()) link.setSenderSettleMode(attachBody.getSenderSettleMode());
          if (attachBody.hasReceiverSettleMode()) link.setReceiverSettleMode(attachBody.getReceiverSettleMode());
          if (attachBody.hasInitialDeliveryCount()) link.setDeliveryCount((long) (int) attachBody.getInitialDeliveryCount());
        } else if (!attachBody.hasTarget())
          throw new AmqpException(600, "Remote queue does not exist");

        // We are now attached.
        link.setState(3);
        break;

      case 3:
        long frameType = packet.getExtensionLength();

        // Check if this is a flow frame to update the link credit.
        if (frameType == 19) {
          logInfo("Flow frame received; updating state for link '" + link.getName() + "'.");
          FlowBody flow = (FlowBody)packet.getExtension();
          // Any flow on an attached link counts as a response for the wait after attaching a
          // receiver.
          responseReceived = true;

          // Update sender link state.
          if (link.getRole() == 0) {
            if (!flow.hasLinkCredit()) throw new AmqpException(600, "Malformed flow frame; the credit field must be present.");
            // Sender credit is the peer's delivery-count plus its link-credit minus our
            // delivery-count. For example, 10 + 50 - 12 = 48.
            link.setLinkCredit(flow.getDeliveryCount() + flow.getLinkCredit() - link.getDeliveryCount());
            link.setDrain(flow.isDrain());
          } else {
            // Receiver link: take over the fields that are present.
            if (flow.hasDeliveryCount()) link.setDeliveryCount(flow.getDeliveryCount());
            if (flow.hasLinkCredit()) link.setLinkCredit(flow.getLinkCredit());
            if (flow.hasAvailable()) link.setAvailable(flow.getAvailable());
            // When drain is set, the receiver link is left with no credit, which ends the wait
            // loops in receiveMessage.
            if (flow.isDrain()) link.setLinkCredit(0L);
          }

          // Raise the link flow event if the send state changed.
          if (link.changeSendState(0)) notifyLinkFlow(link.getName());
        } else if (frameType == 21) {
          DispositionBody disposition = (DispositionBody)packet.getExtension();
          long firstDeliveryId = disposition.getFirst();
          long lastDeliveryId = disposition.hasLast() ? disposition.getLast() : firstDeliveryId;
          DeliveryState dispositionState = disposition.getState();

          if (link.getRole() == 0) {
            for (long id = firstDeliveryId; id <= lastDeliveryId; id++) {
              AmqpDelivery delivery = session.getDelivery(id);
              if (delivery == null) {
                fireError(600, "Malformed disposition frame received.");
                return;
              }
              // Status 2 is set only when the peer settled. Either way, the delivery leaves the
              // session and unsettledSends.
              if (disposition.isSettled()) delivery.setStatus(2);

              session.settleDelivery(id);
              // rejectState holds the peer's outcome only for the duration of the notify call, and
              // is reset right after it.
              rejectState.copyFrom(dispositionState); // Reject() method needs this to set information about last message.
              notifyDeliveryState(session.getName(), link.getName(), delivery.getDeliveryIdString(), 1, dispositionState.getState());
              rejectState.reset();
              unsettledSends.remove(delivery);
              notifyMessageSent(session.getName(), link.getName(), delivery.getDeliveryIdString());
            }
          } else {
            for (long id = firstDeliveryId; id <= lastDeliveryId; id++) {
              AmqpDelivery delivery = findUnsettledByDeliveryId(id);
              if (delivery == null) {
                fireError(600, "Malformed disposition frame received.");
                return;
              }
              delivery.setSettled(true); // This one is settled now.
              receivedMessage = delivery;
              unsettledReceives.remove(delivery);
              rejectState.copyFrom(dispositionState); // Reject() method needs this to set information about last message.
              notifyDeliveryState(session.getName(), link.getName(), delivery.getDeliveryIdString(), 1, dispositionState.getState());
              rejectState.reset();
              notifyDispositionRequest(session.getName(), link.getName(), delivery.getDeliveryIdString(), new int[1]);
            }
          }
        } else if (frameType == 20) {
          TransferBody transferBody = (TransferBody)packet.getExtension();
          // The session counts every transfer frame. The link counter advances once per delivery,
          // on its last frame.
          session.onTransferReceived();
          if (!transferBody.isMore()) link.onTransferReceived(); // Only for the last frame of a delivery.

          // It might be part of a multi-frame message. If it is, try to add it to the existing partially-composed message.
          AmqpDelivery delivery = findUnsettledReceive(transferBody.getHandle(), transferBody.hasDeliveryId() ? transferBody.getDeliveryId() : -1);
          // The lookup above uses -1 when delivery-id is absent, which matches the newest
          // unsettled delivery on this handle. That lets continuation frames join it.
          if (delivery == null) {
            // This is the beginning of a new delivery, save it as a partially-received message.
            delivery = new AmqpDelivery();
            delivery.setDirection(2);
            delivery.setConnection(this);
            delivery.setSession(session);
            delivery.setLink(link);
            delivery.setDeliveryId(transferBody.getDeliveryId());
            unsettledReceives.add(delivery);
          }
          delivery.addFrame(packet);

          // A settled flag on any frame of the delivery marks the whole delivery as
          // remote-settled.
          if (transferBody.isSettled()) delivery.setRemoteSettled(true);

          // The delivery is complete.
          if (!transferBody.isMore()) {
            // Throw a protocol exception in the case where we get a settled / unsettled message when we are in settled only / unsettled only mode.
            if (delivery.isRemoteSettled() && link.getSenderSettleMode() == 0)
              throw new AmqpException(600, "Sender's settle mode is 'unsettled', but a settled message was received.");
            // Sender settle mode is 0 for unsettled, 1 for settled and 2 for mixed. Mixed accepts
            // either kind of transfer.
            if (!delivery.isRemoteSettled() && link.getSenderSettleMode() == 1)
              throw new AmqpException(600, "Sender's settle mode is 'settled', but an unsettled message was received.");

            // In mixed sender mode the transfer's receiver settle mode decides; otherwise the
            // link's does.
            int receiverSettleMode = link.getSenderSettleMode() == 2 ? transferBody.getReceiverSettleMode() : link.getReceiverSettleMode();
            delivery.decode();
            // Receiver settle mode 0 (first): settle immediately and let the listener choose the
            // outcome.
            if (receiverSettleMode == 0) {
              delivery.setSettled(delivery.isRemoteSettled());
              receivedMessage = delivery;
              unsettledReceives.remove(delivery);

              // Give the user a chance to reject it.
              int[] states = new int[1];
              rejectState.reset();
              rejectState.setEditable(true);
              notifyDispositionRequest(session.getName(), link.getName(), delivery.getDeliveryIdString(), states);
              // A disposition is sent only when the peer did not settle the delivery.
              if (!delivery.isRemoteSettled() && link.getSenderSettleMode() != 1) {
                // Only outcomes 0 to 3 are accepted. Any other value from the listener is raised
                // as an error after the message has already been handed over.
                if (states[0] >= 0 && states[0] <= 3) {
                  rejectState.setState(states[0]);
                  packet = buildDispositionFrame(1, delivery.getDeliveryId(), true, session.getLocalChannel(), rejectState);
                  sendFrame(packet);
                  notifyDeliveryState(session.getName(), link.getName(), delivery.getDeliveryIdString(), 0, rejectState.getState());
                  rejectState.reset();
                } else throw new AmqpException(202, "Invalid message state '" + states[0] + "'.");
              }
            } else {
              // In the other mode the disposition is sent unsettled with an empty state. The
              // delivery stays in unsettledReceives until the peer's disposition settles it.
              rejectState.reset();
              packet = buildDispositionFrame(1, delivery.getDeliveryId(), false, session.getLocalChannel(), rejectState);
              sendFrame(packet);
              notifyDeliveryState(session.getName(), link.getName(), delivery.getDeliveryIdString(), 0, rejectState.getState());
            }
          }

          // Only rmAutomatic links replenish themselves. In rmSyncGet mode, credit comes only from
          // receiveMessage.
          if (link.getReceiveMode() == 0) {
            // Replenish the session's incoming window once it is used up.
            if (session.getIncomingWindow() <= 0) {
              logInfo("Incoming window has dropped below threshold; sending a flow frame to update it to " + sessionDefaults.getIncomingWindow() + ".");
              // The window is refilled to the session defaults once used up, using a session-only
              // flow (link null).
              session.setIncomingWindow(sessionDefaults.getIncomingWindow());
              session.setOutgoingWindow(sessionDefaults.getOutgoingWindow());
              packet = buildFlowFrame(session, null);
              sendFrame(packet);
            }

            // If the link's credit has gone less than the threshold, replenish it.
            if (link.getLinkCredit() <= link.getCreditThreshold()) {
              logInfo("Link credit has dropped below threshold; sending a flow frame to update it to " + linkDefaults.getLinkCredit() + ".");
              // Credit is restored once it falls to the threshold or below. For example, with
              // initial credit 100 and threshold 10, it is refilled after 90 messages.
              link.setLinkCredit(link.getInitialCredit());
              packet = buildFlowFrame(session, link);
              sendFrame(packet);
            }
          }

        } else if (frameType == 22) {
          // The peer detached. Reply with a detach, then remove the link; any error condition is
          // raised only after that cleanup.
          sendFrame(buildDetachFrame(link));
          link.setState(6);
          removeLink(link); // Remove this link from the list of links the session holds.

          ErrorBody err = ((DetachBody)packet.getExtension()).getError();
          if (err != null) throw new AmqpException(600, formatErrorCondition(err, 2));
        }
        break;

      case 4:
        // After sending a detach, only a detach frame from the peer is handled.
        if (packet.getExtensionLength() != 22) break;
        ErrorBody err = ((DetachBody)packet.getExtension()).getError();
        if (err != null) throw new AmqpException(600, formatErrorCondition(err, 2));
        link.setState(6);
        break;
    }
  }

  /**
   * Gets the next transfer frame for a message.
   * @param delivery Delivery for which we want a frame.
   * @return Valid packet if there are more frames for this message, or null otherwise.
   */
  private Packet nextTransferFrame(AmqpDelivery delivery) {
    // Is there already a frame that was not sent yet?
    for (int i = delivery.getFrameCount() - 1; i >= 0; i--) {
      // Frames not yet sent (counter 0) are returned again before new data is read, so a frame
      // that failed to send is resent rather than rebuilt.
      Packet frame = delivery.getFrame(i);
      if (frame.getCounter() == 0) return frame;
    }

    // No message left to send, exit gracefully.
    if (delivery.getRemaining() <= 0) return null; // No body.

    AmqpSession session = delivery.getSession();
    AmqpLink link = delivery.getLink();
    // The chunk size is max-message-size, capped at the peer's frame size minus 64 bytes for
    // headers. For example, a peer frame size of 16384 gives 16320.
    int bytesToSend = (int)link.getMaxMessageSize();
    if (peerMaxFrameSize > 0 && (bytesToSend > peerMaxFrameSize)) {
      bytesToSend = (int)peerMaxFrameSize - 64; // Leave room for the frame header.
    }
    // The last chunk is sized to exactly what remains.
    byte[] data = delivery.getRemaining() > (long)bytesToSend ? new byte[bytesToSend] : new byte[(int)delivery.getRemaining()];

    if (delivery.getPosition() == 0 && delivery.getValueType() != 16 && (!StringUtil.isNullOrEmpty(delivery.getContentType()) || !StringUtil.isNullOrEmpty(delivery.getContentEncoding())))
      fireError(202, "Warning: ContentType and ContentEncoding are ignored when message's ValueType is mvtBinary (16).");
    delivery.readChunk(data, bytesToSend);

    Packet packet = buildTransferFrame(link, data);
    TransferBody transferBody = (TransferBody)packet.getExtension();
    // The more flag, set below while bytes remain, lets the receiver assemble the frames into one
    // delivery.
    transferBody.setDeliveryId(delivery.getDeliveryId());

    // Body has more than one frame.
    transferBody.setMore(delivery.getRemaining() > 0);
    // In mixed mode, each delivery's own presettled flag decides the settled field.
    if (link.getSenderSettleMode() == 2) transferBody.setSettled(delivery.isPresettled());
    delivery.addFrame(packet); // Add to our collection.
    packet.setDelivery(delivery);
    packet.setLink(link);
    packet.setSession(session);
    return packet;
  }

  /**
   * Sends a delivery synchronously.
   * @param delivery Delivery to send.
   */
  private void sendBlocking(AmqpDelivery delivery) {
    logInfo("Starting blocking send for message with delivery Id '" + delivery.getDeliveryId() + "'.");
    AmqpSession session = delivery.getSession();
    AmqpLink link = delivery.getLink();

    // While it's not done sending, send one frame at a time.
    try {
      Packet packet;
      // The pending delivery lets doEvents and abortDelivery find the message that is in flight.
      link.setPendingDelivery(delivery);
      while ((packet = nextTransferFrame(delivery)) != null) {
        if (!link.canSend()) {
          if (session.getRemoteIncomingWindow() <= 0) logInfo("Outgoing window for session '" + session.getName() + "' has been consumed, waiting...");
          if (link.getLinkCredit() <= 0) logInfo("All credit for link '" + link.getName() + "' has been consumed, waiting...");

          // Wait until the link can send again.
          if (!link.hasSendInProgress())
            while (!link.canSend()) pollSocket();
        }

        sendFrame(packet);
        // Counter 1 keeps nextTransferFrame from returning this frame again.
        packet.setCounter(1); // Mark it as sent.
        session.onTransferSent();
      }

      // Credit is consumed once per delivery, after its last frame.
      link.consumeCredit();
      delivery.setStatus(1);

      // If sender's settle mode is settled (1), or sender's settle mode is mixed (2) and delivery is settled, then we're done.
      if (delivery.getLink().getSenderSettleMode() == 1 ||
        delivery.getLink().getSenderSettleMode() == 2 && delivery.isPresettled()) {
        // A delivery sent settled is finished here. Otherwise the wait below has no deadline and
        // ends only when the peer's disposition removes it from unsettledSends.
        delivery.getSession().settleDelivery(delivery.getDeliveryId());
        unsettledSends.remove(delivery);
        notifyMessageSent(session.getName(), link.getName(), delivery.getDeliveryIdString());
      } else {
        // Wait for the message delivery confirmation to come from the receiver.
        while (unsettledSends.indexOf(delivery) >= 0) pollSocket();
      }

      link.setPendingDelivery(null);
      logInfo("Successfully sent message with delivery Id '" + delivery.getDeliveryId() + "'.");
    } catch (AmqpException ex) {
      // Abort this delivery.
      abortDelivery(delivery);
      throw ex;
    }
  }

  /**
   * Sends a delivery asynchronously. Sends at most one frame; remaining frames are sent from doEvents().
   * @param delivery Delivery to send.
   */
  private void sendNonBlocking(AmqpDelivery delivery) {
    logInfo("Starting non-blocking send for message with delivery Id '" + delivery.getDeliveryId() + "'.");
    AmqpSession session = delivery.getSession();
    AmqpLink link = delivery.getLink();
    if (link.canSend() || link.hasSendInProgress()) {
      // Prepare packet.
      Packet packet = nextTransferFrame(delivery);
      link.setPendingDelivery(delivery);
      link.changeSendState(4);

      // Try and just send the frame. It may fail if underlying socket buffers are full.
      try {
        sendFrame(packet);
        packet.setCounter(1); // Mark it as sent.
      } catch (AmqpException ex) {
        // On 135 the frame keeps counter 0, so the next call from doEvents resends it. Any other
        // error aborts the delivery.
        if (ex.getCode() != 135) {
          abortDelivery(delivery);
          throw ex;
        }

        // The remainder is sent later from doEvents().
        return;
      }

      // Finish the delivery once its last frame was sent.
      if (delivery.getRemaining() <= 0) {
        // These finishing steps run only after the delivery's last frame has gone out.
        link.consumeCredit();
        delivery.setStatus(1);

        link.setPendingDelivery(null);

        // Restore link state as necessary.
        if (link.changeSendState(5)) notifyLinkFlow(link.getName());

        // If sender's settle mode is settled (1), or sender's settle mode is mixed (2) and delivery is settled, then we're done.
        if (link.getSenderSettleMode() == 1 ||
          link.getSenderSettleMode() == 2 && delivery.isPresettled()) {
          session.settleDelivery(delivery.getDeliveryId());
          unsettledSends.remove(delivery);
          notifyMessageSent(session.getName(), link.getName(), delivery.getDeliveryIdString());
        }
      }
    } else {
      // The link can't send now; log the reason and return.
      logInfo(link.getBlockedReason());
      return;
    }

    // Runs for every frame sent on this path, not only for the last one.
    session.onTransferSent();
    logInfo("Successfully sent message with delivery Id '" + delivery.getDeliveryId() + "'.");
  }

  /**
   * Sends an abort packet for a specified delivery.
   * @param delivery Delivery to abort.
   */
  private void abortDelivery(AmqpDelivery delivery) {
    // An aborted transfer is sent only when the body is larger than max-message-size, which means
    // it needed more than one frame.
    if (delivery.getBody().length > delivery.getLink().getMaxMessageSize()) {
      // Do a final abort.
      Packet packet = nextTransferFrame(delivery);
      ((TransferBody)packet.getExtension()).setAborted(true);
      sendFrame(packet);
    }

    // Finalize.
    unsettledSends.remove(delivery);
    delivery.getLink().setPendingDelivery(null);
    // The delivery leaves both unsettledSends and the session, so no later disposition can refer
    // to it.
    delivery.getSession().settleDelivery(delivery.getDeliveryId());
  }

  /**
   * Logs the specified packet.
   * @param packet Packet to log.
   * @param outgoing Specifies whether the packet is an outgoing or an incoming one.
   */
  private void logFrame(Packet packet, boolean outgoing) {
    // Frame dumps appear only at log level 3. Info messages need level 1.
    if (getLogLevel() < 3) return;
    FrameLogger l = new FrameLogger();
    long type = packet.getExtensionLength();
    l.appendFormat("[AMQP] %s packet type (%d) %s.\r\n", (outgoing ? "Outgoing" : "Incoming"), (int)type, frameTypeName(type));
    // SASL init frames carry credentials, so their bytes are not dumped.
    if (type != 65) l.appendHex(packet.toBytes());
    fireLog(3, l.getText(), "Frame");
  }

  /**
   * Logs the specified informational message.
   * @param message Message to log.
   */
  private void logInfo(String message) {
    logAtLevel(1, message, "Info");
  }

  /**
   * Logs the specified message at the verbose level.
   * @param message Message to log.
   * @param tracePoint Specifies the tracing point.
   */
  private void logTrace(String message, String tracePoint) {
    logAtLevel(3, message, tracePoint);
  }

  /**
   * Logs the specified message in level and tracePoint parameters.
   * @param level Specifies the log level.
   * @param message Message to log.
   * @param tracePoint Specifies the tracing point.
   */
  private void logAtLevel(int level, String message, String tracePoint) {
    // Messages above the configured level are dropped.
    if (level > getLogLevel()) return;
    fireLog(level, message, tracePoint);
  }

  /**
   * Gets a string name that identifies the specified frame type.
   * @param frameType Type of frame.
   * @return "EMPTY" for an empty frame, or the name of the AMQP performative specified by frameType.
   */
  public static String frameTypeName(long frameType) {
    // The codes are performative descriptor bytes: 16 to 24 (0x10 to 0x18) for AMQP, 64 to 68
    // (0x40 to 0x44) for SASL.
    if (frameType == 0) return "EMPTY";
    else if (frameType == 16) return "OPEN";
    else if (frameType == 17) return "BEGIN";
    else if (frameType == 18) return "ATTACH";
    else if (frameType == 20) return "TRANSFER";
    else if (frameType == 19) return "FLOW";
    else if (frameType == 21) return "DISPOSITION";
    else if (frameType == 22) return "DETACH";
    else if (frameType == 24) return "CLOSE";
    else if (frameType == 23) return "END";
    else if (frameType == 64) return "SASL_MECHANISM";
    else if (frameType == 66) return "SASL_CHALLENGE";
    else if (frameType == 65) return "SASL_INIT";
    else if (frameType == 67) return "SASL_RESPONSE";
    else if (frameType == 68) return "SASL_OUTCOME";
    else return "UNKNOWN FRAME (" + frameType + ")";
  }

  /**
   * Makes sure that the specified frame is of the specified type. Throws an exception on failure.
   * @param packet Frame to check.
   * @param expectedType Expected frame type.
   */
  public static void checkFrameType(Packet packet, int expectedType) {
    if (packet.getExtensionLength() != expectedType) {
      String message = "Expected a " + frameTypeName(expectedType) + " frame, but received a " +
        frameTypeName(packet.getExtensionLength()) + " frame instead.";
      throw new AmqpException(600, message);
    }
  }

  /**
   * Ensures specified SASL mechanism is supported by the AMQP peer, otherwise throws an exception.
   * @param supportedMechanisms Collection of supported SASL mechanism names, reported by the AMQP peer.
   */
  private void verifySaslMechanism(String[] supportedMechanisms) {
    // Did we get a supported mechanisms array at all?
    if (supportedMechanisms == null) throw new AmqpException(600, "AMQP peer doesn't support any SASL mechanisms.");

    // Make sure desired SASL mechanism is supported.
    String neededMechanism = (authMechanism == 1) ? "ANONYMOUS" : (authMechanism == 3) ? "EXTERNAL" : "PLAIN";
    boolean supportsMechanism = false;
    for (int i = 0; i < supportedMechanisms.length; i++) {
      // The peer's mechanism names are compared case-insensitively.
      if (supportedMechanisms[i].toUpperCase().equals(neededMechanism)) {
        supportsMechanism = true;
        break;
      }
    }
    if (!supportsMechanism) throw new AmqpException(600, "AMQP peer doesn't support the '" + neededMechanism + "' SASL mechanism.");
  }

  /**
   * Generates a unique container id.
   * @return A unique container id.
   */
  private String generateContainerId() {
    // Millisecond time digits followed by the identity hash digits.
    return System.currentTimeMillis() + "" + hashCode();
  }

  /**
   * Generates a unique ID for a message.
   * @return Generated message id.
   */
  private String generateRandomId() {
    return StringUtil.newId();
  }

  /**
   * Builds a SASL Init packet using the specified parameters.
   * @return "SASL Init" packet.
   */
  private Packet buildSaslInit() {
    SaslInit sasl = new SaslInit();
    sasl.setHostname(getRemoteHost());

    if (authMechanism == 1) {
      sasl.setMechanism("ANONYMOUS");
      sasl.setInitialResponse(StringUtil.getBytes("ANONYMOUS"));
    } else if (authMechanism == 2) {
      // This mechanism is meant for user name/password type of authentication.
      sasl.setMechanism("PLAIN");
      sasl.setInitialResponse(StringUtil.getBytes(new CredentialFormatter().formatCredential(userName, password, authorizationIdentity)));
    } else if (authMechanism == 3) {
      sasl.setMechanism("EXTERNAL");
      sasl.setInitialResponse(CommonConstants.EXTERNAL_RESPONSE);
    }

    Packet packet = new Packet();
    packet.setFlags(1);
    packet.setExtension(sasl);
    return packet;
  }

  /**
   * Builds an Open Frame containing the specified parameters.
   * @return Packet that contains the Open Frame.
   */
  private Packet buildOpenFrame() {
    OpenBody openBody = new OpenBody();
    // An empty id is replaced once and kept, so reconnects reuse it until resetState clears it.
    if (containerId.equals("")) containerId = generateContainerId();
    openBody.setContainerId(containerId);
    openBody.setHostname(getRemoteHost());
    openBody.setMaxFrameSize(maxFrameSize);
    openBody.setChannelMax(maxSessionCount);
    // The idle timeout is configured in seconds but sent in milliseconds, so 30 becomes 30000.
    openBody.setIdleTimeOut(getIdleTimeout() * 1000);

    Packet packet = new Packet();
    packet.setExtension(openBody);
    return packet;
  }

  /**
   * Builds a Close Frame containing the specified parameters.
   * @return Packet that contains the Close Frame.
   */
  private Packet buildCloseFrame() {
    CloseBody closeBody = new CloseBody();
    Packet packet = new Packet();
    packet.setExtension(closeBody);
    return packet;
  }

  /**
   * Builds a Begin Frame containing the specified parameters.
   * @param session AmqpSession for this begin frame.
   * @return Packet that contains the Begin Frame.
   */
  private Packet buildBeginFrame(AmqpSession session) {
    BeginBody beginBody = new BeginBody();
    beginBody.setNextOutgoingId(session.getNextOutgoingId());
    beginBody.setIncomingWindow(session.getIncomingWindow());
    beginBody.setOutgoingWindow(session.getOutgoingWindow());
    // handle-max is the connection-wide setting, the same for every session.
    beginBody.setHandleMax(maxLinkCountPerSession);

    Packet packet = new Packet();
    packet.setExtension(beginBody);
    // The frame channel is the session's local channel.
    packet.setType(session.getLocalChannel());
    return packet;
  }

  /**
   * Builds an End Frame containing the specified parameters.
   * @param channel Local channel that side is assigned.
   * @return Packet that contains the End Frame.
   */
  private Packet buildEndFrame(int channel) {
    EndBody endBody = new EndBody();

    Packet packet = new Packet();
    packet.setExtension(endBody);
    packet.setType(channel);
    return packet;
  }

  /**
   * Builds an Attach Frame containing the specified parameters.
   * @param link Link to attach.
   * @return Packet that contains the Attach Frame.
   */
  private Packet buildAttachFrame(AmqpLink link) {
    AttachBody attachBody = new AttachBody();
    attachBody.setName(link.getName());
    attachBody.setHandle(link.getHandle());
    attachBody.setRole(link.getRole() == 1);
    attachBody.setSenderSettleMode(link.getSenderSettleMode());
    attachBody.setReceiverSettleMode(link.getReceiverSettleMode());

    AttachSource attachSource = new AttachSource();
    attachSource.setAddress(link.getSource());
    AttachTarget attachTarget = new AttachTarget();
    attachTarget.setAddress(link.getTarget());
    // Durability goes on the source when a source is set (receiver links), otherwise on the
    // target.
    if (link.getTerminusDurability() != 0) {
      if (!StringUtil.isNullOrEmpty(link.getSource()))
        attachSource.setDurable(link.getTerminusDurability());
      else
        attachTarget.setDurable(link.getTerminusDurability());
    }

    // A message filter is applied only to receiver links.
    if (!StringUtil.isNullOrEmpty(messageFilter) && link.getRole() == 1)
      attachSource.setFilter(messageFilter);

    attachBody.setSource(attachSource);
    attachBody.setTarget(attachTarget);
    attachBody.setMaxMessageSize(link.getMaxMessageSize());
    attachBody.setInitialDeliveryCount(link.getInitialDeliveryCount());

    Packet packet = new Packet();
    packet.setExtension(attachBody);
    packet.setType(link.getSession().getLocalChannel());
    return packet;
  }

  /**
   * Builds a Detach Frame containing the specified parameters.
   * @param link Link to detach.
   * @return Packet that contains the Detach Frame.
   */
  private Packet buildDetachFrame(AmqpLink link) {
    DetachBody detachBody = new DetachBody();
    // closed=true ends the link rather than suspending it.
    detachBody.setClosed(true);
    detachBody.setHandle(link.getHandle());

    Packet packet = new Packet();
    packet.setExtension(detachBody);
    packet.setType(link.getSession().getLocalChannel());
    return packet;
  }

  /**
   * Builds a Transfer Frame containing the specified parameters.
   * @param link Link to send on.
   * @param buffer Data to carry.[Must not be null].
   * @return Packet that contains the Transfer Frame.
   */
  private Packet buildTransferFrame(AmqpLink link, byte[] buffer) {
    Packet packet = new Packet();
    TransferBody transferBody = new TransferBody();
    transferBody.setHandle(link.getHandle());
    // The delivery tag is the link's current delivery count as 4 bytes.
    transferBody.setDeliveryTag(StringUtil.toBytes(link.getDeliveryCount(), 4));
    // A transfer is pre-settled only in settled mode 1. Mixed mode overrides this per delivery in
    // nextTransferFrame.
    transferBody.setSettled(link.getSenderSettleMode() == 1);
    transferBody.setReceiverSettleMode(link.getReceiverSettleMode());

    packet.setExtension(transferBody);
    packet.setPayload(buffer);
    packet.setType(link.getSession().getLocalChannel());
    return packet;
  }

  /**
   * Builds a Flow Frame containing the specified parameters. To update session-wide flow control properties only, specify null for link.
   * @param session Session that contains the flown link.
   * @param link Specific link to flow, or null.
   * @return Packet that contains the Flow Frame.
   */
  private Packet buildFlowFrame(AmqpSession session, AmqpLink link) {
    Packet packet = new Packet();
    FlowBody flowBody = new FlowBody();
    flowBody.setNextIncomingId(session.getNextIncomingId());
    flowBody.setIncomingWindow(session.getIncomingWindow());
    flowBody.setNextOutgoingId(session.getNextOutgoingId());
    flowBody.setOutgoingWindow(session.getOutgoingWindow());
    // Link fields are added only for link-level flows. A session-only flow carries no handle.
    if (link != null) {
      flowBody.setHandle(link.getHandle());
      flowBody.setDeliveryCount(link.getDeliveryCount());
      flowBody.setLinkCredit(link.getLinkCredit());
      flowBody.setDrain(link.isDrain()); // Set draining state from link to frame.
    }

    packet.setExtension(flowBody);
    packet.setType(session.getLocalChannel());
    return packet;
  }

  /**
   * Builds a Disposition Frame containing the specified parameters.
   * @param role Role of the sender of the disposition (1 for receiver).
   * @param id ID of delivery to set state on.
   * @param settled Flag indicating whether message is settled.
   * @param channel Channel to send packet to.
   * @param state State object describing delivery outcome.
   * @return Packet object that represents the Disposition Frame.
   */
  private Packet buildDispositionFrame(int role, long id, boolean settled, int channel, DeliveryState state) {
    Packet packet = new Packet();
    DispositionBody dispositionBody = new DispositionBody();
    dispositionBody.setRole(role == 1);
    dispositionBody.setFirst(id);
    dispositionBody.setSettled(settled);
    dispositionBody.setState(state);
    packet.setExtension(dispositionBody);
    packet.setType(channel);
    return packet;
  }

  /**
   * Builds an empty AMQP packet.
   * @return Resulting AmqpPacket object.
   */
  private Packet buildEmptyFrame() {
    return new Packet();
  }

  /**
   * Finds a session given its name.
   * @param name Name of the session to search.
   * @return AmqpSession object that represents the session with specified name, or null if it doesn't exist.
   */
  private AmqpSession findSessionByName(String name) {
    for (int i = 0; i < sessions.size(); i++) {
      AmqpSession session = (AmqpSession)sessions.get(i);
      if (session.getName().equals(name)) return session;
    }
    return null;
  }

  /**
   * Finds a session given its remote channel Id.
   * @param channel Remote channel Id of the session to search.
   * @return AmqpSession object that represents the session with specified remote channel Id, or null if it doesn't exist.
   */
  private AmqpSession findSessionByRemoteChannel(int channel) {
    for (int i = 0; i < sessions.size(); i++) {
      AmqpSession session = (AmqpSession)sessions.get(i);
      if (session.getRemoteChannel() == channel) return session;
    }
    return null;
  }

  /**
   * Finds a session by local channel Id.
   * @param channel Local channel of the session to search.
   * @return AmqpSession object that represents the session with specified local channel Id, or null if it doesn't exist.
   */
  private AmqpSession findSessionByLocalChannel(int channel) {
    for (int i = 0; i < sessions.size(); i++) {
      AmqpSession session = (AmqpSession)sessions.get(i);
      if (session.getLocalChannel() == channel) return session;
    }
    return null;
  }

  /**
   * Given a name, returns a link (sender or receiver).
   * @param name Name of link to search for.
   * @return AmqpLink object that represents the link, or null if not found.
   */
  private AmqpLink findLinkByName(String name) {
    for (int i = 0; i < links.size(); i++) {
      AmqpLink link = (AmqpLink)links.get(i);
      if (link.getName().equals(name)) return link;
    }
    return null;
  }

  /**
   * Given a handle, returns a link (sender or receiver).
   * @param handle Handle of link to search for.
   * @return AmqpLink object that represents the link, or null if not found.
   */
  private AmqpLink findLinkByHandle(long handle) {
    for (int i = 0; i < links.size(); i++) {
      AmqpLink link = (AmqpLink)links.get(i);
      if (link.getHandle() == handle) return link;
    }
    return null;
  }

  /**
   * Searches all unsettled receives for a delivery with the specified link handle and delivery Id.
   * @param handle Handle of link to search for.
   * @param deliveryId ID of delivery to search for, or a negative value to match any.
   * @return AmqpDelivery object if found, null otherwise.
   */
  private AmqpDelivery findUnsettledReceive(long handle, long deliveryId) {
    // Searched newest first, so a continuation frame without a delivery-id joins the latest
    // delivery on the handle.
    for (int i = unsettledReceives.size() - 1; i >= 0; i--) {
      AmqpDelivery delivery = (AmqpDelivery)unsettledReceives.get(i);
      if (delivery.getLink().getHandle() == handle) {
        if (deliveryId < 0) return delivery;
        // Frame 0 carries the delivery-id from the first transfer.
        Packet packet = delivery.getFrame(0);
        if (((TransferBody)packet.getExtension()).getDeliveryId() == deliveryId) return delivery;
      }
    }
    return null; // Not found.
  }

  /**
   * Searches all unsettled receives for a delivery with the specified deliveryId.
   * @param deliveryId Id of delivery to search for.
   * @return AmqpDelivery object if found, null otherwise.
   */
  private AmqpDelivery findUnsettledByDeliveryId(long deliveryId) {
    for (int i = unsettledReceives.size() - 1; i >= 0; i--) {
      AmqpDelivery delivery = (AmqpDelivery)unsettledReceives.get(i);
      Packet packet = delivery.getFrame(0);
      if (((TransferBody)packet.getExtension()).getDeliveryId() == deliveryId) return delivery;
    }
    return null; // Not found.
  }

  /**
   * Returns the string associated with the specified SASL outcome code.
   * @param code SASL code for which we want the text representation.
   * @return Text description of SASL code.
   */
  private String saslErrorMessage(int code) {
    String err;
    switch (code) {
      case 1:
        err = "Connection authentication failed due to an unspecified problem with the supplied credentials.";
        break;
      case 2:
        err = "Connection authentication failed due to a system error.";
        break;
      case 3:
        err = "Connection authentication failed due to a system error that is unlikely to be corrected without intervention.";
        break;
      case 4:
        err = "Connection authentication failed due to a transient system error.";
        break;
      default:
        err = "Unknown SASL code.";
    }
    return err;
  }

  /**
   * Formats an error as a diagnostic message.
   * @param errorBody Error object to format.
   * @param origin Where the error came from: 0 connection, 1 session, 2 link.
   * @return Formatted error message string, up to three lines (third line contains error info, if present).
   */
  private String formatErrorCondition(ErrorBody errorBody, int origin) {
    String condition = errorBody.getCondition();
    // Unknown conditions are kept but tagged, so "x:y" becomes UNKNOWN ERROR CONDITION 'x:y'.
    if (!isKnownErrorCondition(origin, condition))
      condition = "UNKNOWN ERROR CONDITION '" + condition + "'";

    String formattedError = "Condition: " + condition;
    if (errorBody.hasDescription()) formattedError += "\r\nDescription: " + errorBody.getDescription();

    // Add info field, if present.
    if (errorBody.hasInfo()) {
      formattedError += "\r\nInfo:";
      Hashtable info = errorBody.getInfo();
      MapIterator keys = OidTable.keys(info);
      while (keys.moveNext()) formattedError += "\r\n\t" + keys.current() + " : " + OidTable.get(info, keys.current());
    }
    return formattedError;
  }

  /**
   * Checks whether the specified error condition string is known to us.
   * @param origin Where the error came from: 0 connection, 1 session, 2 link.
   * @param condition The condition that we want to check.
   * @return True if the specified condition is known, false otherwise.
   */
  private boolean isKnownErrorCondition(int origin, String condition) {
    // Generic AMQP conditions are accepted from any origin. Scoped ones count only for their own
    // origin: 0 connection, 1 session, 2 link.
    if ("amqp:internal-error".equals(condition)) return true;
    else if ("amqp:not-found".equals(condition)) return true;
    else if ("amqp:unauthorized-access".equals(condition)) return true;
    else if ("amqp:decode-error".equals(condition)) return true;
    else if ("amqp:resource-limited-exceeded".equals(condition)) return true;
    else if ("amqp:not-allowed".equals(condition)) return true;
    else if ("amqp:invalid-field".equals(condition)) return true;
    else if ("amqp:not-implemented".equals(condition)) return true;
    else if ("amqp:resource-locked".equals(condition)) return true;
    else if ("amqp:precondition-failed".equals(condition)) return true;
    else if ("amqp:resource-deleted".equals(condition)) return true;
    else if ("amqp:illegal-state".equals(condition)) return true;
    else if ("amqp:frame-size-too-small".equals(condition)) return true;
    else if (origin == 0) {
      if ("amqp:connection:forced".equals(condition)) return true;
      if ("amqp:connection:framing-error".equals(condition)) return true;
      if ("amqp:connection:redirect".equals(condition)) return true;
    } else if (origin == 1) {
      if ("amqp:session:window-violation".equals(condition)) return true;
      if ("amqp:session:errant-link".equals(condition)) return true;
      if ("amqp:session:handle-in-use".equals(condition)) return true;
      if ("amqp:session:unattached-handle".equals(condition)) return true;
    } else if (origin == 2) {
      if ("amqp:link:detach-forced".equals(condition)) return true;
      if ("amqp:link:transfer-limit-exceeded".equals(condition)) return true;
      if ("amqp:link:message-size-exceeded".equals(condition)) return true;
      if ("amqp:link:redirect".equals(condition)) return true;
      if ("amqp:link:stolen".equals(condition)) return true;
    }
    return false;
  }

  /**
   * Gets the next unused local channel Id.
   * @return An available local channel Id.
   */
  private int nextChannel() {
    // Scans at most one full lap from nextLocalChannel. Modulo 0xFFFF gives 0 to 65534, so 65534
    // wraps to 0.
    int lastEntry = nextLocalChannel;
    do {
      if (findSessionByLocalChannel(nextLocalChannel) == null) return nextLocalChannel;
      nextLocalChannel = (nextLocalChannel + 1) % 0xFFFF;
    } while (nextLocalChannel != lastEntry);
    throw new AmqpException(603, "The maximum number of channels has been reached.");
  }

  /**
   * Gets the next unused link handle.
   * @return An available link handle.
   */
  private long nextLinkHandle() {
    // Scans at most one full lap. Modulo 0xFFFFFFFF gives handles 0 to 0xFFFFFFFE.
    long lastEntry = nextLinkHandle;
    do {
      if (findLinkByHandle(nextLinkHandle) == null) return nextLinkHandle;
      nextLinkHandle = (nextLinkHandle + 1) % 0xFFFFFFFFL;
    } while (nextLinkHandle != lastEntry);
    throw new AmqpException(603, "The maximum number of link handles has been reached.");
  }

  /**
   * Returns the index of the internal link by the specified name.
   * @param linkName Name of the link for which to return the index.
   * @return Index of the link with the specified name.
   */
  private int indexOfLink(String linkName) {
    // Returns -1 when not found, and that value is passed to the listener as is.
    for (int i = 0; i < links.size(); i++)
      if (((AmqpLink)links.get(i)).getName().equals(linkName)) return i;
    return -1; // Not found.
  }

  /**
   * Returns the index of the internal session by the specified name.
   * @param sessionName Name of the session for which to return the index.
   * @return Index of the session with the specified name.
   */
  private int indexOfSession(String sessionName) {
    for (int i = 0; i < sessions.size(); i++)
      if (((AmqpSession)sessions.get(i)).getName().equals(sessionName)) return i;
    return -1; // Not found.
  }

  /**
   * Attaches the specified link.
   * @param link The AmqpLink instance to attach to.
   * @param removeFromListOnFail Whether to remove the AmqpLink instance from Links if the attach fails.
   * @return True if the attach succeeded; otherwise an exception is thrown.
   */
  private boolean attachLink(AmqpLink link, boolean removeFromListOnFail) {
    try {
      sendFrame(buildAttachFrame(link));
      // State 1 makes handleLinkFrame expect an attach reply. The wait has no deadline of its own.
      link.setState(1);
      // Wait until the attach frame comes back, or until connection itself closes.
      while (link.getState() != 3) pollSocket();
    } catch (Exception ex) {
      // On any failure, including during the wait, the link leaves its session and the list so its
      // name can be attached again. The failure is rethrown wrapped in an AmqpException.
      if (removeFromListOnFail) {
        // Remove it from the session and the links.
        if (link.getSession() != null) {
          link.getSession().removeLink(link);
          link.setSession(null);
        }
        links.remove(link);
      }
      throw new AmqpException(ex);
    }
    return true;
  }

  /**
   * Removes a session and its links from the internal lists.
   * @param session AmqpSession object to remove.
   */
  private void removeSession(AmqpSession session) {
    sessions.remove(session);
    // The session keeps its own link list. Only the connection-wide list and the links'
    // back-references are cleared.
    for (int i = 0; i < session.getLinkCount(); i++) {
      session.getLink(i).setSession(null);
      links.remove(session.getLink(i));
    }
  }

  /**
   * Removes a link from the internal list of links.
   * @param link AmqpLink object to remove.
   */
  private void removeLink(AmqpLink link) {
    links.remove(link);
    // The session is read before the back-reference is cleared, so this order must stay.
    link.getSession().removeLink(link);
    link.setSession(null);
  }
}
