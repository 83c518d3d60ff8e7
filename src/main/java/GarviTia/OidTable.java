/*
 * Wraps monitor waits and notifications, the current thread, and Hashtable reads, writes and key
 * iteration in static calls.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * Despite its name, helpers for threads and Hashtables.
 */
class OidTable {

  public static Thread currentThread() {
    return Thread.currentThread();
  }

  /** Wakes the threads waiting on the monitor. */
  public static void signal(Object monitor) {
    // notifyAll needs the monitor held, hence the synchronized block.
    synchronized (monitor) {
      monitor.notifyAll();
    }
  }

  /** Waits at most ms milliseconds on the monitor; an interrupt ends the wait early. */
  public static void waitOn(Object monitor, long ms) {
    synchronized (monitor) {
      try {
        // Returns on notify, on timeout or spuriously, so a caller must recheck its condition; an
        // ms of 0 waits until notified.
        monitor.wait(ms);
      } catch (InterruptedException e) {
        // The interrupt flag is set again so the caller can still see the interrupt.
        Thread.currentThread().interrupt();
      }
    }
  }

  public static Object get(Hashtable table, Object key) {
    return table.get(key);
  }

  public static void put(Hashtable table, Object key, Object value) {
    table.put(key, value);
  }

  public static void register(Hashtable table, String key, String value) {
    // Same as put, but limited to String keys and values.
    table.put(key, value);
  }

  public static MapIterator keys(Hashtable table) {
    return new MapIterator(table.keys());
  }
}
