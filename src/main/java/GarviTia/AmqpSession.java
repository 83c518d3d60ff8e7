package GarviTia;

import java.util.Vector;

/**
 * A session of an AMQP 1.0 connection: its channels, its transfer windows and ids (OASIS AMQP
 * 1.0, part 2.5.6), its links and the deliveries it sent that are not settled yet. State 1 begin
 * sent, 3 mapped, 4 end sent, 5 ended.
 */
public class AmqpSession {
  private String name = "";
  private int state;
  private int localChannel;
  private int remoteChannel;
  private long handleMax;
  private long incomingWindow;
  private long outgoingWindow;
  private long nextIncomingId;
  private long nextOutgoingId;
  private long remoteIncomingWindow;
  private long remoteOutgoingWindow;
  private long nextDeliveryId;
  private final Vector links = new Vector();
  private final Vector deliveries = new Vector();

  public AmqpSession() {
    reset();
  }

  /** Takes over the settings of another session (the defaults a new session starts from). */
  public void copyFrom(AmqpSession other) {
    handleMax = other.handleMax;
    incomingWindow = other.incomingWindow;
    outgoingWindow = other.outgoingWindow;
  }

  public void reset() {
    name = "";
    state = 0;
    handleMax = 0xFFFFFFFFL;
    incomingWindow = 2048;
    outgoingWindow = 2048;
    nextIncomingId = 0;
    nextOutgoingId = 0;
    remoteIncomingWindow = 0;
    remoteOutgoingWindow = 0;
    nextDeliveryId = 0;
    links.clear();
    deliveries.clear();
  }

  public String getName() {
    return name;
  }

  public void setName(String value) {
    name = value;
  }

  public int getState() {
    return state;
  }

  public void setState(int value) {
    state = value;
  }

  public int getLocalChannel() {
    return localChannel;
  }

  public void setLocalChannel(int value) {
    localChannel = value;
  }

  public int getRemoteChannel() {
    return remoteChannel;
  }

  public void setRemoteChannel(int value) {
    remoteChannel = value;
  }

  public long getHandleMax() {
    return handleMax;
  }

  public void setHandleMax(long value) {
    handleMax = value;
  }

  public long getIncomingWindow() {
    return incomingWindow;
  }

  public void setIncomingWindow(long value) {
    incomingWindow = value;
  }

  public long getOutgoingWindow() {
    return outgoingWindow;
  }

  public void setOutgoingWindow(long value) {
    outgoingWindow = value;
  }

  public long getNextIncomingId() {
    return nextIncomingId;
  }

  public void setNextIncomingId(long value) {
    nextIncomingId = value;
  }

  public long getNextOutgoingId() {
    return nextOutgoingId;
  }

  /** How many more transfers the peer takes. */
  public long getRemoteIncomingWindow() {
    return remoteIncomingWindow;
  }

  public void setRemoteIncomingWindow(long value) {
    remoteIncomingWindow = value;
  }

  public void setRemoteOutgoingWindow(long value) {
    remoteOutgoingWindow = value;
  }

  public void addLink(AmqpLink link) {
    links.add(link);
  }

  public void removeLink(AmqpLink link) {
    links.remove(link);
  }

  public int getLinkCount() {
    return links.size();
  }

  public AmqpLink getLink(int index) {
    return (AmqpLink) links.get(index);
  }

  /** The link the peer knows under this handle. */
  public AmqpLink getLinkByHandle(long remoteHandle) {
    for (int i = 0; i < links.size(); i++) {
      if (getLink(i).getRemoteHandle() == remoteHandle) return getLink(i);
    }
    return null;
  }

  /** Gives an outgoing delivery the session's next delivery id and keeps it until settled. */
  public void addDelivery(AmqpDelivery delivery) {
    delivery.setDeliveryId(nextDeliveryId);
    nextDeliveryId = (nextDeliveryId + 1) & 0xFFFFFFFFL;
    deliveries.add(delivery);
  }

  public AmqpDelivery getDelivery(long deliveryId) {
    for (int i = 0; i < deliveries.size(); i++) {
      AmqpDelivery delivery = (AmqpDelivery) deliveries.get(i);
      if (delivery.getDeliveryId() == deliveryId) return delivery;
    }
    return null;
  }

  public void settleDelivery(long deliveryId) {
    deliveries.remove(getDelivery(deliveryId));
  }

  /** A transfer frame went out: it takes the next outgoing id and one place in the peer's window. */
  public void onTransferSent() {
    nextOutgoingId = (nextOutgoingId + 1) & 0xFFFFFFFFL;
    remoteIncomingWindow--;
  }

  /** A transfer frame came in: it took the next incoming id and one place in our window. */
  public void onTransferReceived() {
    nextIncomingId = (nextIncomingId + 1) & 0xFFFFFFFFL;
    incomingWindow--;
  }
}
