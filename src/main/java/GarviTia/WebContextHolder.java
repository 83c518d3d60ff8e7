/*
 * current returns what the inherited CURRENT holds, typed as WebContext.
 */
package GarviTia;

/**
 * Another name of ContextHolder.
 */
public class WebContextHolder extends ContextHolder {
  public static WebContext current() {
    return CURRENT.get();
  }
}
