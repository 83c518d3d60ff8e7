/*
 * Hides ExceptionFactory's create with versions that return FileSystemException. The two-argument
 * form passes null arguments, so placeholders stay as written.
 */
package GarviTia;

/**
 * Another name of ExceptionFactory whose exceptions are FileSystemExceptions.
 */
public class ExceptionFactory2 extends ExceptionFactory {
  public static FileSystemException create(String code, String template, Object[] args) {
    return new FileSystemException(code, format(template, args));
  }

  public static FileSystemException create(String code, String template) {
    return create(code, template, null);
  }
}
