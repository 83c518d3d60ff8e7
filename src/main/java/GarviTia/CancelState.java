/*
 * Holds one volatile flag: cancel sets it, reset clears it for the next run, and any thread
 * polling isCancelled sees the change without locking.
 */
package GarviTia;

/** The cancel token one engine shares with the sources it opens: they stop at the next row once it is set. */
public class CancelState {
  private volatile boolean cancelled;

  public void cancel() {
    cancelled = true;
  }

  public void reset() {
    cancelled = false;
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
