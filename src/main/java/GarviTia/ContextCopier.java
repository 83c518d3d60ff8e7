/*
 * Builds a fresh State carrying over only defaultRole, pathInfo and rootPath; every other field
 * keeps a new State's defaults.
 */
package GarviTia;

/**
 * Copies the request state of a context for a derived one.
 */
public class ContextCopier {
  public static ExpressionContext.State copy(ExpressionContext.State state) {
    ExpressionContext.State copy = new ExpressionContext.State();
    copy.defaultRole = state.defaultRole;
    copy.pathInfo = state.pathInfo;
    copy.rootPath = state.rootPath;
    return copy;
  }
}
