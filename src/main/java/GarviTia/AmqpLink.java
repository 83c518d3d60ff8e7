/*
 * Keeps the local view of one AMQP link: identity, termini, settlement modes and flow-control
 * counters. The counters change through consumeCredit on every delivery sent or received, and
 * through their setters. canSend and getBlockedReason read them together with the session's remote
 * incoming window, the socket flag and any pending delivery. changeSendState lets the owner learn
 * when sending becomes possible or impossible, so it can react only on a change.
 */
package GarviTia;

/**
 * A link of an AMQP 1.0 session (OASIS AMQP 1.0, part 2.6): role 0 sender or 1 receiver, its
 * handles, termini, settle modes and credit. State 1 attach sent, 3 attached, 4 detach sent, 6
 * detached. Receive mode 0 grants credit automatically, 1 only on each receiveMessage.
 */
public class AmqpLink {
  private String name;
  private long handle;
  /**
   * Starts at -1, a value no 32-bit unsigned AMQP handle can take.
   */
  private long remoteHandle;
  private int role;
  private int state;
  private int channel;
  private AmqpSession session;
  private String source;
  private String target;
  private int terminusDurability;
  private int senderSettleMode;
  private int receiverSettleMode;
  private long maxMessageSize;
  private long linkCredit;
  private long initialCredit;
  private long creditThreshold;
  /**
   * Kept to 32 bits, as AMQP sequence numbers are.
   */
  private long deliveryCount;
  private long available;
  private boolean drain;
  private int receiveMode;
  /**
   * Non-null while a message is being sent; canSend stays false until it is cleared.
   */
  private AmqpDelivery pendingDelivery;
  // Set while the socket would block; cleared once it takes data again.
  private boolean socketBlocked;
  // Whether the link could send when changeSendState last looked.
  private boolean couldSend;

  public AmqpLink() {
    // reset supplies all the defaults, so a new link and a reset one start alike.
    reset();
  }

  /** Takes over the settings of another link (the defaults a new link starts from). */
  public void copyFrom(AmqpLink other) {
    // initialCredit is taken from the other link's current linkCredit, so the refill target is
    // whatever credit that link holds now.
    senderSettleMode = other.senderSettleMode;
    receiverSettleMode = other.receiverSettleMode;
    maxMessageSize = other.maxMessageSize;
    linkCredit = other.linkCredit;
    initialCredit = other.linkCredit;
    creditThreshold = other.creditThreshold;
  }

