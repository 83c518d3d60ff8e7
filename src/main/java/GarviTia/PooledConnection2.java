/*
 * Holds the owning pool, an id and the last-use time, which both the constructor and activate set
 * to the current time in milliseconds; close only marks the object closed and does not touch the
 * pool.
 */
package GarviTia;

/**
 * A connection handed out by a ConnectionPool (none for an unpooled one), with the id the
 * manager gave it and the time it was last used.
 */
public class PooledConnection2 {
  private final ConnectionPool pool;
  private final int id;
  long lastUsed = System.currentTimeMillis();
  private boolean closed;

  public PooledConnection2(ConnectionPool pool, int id) {
    this.pool = pool;
    this.id = id;
  }

  /** The key of the pool; null when unpooled. */
  public String getPoolKey() {
    return pool == null ? null : pool.getKey();
  }

  /** Marks the connection in use from now. */
  public void activate() {
    lastUsed = System.currentTimeMillis();
  }

  public void close() {
    closed = true;
  }

  public boolean isClosed() {
    return closed;
  }
}
