/*
 * Keeps one WebContext per thread in a ThreadLocal; current hands it back typed as RequestContext.
 */
package GarviTia;

/**
 * The web request of the current thread, null outside one.
 */
public class ContextHolder {
  static final ThreadLocal<WebContext> CURRENT = new ThreadLocal<>();

  public static RequestContext current() {
    return CURRENT.get();
  }

  /** Set by the web host for the request the thread serves; null when it is done. */
  public static void set(WebContext context) {
    CURRENT.set(context);
  }
}