  public void reset() {
    name = "";
    handle = 0;
    remoteHandle = -1;
    role = 0;
    state = 0;
    session = null;
    source = "";
    target = "";
    terminusDurability = 0;
    // Defaults: mixed sender settle mode, first receiver settle mode, the largest int as message
    // size, and credit 100 with threshold 10.
    senderSettleMode = 2;
    receiverSettleMode = 0;
    maxMessageSize = 0x7FFFFFFF;
    linkCredit = 100;
    initialCredit = 100;
    creditThreshold = 10;
    deliveryCount = 0;
    available = 0;
    drain = false;
    receiveMode = 0;
    pendingDelivery = null;
    socketBlocked = false;
    couldSend = false;
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public long getHandle() {
    return handle;
  }

  public void setHandle(long value) {
    handle = value;
  }

  long getRemoteHandle() {
    return remoteHandle;
  }

  public void setRemoteHandle(long value) {
    remoteHandle = value;
  }

  public int getRole() {
    return role;
  }

  public void setRole(int value) {
    role = value;
  }

  public int getState() {
    return state;
  }

  public void setState(int value) {
    state = value;
  }

  public void setChannel(int value) {
    channel = value;
  }

  public AmqpSession getSession() {
    return session;
  }

  public void setSession(AmqpSession value) {
    session = value;
  }

  public String getSource() {
    return source;
  }

  public void setSource(String value) {
    source = value;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String value) {
    target = value;
  }

  /** 0 none, 1 configuration, 2 unsettled state. */
  public int getTerminusDurability() {
    return terminusDurability;
  }

  public void setTerminusDurability(int value) {
    terminusDurability = value;
  }

  /** 0 unsettled, 1 settled, 2 mixed. */
  public int getSenderSettleMode() {
    return senderSettleMode;
  }

  public void setSenderSettleMode(int value) {
    senderSettleMode = value;
  }

  /** 0 first, 1 second. */
  public int getReceiverSettleMode() {
    return receiverSettleMode;
  }

  public void setReceiverSettleMode(int value) {
    receiverSettleMode = value;
  }

  public long getMaxMessageSize() {
    return maxMessageSize;
  }

  public void setMaxMessageSize(long value) {
    maxMessageSize = value;
  }

  public long getLinkCredit() {
    return linkCredit;
  }

  public void setLinkCredit(long value) {
    linkCredit = value;
  }

  /** The credit the link was made with; an automatic receiver refills to it. */
  public long getInitialCredit() {
    return initialCredit;
  }

  public long getCreditThreshold() {
    return creditThreshold;
  }

  public void setCreditThreshold(long value) {
    creditThreshold = value;
  }

  public long getDeliveryCount() {
    return deliveryCount;
  }

  public void setDeliveryCount(long value) {
    deliveryCount = value;
  }

  /** The delivery count sent in the attach. */
  public long getInitialDeliveryCount() {
    // Returns the current deliveryCount, so it equals the initial value only until the first
    // delivery.
    return deliveryCount;
  }

  public void setAvailable(long value) {
    available = value;
  }

  public boolean isDrain() {
    return drain;
  }

  public void setDrain(boolean value) {
    drain = value;
  }

  public int getReceiveMode() {
    return receiveMode;
  }

  public void setReceiveMode(int value) {
    receiveMode = value;
  }

  public AmqpDelivery getPendingDelivery() {
    return pendingDelivery;
  }

  public void setPendingDelivery(AmqpDelivery value) {
    pendingDelivery = value;
  }

  public boolean hasSendInProgress() {
    return pendingDelivery != null;
  }

  /**
   * Whether a new message may go out: an attached sender with credit, room in the peer's session
   * window, a socket that takes data and no message still being sent.
   */
  public boolean canSend() {
    return getBlockedReason().length() == 0;
  }

  /** Why the link cannot send now, or "" when it can. */
  public String getBlockedReason() {
    // The checks run in this order and the first failure is reported. An attached sender with
    // credit 0 and a blocked socket reports the missing credit. Reaching the window check needs
    // the session to be set.
    if (role != 0 || state != 3) return "The link is not an attached sender link.";
    if (linkCredit <= 0) return "The link has no credit; the peer has not granted any.";
    if (session.getRemoteIncomingWindow() <= 0) return "The peer's session incoming window is full.";
    if (socketBlocked) return "The socket would block.";
    if (pendingDelivery != null) return "A message is still being sent on the link.";
    return "";
  }

  /**
   * Takes a send-state event (0 link flow, 1 session flow, 2 socket would block, 3 socket ready,
   * 4 send started, 5 send finished) and tells whether the ability to send changed since the
   * last event.
   */
  public boolean changeSendState(int event) {
    // Only events 2 and 3 change stored state; the others just re-evaluate canSend.
    if (event == 2) socketBlocked = true;
    else if (event == 3) socketBlocked = false;
    boolean can = canSend();
    // Example: couldSend is false, then event 3 makes sending possible and true is returned; a
    // second event 3 returns false, as nothing changed.
    boolean changed = can != couldSend;
    couldSend = can;
    return changed;
  }

  /** A delivery went out (sender) or came in (receiver): it takes one credit. */
  public void consumeCredit() {
    // Example: a count of 0xFFFFFFFF wraps to 0.
    deliveryCount = (deliveryCount + 1) & 0xFFFFFFFFL;
    linkCredit--;
  }

  public void onTransferReceived() {
    // A received transfer takes credit exactly as a sent one does.
    consumeCredit();
  }
}
