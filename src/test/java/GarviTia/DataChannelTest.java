/*
 * DataChannel is checked over a real loopback socket. The channel connects out, announces itself
 * with a text flag and sends length-prefixed blocks. Blocks that come back arrive through
 * Settings.dataReceived only after doEvents runs and a whole block has been read. Settings
 * supplies the node ids, handles and mode that the flag is built from.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DataChannelTest {
  /** Target B:7 from A:1, block mode, records ended by a newline; blocks received are kept. */
  static class Settings implements ChannelConnection {
    /**
     * Blocks are recorded as nodeId:handle:text, in the order they arrive.
     */
    final List<String> received = new ArrayList<>();

    public int getMode() { return 2; }
    public int getTerminator() { return '\n'; }
    public String getNodeId() { return "B"; }
    public int getHandle() { return 7; }
    public String getLocalNodeId() { return "A"; }
    public int getLocalHandle() { return 1; }
    public void dataReceived(byte[] block, String nodeId, int handle) {
      received.add(nodeId + ":" + handle + ":" + new String(block, StandardCharsets.UTF_8));
    }
  }

  @Test
  void lengthPrefixedBlocksRoundTripOverLoopback() throws Exception {
    // Port 0 picks a free port, and the loopback address keeps the test local.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Settings settings = new Settings();
      DataChannel channel = new DataChannel(null, "chan", settings);
      channel.setRemoteHost(server.getInetAddress().getHostAddress());
      channel.setRemotePort(server.getLocalPort());
      // Activating connects to the server, and the connection waits in the backlog until accept,
      // so writeData can be called first.
      channel.setActive(true);
      channel.writeData("hello".getBytes(StandardCharsets.UTF_8));
      try (Socket peer = server.accept()) {
        DataInputStream in = new DataInputStream(peer.getInputStream());
        StringBuilder flag = new StringBuilder();
        // The opening flag runs up to '<': the local node and handle, '>', the remote node and
        // handle, then /0.
        for (int c; (c = in.read()) != '<';) flag.append((char) c);
        assertEquals("+A:1>B:7/0", flag.toString());
        // Each block is a big-endian unsigned 16-bit length followed by that many bytes.
        byte[] block = new byte[in.readUnsignedShort()];
        in.readFully(block);
        assertEquals("hello", new String(block, StandardCharsets.UTF_8));

        // The reply block arrives in two pieces; it is handed on once whole.
        OutputStream out = peer.getOutputStream();
        // The length says 4 but only 2 bytes are sent, so nothing may be delivered however often
        // doEvents runs.
        out.write(new byte[] {0, 4, 'p', 'o'});
        out.flush();
        for (int i = 0; i < 10; i++) channel.doEvents();
        assertEquals(List.of(), settings.received);
        out.write(new byte[] {'n', 'g'});
        out.flush();
        for (int i = 0; i < 100 && settings.received.isEmpty(); i++) channel.doEvents();
        assertEquals(List.of("B:7:pong"), settings.received);

        // Two blocks in one chunk are handed on as two.
        out.write(new byte[] {0, 2, 'a', 'b', 0, 3, 'c', 'd', 'e'});
        out.flush();
        for (int i = 0; i < 100 && settings.received.size() < 3; i++) channel.doEvents();
        assertEquals(List.of("B:7:pong", "B:7:ab", "B:7:cde"), settings.received);
      }
      // Closing the stream leaves the channel disconnected.
      channel.closeStream();
      assertFalse(channel.isConnected());
    }
  }
}
