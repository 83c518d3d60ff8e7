/*
 * Builds and reads the fields of an AMQP open frame body. Each field is kept at its position in
 * the list inherited from FrameBody, from container-id at 0 to properties at 9.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * The AMQP 1.0 open performative (0x10): container-id, hostname, max-frame-size, channel-max,
 * idle-time-out, outgoing-locales, incoming-locales, offered-capabilities, desired-capabilities,
 * properties.
 */
public class OpenBody extends FrameBody {

  public OpenBody() {
    super(0x10);
  }

  public void setContainerId(String containerId) {
    setItem(createString(containerId), 0);
  }

  public void setHostname(String hostname) {
    setItem(createString(hostname), 1);
  }

  public long getMaxFrameSize() {
    // Falls back to 0xFFFFFFFF, the largest unsigned 32-bit value, when the field is unset.
    return getNumber(2, 0xFFFFFFFFL);
  }

  public void setMaxFrameSize(long maxFrameSize) {
    // Written as an AMQP uint, so the value must fit in 32 unsigned bits.
    setItem(createUInt(maxFrameSize), 2);
  }

  public int getChannelMax() {
    // Falls back to 0xFFFF when unset; the cast loses nothing because a ushort always fits an int.
    return (int) getNumber(3, 0xFFFF);
  }

  public void setChannelMax(int channelMax) {
    setItem(createUShort(channelMax), 3);
  }

  /** Milliseconds; 0 when the peer sets none. */
  public long getIdleTimeOut() {
    return getNumber(4, 0);
  }

  public void setIdleTimeOut(long idleTimeOut) {
    setItem(createUInt(idleTimeOut), 4);
  }

  public Hashtable<String, Object> getProperties() {
    return getTable(9);
  }
}
