package GarviTia;

/**
 * Public flags only; headers and trimming are on by default, the rest off.
 */
class OptionFlags {
  public boolean includeHeaders = true;

  public boolean includeFooters = false;

  public boolean trimValues = true;

  public boolean quoteValues = false;

  public boolean failOnError = false;
}
