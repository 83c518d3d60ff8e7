/*
 * A single shared instance whose getTracer reads System.err on every call, so a later
 * System.setErr is followed.
 */
package GarviTia;

import java.io.PrintStream;

/**
 * The trace output of the library: standard error.
 */
public class TraceManager {
  private static final TraceManager INSTANCE = new TraceManager();

  public static TraceManager getInstance() {
    return INSTANCE;
  }

  public PrintStream getTracer() {
    return System.err;
  }
}
