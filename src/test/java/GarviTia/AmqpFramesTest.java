/*
 * Checks the AMQP frame layer byte for byte and by round trip. Performative bodies go into a
 * Packet through frame, which always sets type 3. roundTrip encodes that packet and parses the
 * bytes back, and decode reads a single EncodedValue from hex. Expected results compare as one
 * joined string, so a failure shows every field at once, and byte expectations compare as
 * lowercase hex from HexFormat.
 */
package GarviTia;

import static GarviTia.EncodedValue.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class AmqpFramesTest {

  static byte[] hex(String s) {
    return HexFormat.of().parseHex(s);
  }

  static String hex(byte[] b) {
    return HexFormat.of().formatHex(b);
  }

  /**
   * String.valueOf prints null as null, which the expected texts rely on for absent fields.
   */
  static String join(Object... values) {
    return String.join(" ", Stream.of(values).map(String::valueOf).toArray(String[]::new));
  }

  static Packet frame(FrameBody body) {
    Packet packet = new Packet();
    packet.setExtension(body);
    packet.setType(3);
    return packet;
  }

  @SuppressWarnings("unchecked")
  static <T extends FrameBody> T roundTrip(FrameBody body) {
    return (T) new Packet(frame(body).toBytes()).getExtension();
  }

  static EncodedValue decode(String bytes) {
    EncodedValue v = new EncodedValue();
    v.decode(new ByteStream(hex(bytes)));
    return v;
  }

  /**
   * Builds a one-pair map with the key at item 0 and the value at item 1.
   */
  static EncodedValue map(EncodedValue key, EncodedValue value) {
    EncodedValue map = new EncodedValue();
    map.setForm(0xC1);
    map.setItem(key, 0);
    map.setItem(value, 1);
    return map;
  }

  @Test
  void receiveBufferGivesWholeFramesOneAtATime() {
    OpenBody open = new OpenBody();
    open.setContainerId("c1");
    open.setMaxFrameSize(65536);
    open.setChannelMax(255);
    open.setIdleTimeOut(30000);
    // Header (size, doff 2, type 0, channel 3), descriptor 0x10, list8 of 5 fields, hostname null.
    String openFrame = "000000200200000300531" + "0c01305a102633140700001000060" + "00ff7000007530";
    assertEquals(openFrame, hex(frame(open).toBytes()));
    String close = "0000000c0200000300531845";
    assertEquals(close, hex(frame(new CloseBody()).toBytes()));
    Packet data = frame(new TransferBody());
    data.setPayload(hex("00537705a0"));

    // One receive buffer holds, in order, the open frame, a further 8 bytes, the transfer, the
    // close, then 6 trailing bytes.
    ByteArrayBuilder in = new ByteArrayBuilder(hex(openFrame + "0000000802000000" + hex(data.toBytes()) + close + "0000000c0200"));
    // Each parse takes one whole frame off the front; the trailing 6 bytes give null and stay in
    // the buffer, as the final size check shows.
    Packet first = Packet.parse(in);
    OpenBody o = (OpenBody) first.getExtension();
    assertEquals("16 65536 255 30000 0", join(first.getExtensionLength(), o.getMaxFrameSize(), o.getChannelMax(),
        o.getIdleTimeOut(), first.getPayload().length));
    assertEquals(0, Packet.parse(in).getExtensionLength());
    assertArrayEquals(hex("00537705a0"), Packet.parse(in).getPayload());
    assertEquals(24, Packet.parse(in).getExtensionLength());
    assertNull(Packet.parse(in));
    assertEquals(6, in.size());
  }

  @Test
  void performativesRoundTripWithFieldsAbsent() {
    // Bodies with no fields set read back the getters' defaults, such as 4294967295 for
    // max-frame-size and -1 for an absent handle.
    OpenBody o = roundTrip(new OpenBody());
    BeginBody b = roundTrip(new BeginBody());
    AttachBody a = roundTrip(new AttachBody());
    FlowBody f = roundTrip(new FlowBody());
    TransferBody t = roundTrip(new TransferBody());
    DispositionBody d = roundTrip(new DispositionBody());
    assertEquals("4294967295 65535 null -1 4294967295 -1 false null", join(o.getMaxFrameSize(), o.getChannelMax(),
        o.getProperties(), b.getRemoteChannel(), b.getHandleMax(), f.getHandle(), d.hasLast(), d.getState()));
    assertFalse(a.hasMaxMessageSize() || a.hasTarget() || f.hasNextIncomingId() || f.isDrain() || t.hasDeliveryId() || t.isMore());
    assertEquals("null null -1", join(((CloseBody) roundTrip(new CloseBody())).getError(),
        ((SaslMechanisms) roundTrip(new SaslMechanisms())).getMechanisms(), ((SaslOutcome) roundTrip(new SaslOutcome())).getCode()));
  }

  @Test
  void performativesRoundTripWithFieldsPresent() {
    BeginBody b = new BeginBody();
    // Remote channel is set by position, as item 0, and read back through getRemoteChannel as 4.
    b.setItem(createUShort(4), 0);
    b.setNextOutgoingId(1);
    b.setIncomingWindow(2048);
    // 0xFFFFFFFF comes back as 4294967295, so this unsigned 32-bit field reads back without
    // turning negative.
    b.setOutgoingWindow(0xFFFFFFFFL);
    b.setHandleMax(9);
    b = roundTrip(b);
    assertEquals("4 1 2048 4294967295 9", join(b.getRemoteChannel(), b.getNextOutgoingId(), b.getIncomingWindow(),
        b.getOutgoingWindow(), b.getHandleMax()));

    AttachBody a = new AttachBody();
    a.setName("link");
    a.setHandle(300);
    a.setRole(true);
    a.setSenderSettleMode(1);
    a.setReceiverSettleMode(1);
    AttachSource source = new AttachSource();
    source.setAddress("q");
    source.setDurable(2);
    source.setFilter("a = 'b'");
    a.setSource(source);
    a.setTarget(new AttachTarget());
    a.setInitialDeliveryCount(5);
    // 1L << 40 is 1099511627776, past the 32-bit range, and the round trip must keep it whole.
    a.setMaxMessageSize(1L << 40);
    // The source: address, durable 2, then the selector filter as field 7.
    assertTrue(hex(a.encode()).contains("005328c02f08a1017152024040404040c12202a30c6a6d732d73656c6563746f72"
        + "00800000468c00000004a10761203d20276227"));
    a = roundTrip(a);
    assertEquals("link 300 true 1 1 5 1099511627776 true", join(a.getName(), a.getHandle(), a.getRole(),
        a.getSenderSettleMode(), a.getReceiverSettleMode(), a.getInitialDeliveryCount(), a.getMaxMessageSize(), a.hasTarget()));

    FlowBody f = new FlowBody();
    f.setNextIncomingId(1);
    f.setIncomingWindow(2);
    f.setNextOutgoingId(3);
    f.setOutgoingWindow(4);
    f.setHandle(0);
    f.setDeliveryCount(6);
    // 70000 exceeds 65535 and still reads back unchanged; item 7, set two lines below, is what
    // getAvailable returns as 8.
    f.setLinkCredit(70000);
    f.setDrain(true);
    f.setItem(createUInt(8), 7);
    f = roundTrip(f);
    assertEquals("1 2 3 4 0 6 70000 8 true", join(f.getNextIncomingId(), f.getIncomingWindow(), f.getNextOutgoingId(),
        f.getOutgoingWindow(), f.getHandle(), f.getDeliveryCount(), f.getLinkCredit(), f.getAvailable(), f.isDrain()));

    TransferBody t = new TransferBody();
    t.setHandle(2);
    t.setDeliveryId(0);
    t.setDeliveryTag(new byte[4]);
    t.setSettled(true);
    t.setMore(true);
    t.setReceiverSettleMode(1);
    t.setAborted(true);
    t = roundTrip(t);
    assertEquals("2 true 0 true true 1", join(t.getHandle(), t.hasDeliveryId(), t.getDeliveryId(), t.isSettled(),
        t.isMore(), t.getReceiverSettleMode()));

    ErrorBody error = new ErrorBody("amqp:internal-error", "boom");
    error.setItem(map(createSymbol("retries"), createUInt(3)), 2);
    EndBody end = new EndBody();
    // The same ErrorBody goes into an EndBody at item 0 and a DetachBody at item 2, so the loop
    // checks both decodings against one expected text that uses the detach handle 7.
    end.setItem(error, 0);
    DetachBody detach = new DetachBody();
    detach.setHandle(7);
    detach.setClosed(true);
    detach.setItem(error, 2);
    detach = roundTrip(detach);
    for (ErrorBody e : new ErrorBody[] {detach.getError(), ((EndBody) roundTrip(end)).getError()})
      assertEquals("7 amqp:internal-error boom {retries=3}", join(detach.getHandle(), e.getCondition(), e.getDescription(), e.getInfo()));

    SaslInit init = new SaslInit();
    init.setMechanism("PLAIN");
    init.setInitialResponse(hex("00610062"));
    init.setHostname("h");
    assertEquals("005341c01103a305504c41494ea00400610062a10168", hex(init.encode()));
  }

  @Test
  void saslMechanismsAreASymbolOrAnArrayOfSymbols() {
    String array = "0000002202010000005340c01501e01202a305504c41494e09414e4f4e594d4f5553";
    Packet packet = new Packet(hex(array));
    assertArrayEquals(new String[] {"PLAIN", "ANONYMOUS"}, ((SaslMechanisms) packet.getExtension()).getMechanisms());
    // Re-encoding the parsed array form gives back the identical bytes.
    assertEquals(array, hex(packet.toBytes()));
    // A single symbol instead of an array still comes back as a one-element array.
    packet = new Packet(hex("0000001502010000005340c00801a305504c41494e"));
    assertArrayEquals(new String[] {"PLAIN"}, ((SaslMechanisms) packet.getExtension()).getMechanisms());
  }

  @Test
  void valuesTakeTheEncodingsOfTheSpecification() {
    assertEquals("44 43 52ff", join(hex(createLong(0).toBytes()), hex(createUInt(0).toBytes()), hex(createUInt(255).toBytes())));
    // The specification's described value: descriptor "URL", value a string.
    String url = "00a10355524ca11e" + hex("http://example.org/hello-world".getBytes());
    EncodedValue v = decode(url);
    assertEquals("URL http://example.org/hello-world", join(v.getDescriptor().getStringValue(), v.getStringValue()));
    assertEquals(url, hex(v.toBytes()));
    // The decoded values are -1, 4294967295 and true, so the unsigned value is not sign-extended.
    assertEquals("-1 4294967295 true", join(decode("54ff").getValue(), decode("70ffffffff").getValue(), decode("5601").getValue()));
    // A size past the end of the data is a malformed frame.
    assertEquals(601, assertThrows(AmqpException.class, () -> new Packet(hex("0000000e02000000005310c005"))).getCode());
  }

  @Test
  void dispositionCarriesEachOutcome() {
    DeliveryState state = new DeliveryState();
    state.setState(3);
    state.setDeliveryFailed(true);
    assertEquals("005327c003024142", hex(state.toValue().toBytes()));
    state.setState(1);
    state.setErrorCondition("amqp:not-allowed");
    DispositionBody d = new DispositionBody();
    d.setRole(true);
    d.setFirst(4);
    d.setSettled(true);
    d.setState(state);
    d.setItem(createUInt(6), 2);
    d = roundTrip(d);
    DeliveryState got = d.getState();
    assertEquals("4 6 true 1 amqp:not-allowed ", join(d.getFirst(), d.getLast(), d.isSettled(), got.getState(),
        got.getErrorCondition(), got.getErrorDescription()));
    // The same DeliveryState is reused, so deliveryFailed set earlier is still true, which the
    // second round trip shows alongside state 3.
    state.setState(3);
    d.setState(state);
    got = ((DispositionBody) roundTrip(d)).getState();
    assertEquals("3 true false", join(got.getState(), got.isDeliveryFailed(), got.isUndeliverableHere()));
  }

  @Test
  void applicationPropertiesAreMap8UntilTheyOutgrowIt() {
    EncodedPairList properties = new EncodedPairList();
    properties.setOrAddPair("k", "v");
    properties.setOrAddPair("n", "(null)");
    // A repeated key replaces its value instead of adding a pair, so k ends as w.
    properties.setOrAddPair("k", "w");
    assertEquals("005374c10b04a1016ba10177a1016e40", hex(properties.toBytes()));
    properties.setOrAddPair("big", "x".repeat(300));
    // Six items, three keys and three values, confirm the replacement. Item 3, the value for n,
    // decodes as null, so the text (null) was stored as a null value. The 300-character value
    // moves the map to form d1.
    EncodedValue back = decode(hex(properties.toBytes()));
    assertEquals("d1 6 null 300", join(Integer.toHexString(back.form), back.getCount(), back.getItem(3).getStringValue(),
        back.getItem(5).getStringValue().length()));
  }
}
