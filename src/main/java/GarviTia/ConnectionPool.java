/*
 * Hands out PooledConnection2 objects for one key and takes them back, counting every connection
 * made and not yet closed. acquire reuses the most recently released idle one before making a new
 * one, and makes none once total reaches size. release, invalidate and the timer's closeExpired
 * sweep lower total whenever a connection closes. Every method that touches idle or total locks
 * the pool, so the sweep and callers on other threads never interleave.
 */
package GarviTia;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * The connections of one key: at most size of them. Released ones stay idle for reuse, the last
 * released first, until idleTimeout milliseconds pass; TimerService sweeps the pool.
 */
public class ConnectionPool {
  private final String key;
  private final long idleTimeout;
  private final int size;
  private final Deque<PooledConnection2> idle = new ArrayDeque<>();
  /**
   * Connections made and not yet closed, idle or out; acquire checks it against size.
   */
  private int total;

  public ConnectionPool(String key, long idleTimeout, int size) {
    this.key = key;
    this.idleTimeout = idleTimeout;
    this.size = size;
    TimerService.register(this::closeExpired);
  }

  public String getKey() {
    return key;
  }

  /** An idle connection, else a new one; null when all size connections are out. */
  public synchronized PooledConnection2 acquire() {
    if (!idle.isEmpty()) return idle.pop();
    if (total >= size) return null;
    total++;
    return new PooledConnection2(this, ConnectionPoolManager.nextId());
  }

  /** Keeps the connection idle; a closed one leaves the pool. */
  public synchronized void release(PooledConnection2 conn) {
    if (conn.isClosed()) {
      total--;
      return;
    }
    conn.lastUsed = System.currentTimeMillis();
    idle.push(conn);
  }

  /** Closes the connection; it leaves the pool. */
  public synchronized void invalidate(PooledConnection2 conn) {
    idle.remove(conn);
    conn.close();
    total--;
  }

  /** Closes the connections idle longer than the idle timeout. */
  synchronized void closeExpired() {
    long limit = System.currentTimeMillis() - idleTimeout;
    for (Iterator<PooledConnection2> it = idle.iterator(); it.hasNext();) {
      PooledConnection2 conn = it.next();
      if (conn.lastUsed < limit) {
        it.remove();
        conn.close();
        total--;
      }
    }
  }

  public synchronized int getIdleCount() {
    return idle.size();
  }

  public synchronized int getTotalCount() {
    return total;
  }

  /** Closes the idle connections. */
  public synchronized void closeAll() {
    idle.forEach(PooledConnection2::close);
    // Subtracted before clear, since afterwards idle.size() is 0; total then counts only the
    // connections still out.
    total -= idle.size();
    idle.clear();
  }
}
