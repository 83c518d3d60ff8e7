/*
 * Answers every procedure call with an empty array of entries and gives a fresh empty entry for
 * new items and for defaults. The handlers list is the only state it keeps, and the constructor
 * ignores its context.
 */
package GarviTia;

import java.util.Vector;

/**
 * Stand-in for the sign-in service a script session calls (the AuthProcedures). No sign-in
 * service is part of the driver: every procedure answers with no entry, which allows nobody.
 */
public class SessionContext implements Record {
  /** The sinks the session's operations hand their output items to. */
  public static class Handlers extends Vector<RowSink> {
    public void addHandler(RowSink handler) {
      add(handler);
    }
  }

  private final Handlers handlers = new Handlers();

  /** The context the procedures would run in. */
  public SessionContext(ExpressionContext context) {
  }

  public Handlers getHandlers() {
    return handlers;
  }

  @Override
  public MimeEntry newEntry() {
    // Each call makes a new entry, so callers never share one.
    return new MimeEntry();
  }

  @Override
  public MimeEntry[] invoke(String operation, MimeEntry input, MimeEntry defaults) {
    return new MimeEntry[0];
  }

  @Override
  public MimeEntry getDefaults() {
    return new MimeEntry();
  }
}
