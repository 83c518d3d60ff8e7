/*
 * Only overrides getName; everything else comes from CodeBuilder.
 */
package GarviTia;

/**
 * Writes a script as the Java of a servlet page.
 */
public class JavaCodeBuilder extends CodeBuilder {
  @Override
  public String getName() {
    return "Java Code Builder";
  }
}
