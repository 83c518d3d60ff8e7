package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import jakarta.jms.MapMessage;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;
import org.apache.activemq.artemis.api.core.QueueConfiguration;
import org.apache.activemq.artemis.api.core.RoutingType;
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressFullMessagePolicy;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory;
import org.apache.activemq.artemis.jms.client.ActiveMQQueue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The AMQP 1.0 client against an embedded Artemis broker with an AMQP acceptor on loopback. */
class AmqpMessagingTest {
  static EmbeddedActiveMQ broker;
  static int port;

  @BeforeAll
  static void startBroker(@TempDir File dir) throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    broker = new EmbeddedActiveMQ();
    ConfigurationImpl config = new ConfigurationImpl();
    config.setBrokerInstance(dir);
    broker.setConfiguration(config.setPersistenceEnabled(false).setSecurityEnabled(false)
      .addAcceptorConfiguration("amqp", "tcp://127.0.0.1:" + port + "?protocols=AMQP")
      .addAcceptorConfiguration("jms", "vm://0")
      .addQueueConfiguration(QueueConfiguration.of("jobs").setRoutingType(RoutingType.ANYCAST))
      .addQueueConfiguration(QueueConfiguration.of("bodies").setRoutingType(RoutingType.ANYCAST))
      .addQueueConfiguration(QueueConfiguration.of("full").setRoutingType(RoutingType.ANYCAST))
      .addAddressSetting("full", new AddressSettings().setMaxSizeBytes(1).setAddressFullMessagePolicy(AddressFullMessagePolicy.FAIL)));
    broker.start();
  }

  @AfterAll
  static void stopBroker() throws Exception {
    broker.stop();
  }

  /** Records the events; accepts received messages and reads their application properties. */
  static class Events implements AmqpListener {
    AmqpConnection conn;
    final List<String> log = new ArrayList<>();
    final List<String> received = new ArrayList<>();
    final List<String> bodies = new ArrayList<>();
    boolean flow;

    public void onConnected(int code, String text) { log.add("connected " + code); }
    public void onConnectionStatus(String event, int code, String text) {}
    public void onDisconnected(int code, String text) { log.add("disconnected " + code); }
    public void onError(int code, String text) { log.add("error " + code); }
    public void onLog(int level, String message, String type) { if (message.contains("Outgoing packet type (20)")) log.add("transfer out"); }
    public void onLinkFlow(String link, int index) { flow = true; }
    public void onMessageIn(String session, int si, String link, int li, String id, int[] state) {
      received.add(config(conn, "ReceivedMessageApplicationProperties", null));
      bodies.add(conn.getReceivedMessage().getValueType() + " " + new String(conn.getReceivedMessage().getBody(), StandardCharsets.UTF_8));
    }
    public void onMessageOut(String session, int si, String link, int li, String id) { log.add("out " + link); }
    public void onMessageOutcome(String session, int si, String link, int li, String id, int direction, int state) {
      log.add("outcome " + link + " " + direction + " " + state + (state == 1 ? " " + config(conn, "RejectErrorCondition", null) : ""));
    }
  }

  static String config(AmqpConnection conn, String name, String value) {
    return conn.config(new ParamRequest(name, null, value));
  }

  static AmqpConnection connect(Events events, int auth) {
    AmqpConnection conn = new AmqpConnection(events, "test");
    events.conn = conn;
    conn.setAuthMechanism(auth);
    conn.setUserName("app");
    conn.setPassword("secret");
    return conn;
  }

  static void attachSender(AmqpConnection conn, Events events, String address) {
    conn.attachSenderLink("s", "tx", address);
    while (!events.flow) conn.doEvents();
  }

  static long count(List<String> log, String entry) {
    return log.stream().filter(entry::equals).count();
  }

  @ParameterizedTest
  @ValueSource(ints = {1, 2})
  void sendsAndReceivesThroughAQueue(int auth) {
    Events events = new Events();
    AmqpConnection conn = connect(events, auth);
    conn.connect("127.0.0.1", port);
    assertTrue(conn.isConnected());
    conn.beginSession("s");
    attachSender(conn, events, "jobs");
    conn.attachReceiverLink("s", "rx", "jobs");
    for (int i = 1; i <= 3; i++) {
      config(conn, "MessageApplicationProperties", "n=" + i + "\r\nkind=job");
      conn.sendMessage("tx");
    }
    while (events.received.size() < 3) conn.doEvents();
    assertEquals(List.of("n=1\r\nkind=job", "n=2\r\nkind=job", "n=3\r\nkind=job"), events.received);
    assertEquals(3, count(events.log, "outcome tx 1 0"));
    assertEquals(3, count(events.log, "out tx"));
    assertEquals(3, count(events.log, "outcome rx 0 0"));
    conn.detachLink("tx");
    conn.detachLink("rx");
    conn.endSession("s");
    assertEquals(0, conn.getLinks().size());
    conn.close();
    assertFalse(conn.isConnected());
    assertEquals(List.of("connected 0", "disconnected 0"), events.log.stream().filter(e -> e.contains("connected")).toList());
  }

  @Test
  void linkDefaultsSurviveAClose() {
    AmqpConnection conn = connect(new Events(), 1);
    config(conn, "DefaultCredit", "5");
    config(conn, "DefaultIncomingWindow", "300");
    conn.connect("127.0.0.1", port);
    conn.close();
    assertEquals("5", config(conn, "DefaultCredit", null));
    assertEquals("300", config(conn, "DefaultIncomingWindow", null));
  }

  @Test
  void messageLargerThanTheFrameSizeGoesInSeveralTransfers() {
    Events events = new Events();
    AmqpConnection conn = connect(events, 1);
    config(conn, "MaxFrameSize", "1024");
    config(conn, "LogLevel", "3");
    conn.connect("127.0.0.1", port);
    conn.beginSession("s");
    attachSender(conn, events, "jobs");
    conn.attachReceiverLink("s", "rx", "jobs");
    String big = "x".repeat(5000);
    config(conn, "MessageApplicationProperties", "big=" + big);
    conn.sendMessage("tx");
    while (events.received.isEmpty()) conn.doEvents();
    assertEquals("big=" + big, events.received.get(0));
    assertTrue(count(events.log, "transfer out") >= 5, events.log.toString());
    conn.close();
  }

  static void send(AmqpConnection conn, int valueType, byte[] body) {
    conn.getOutgoingMessage().setValueType(valueType);
    conn.getOutgoingMessage().setBody(body);
    conn.sendMessage("tx");
  }

  @Test
  void stringBinaryAndMapBodiesArriveAsSent() throws Exception {
    Events events = new Events();
    AmqpConnection conn = connect(events, 1);
    conn.connect("127.0.0.1", port);
    conn.beginSession("s");
    attachSender(conn, events, "bodies");
    for (int round = 0; round < 2; round++) {
      send(conn, 0, "héllo".getBytes(StandardCharsets.UTF_8));
      send(conn, 16, new byte[] {0, 1, 0x7F});
      send(conn, 0, "{\"id\":7,\"name\":\"x\"}".getBytes(StandardCharsets.UTF_8));
    }
    while (count(events.log, "outcome tx 1 0") < 6) conn.doEvents();
    // The first three to a JMS consumer, as a text, a bytes and a map message.
    try (jakarta.jms.Connection jms = new ActiveMQConnectionFactory("vm://0").createConnection()) {
      jms.start();
      MessageConsumer consumer = jms.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQQueue("bodies"));
      assertEquals("héllo", ((TextMessage) consumer.receive(5000)).getText());
      assertArrayEquals(new byte[] {0, 1, 0x7F}, consumer.receive(5000).getBody(byte[].class));
      MapMessage map = (MapMessage) consumer.receive(5000);
      assertEquals(7L, map.getLong("id"));
      assertEquals("x", map.getString("name"));
    }
    // The other three to the client's own receiver.
    conn.attachReceiverLink("s", "rx", "bodies");
    while (events.bodies.size() < 3) conn.doEvents();
    assertEquals(List.of("0 héllo", "16 \u0000\u0001\u007F", "0 {\"id\":7,\"name\":\"x\"}"), events.bodies);
    conn.close();
  }

  @Test
  void rejectedDispositionReachesTheListener() {
    Events events = new Events();
    AmqpConnection conn = connect(events, 1);
    conn.connect("127.0.0.1", port);
    conn.beginSession("s");
    attachSender(conn, events, "full");
    for (int i = 0; i < 3; i++) conn.sendMessage("tx");
    assertTrue(events.log.contains("outcome tx 1 1 amqp:resource-limit-exceeded"), events.log.toString());
    conn.close();
  }

  @Test
  void silentPeerIsClosedAfterTheIdleTimeout() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // A peer that answers the header and the open, then stays silent and reports the close.
      CompletableFuture<String> peer = CompletableFuture.supplyAsync(() -> {
        try (Socket s = server.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          OutputStream out = s.getOutputStream();
          in.readFully(new byte[8]);
          out.write(new byte[] {'A', 'M', 'Q', 'P', 0, 1, 0, 0});
          readFrame(in);
          Packet open = new Packet();
          open.setExtension(new OpenBody());
          out.write(open.toBytes());
          Packet close;
          while ((close = readFrame(in)).getExtensionLength() != 24) { }
          return ((CloseBody) close.getExtension()).getError().getCondition();
        } catch (Exception e) {
          return e.toString();
        }
      });
      Events events = new Events();
      AmqpConnection conn = connect(events, 0);
      config(conn, "IdleTimeout", "1");
      conn.connect("127.0.0.1", server.getLocalPort());
      AmqpException idle = assertThrows(AmqpException.class, () -> {
        while (true) conn.doEvents();
      });
      assertEquals(201, idle.getCode());
      assertEquals("amqp:resource-limited-exceeded", peer.get());
      conn.close();
    }
  }

  static Packet readFrame(DataInputStream in) throws Exception {
    byte[] frame = new byte[in.readInt()];
    in.readFully(frame, 4, frame.length - 4);
    System.arraycopy(StringUtil.toBytes(frame.length, 4), 0, frame, 0, 4);
    return new Packet(frame);
  }
}
