/*
 * One static task list is shared by all instances, and every start call makes its own daemon
 * java.util.Timer that runs the whole list on each tick.
 */
package GarviTia;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A daemon timer for the connection pools: once started, it runs every registered task after
 * delay and then every period milliseconds. Each pool registers its idle sweep when it is made.
 */
public class TimerService {
  /**
   * The list is copy-on-write, so registering during a tick is allowed; a task added after start
   * runs from the next tick on.
   */
  private static final List<Runnable> TASKS = new CopyOnWriteArrayList<>();

  public static void register(Runnable task) {
    TASKS.add(task);
  }

  public void start(int delay, int period) {
    new Timer("TimerService", true).schedule(new TimerTask() {
      @Override
      public void run() {
        // Tasks run in registration order on the timer thread; an exception from one skips the
        // rest of that tick.
        TASKS.forEach(Runnable::run);
      }
    }, delay, period);
  }
}
