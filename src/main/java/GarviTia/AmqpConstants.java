package GarviTia;

/**
 * Base of the library's components (the S/MIME and PGP processors, and through ComponentBase
 * the MIME message). The constructor's argument is kept under the three names the subclasses
 * read: options, context and lock. A property request runs down the hooks getOrSetProperty,
 * handleParam and processParameter; each subclass overrides the one it knows and hands unknown
 * names to super, and the last refuses them.
 */
public class AmqpConstants {
  /** Set when only FIPS-approved algorithms may be used. */
  public static boolean fipsMode;

  protected Object options;
  protected Object context;
  protected Object lock;
  /** The line break after a header, and the blank line that ends a header block. */
  protected byte[] headerSeparator = {'\r', '\n'};
  protected byte[] headerEnd = {'\r', '\n', '\r', '\n'};

  public AmqpConstants(Object options) {
    this.options = options;
    this.context = options;
    this.lock = options;
  }

  /** Compares two setting names ignoring case; 0 when they match. */
  protected int compareName(String a, String b) {
    return a.compareToIgnoreCase(b);
  }

  protected String getOrSetProperty(ParamRequest request) throws AmqpException {
    return handleParam(request);
  }

  protected String handleParam(ParamRequest request) throws AmqpException {
    return processParameter(request);
  }

  protected String processParameter(ParamRequest request) throws AmqpException {
    throw new AmqpException("Unknown property.");
  }
}
