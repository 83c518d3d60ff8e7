/*
 * Collects connection callbacks from any thread as closures and replays them in arrival order when
 * run is called. Each queue method captures its arguments at once and calls the matching
 * AmqpConnection method later. The constructor registers the queue with the connection.
 */
package GarviTia;

import java.util.ArrayDeque;

/**
 * Events an AmqpConnection raises off its event thread. They wait here until the event thread
 * polls the socket, which runs them through the connection's notify methods, so listeners are
 * always called on one thread.
 */
class AmqpCallbackQueue implements Runnable {
  private final AmqpConnection connection;
  private final ArrayDeque<Runnable> events = new ArrayDeque<>();
  /**
   * Counts the events being run, so isFlushed stays false while the last event is still executing
   * even though the deque is already empty.
   */
  private int running;

  AmqpCallbackQueue(AmqpConnection connection) {
    this.connection = connection;
    connection.registerCallbackQueue(this);
  }

  public void queueLinkFlow(String linkName) {
    add(() -> connection.notifyLinkFlow(linkName));
  }

  public void queueError(int code, String description) {
    add(() -> connection.fireError(code, description));
  }

  public void queueMessageIn(String sessionName, String linkName, String deliveryId, int[] state) {
    add(() -> connection.notifyDispositionRequest(sessionName, linkName, deliveryId, state));
  }

  public void queueMessageOut(String sessionName, String linkName, String deliveryId) {
    add(() -> connection.notifyMessageSent(sessionName, linkName, deliveryId));
  }

  public void queueMessageOutcome(String sessionName, String linkName, String deliveryId, int direction, int state) {
    add(() -> connection.notifyDeliveryState(sessionName, linkName, deliveryId, direction, state));
  }

  /** Whether every queued event has been handled. */
  public synchronized boolean isFlushed() {
    return events.isEmpty() && running == 0;
  }

  private synchronized void add(Runnable event) {
    events.add(event);
  }

  /** Runs the queued events in order; called on the event thread. */
  public void run() {
    for (;;) {
      Runnable event;
      synchronized (this) {
        event = events.poll();
        if (event == null) return;
        running++;
      }
      try {
        // The event runs outside the lock, so it may queue further events, which this same loop
        // then picks up.
        event.run();
      } finally {
        synchronized (this) {
          running--;
        }
      }
    }
  }
}
