/*
 * Holds the state and request hooks shared by the library's components: one constructor argument
 * stored three ways, an initialised flag, and the byte sequences that end header lines and header
 * blocks.
 */
package GarviTia;

/**
 * Base of the library's components (the S/MIME and PGP processors, and through ComponentBase
 * the MIME message). The constructor's argument is kept under the three names the subclasses
 * read: options, context and lock. A property request runs down the hooks getOrSetProperty,
 * handleParam and processParameter; each subclass overrides the one it knows and hands unknown
 * names to super, and the last refuses them. A component is ready once initialised
 * (setInitialized or initState); until then checkState is false. Components here run their
 * actions directly on their streams (isDirectMode).
 */
public class AmqpConstants {
  /** Set when only FIPS-approved algorithms may be used. */
  public static boolean fipsMode;

  protected static final byte[] EMPTY_BYTES = new byte[0];
  /** The end of a line (LF, alone or after CR), and the blank line that ends a header block. */
  protected static final byte[] LINE_BREAK = {'\n'};
  protected static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

  protected Object options;
  protected Object context;
  protected Object lock;
  private boolean initialized;
  /** The line break after a header, and the blank line that ends a header block. */
  protected byte[] headerSeparator = {'\r', '\n'};
  /**
   * Unlike the static constants, these belong to each instance, so one component can change its
   * separators without touching the others.
   */
  protected byte[] headerEnd = {'\r', '\n', '\r', '\n'};

  /**
   * All three fields start as the same object, so until a subclass reassigns one, locking on lock
   * locks the options object itself.
   */
  public AmqpConstants(Object options) {
    this.options = options;
    this.context = options;
    this.lock = options;
  }

  /** Compares two setting names ignoring case; 0 when they match. */
  protected int compareName(String a, String b) {
    return a.compareToIgnoreCase(b);
  }

  /**
   * Each level only delegates, so an override at any level sees the request first and passes
   * unknown names down. With no override, every name ends in the "Unknown property." error.
   */
  protected String getOrSetProperty(ParamRequest request) throws AmqpException {
    return handleParam(request);
  }

  protected String handleParam(ParamRequest request) throws AmqpException {
    return processParameter(request);
  }

  protected String processParameter(ParamRequest request) throws AmqpException {
    throw new AmqpException("Unknown property.");
  }

  protected void setInitialized(boolean value) {
    initialized = value;
  }

  /**
   * initState and setInitialized do the same thing here, so overriding setInitialized changes
   * both.
   */
  protected void initState(boolean value) {
    setInitialized(value);
  }

  protected boolean checkState() {
    return initialized;
  }

  protected boolean isDirectMode() {
    return true;
  }

  /** Takes an error a component reports; a component with a listener forwards it. */
  public void logError(int code, String message) {
  }
}
