/*
 * ConnectionPoolManager and ConnectionPool are tested here: keys are built from the target,
 * connections are handed out, reused after release, dropped by invalidate, and closed by the idle
 * sweep.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ConnectionPoolTest {
  @Test
  void poolHandsOutReusesAndInvalidates() throws Exception {
    ConnectionPoolManager m = ConnectionPoolManager.getInstance();
    String key = ConnectionPoolManager.buildConnectionKey("http://localhost:8080/x", "u", "p", null, false);
    // The key keeps the scheme, host and port but drops the path, and it holds the password only
    // as its hashCode.
    assertEquals("U>http://localhost:8080&A>u&C>" + "p".hashCode(), key);
    PooledConnection2 a = m.acquire(key, true);
    m.release(a);
    assertSame(a, m.acquire(key, true));
    PooledConnection2 b = m.acquire(key, true);
    // While a is still out, a second acquire opens a new connection.
    assertNotSame(a, b);
    m.invalidate(a);
    m.release(b);
    // Invalidating a removes it from the pool, so only b, once released, counts in both idle and
    // total.
    assertEquals("1", m.getPoolStats(key).get("idlecount"));
    assertEquals("1", m.getPoolStats(key).get("totalcount"));
    assertNull(m.acquire(key, false).getPoolKey());
  }

  @Test
  void idleConnectionsExpire() throws Exception {
    ConnectionPoolManager.getInstance(); // starts the sweep
    ConnectionPool p = new ConnectionPool("k", 50, 1);
    PooledConnection2 c = p.acquire();
    // While c is out, a second acquire returns null instead of waiting.
    assertNull(p.acquire());
    p.release(c);
    // This polls for up to 100 × 50 ms, about five seconds, for the sweep to close the idle
    // connection.
    for (int i = 0; i < 100 && p.getIdleCount() > 0; i++) Thread.sleep(50);
    assertTrue(c.isClosed());
    assertEquals(0, p.getTotalCount());
    assertNotSame(c, p.acquire());
  }
}
