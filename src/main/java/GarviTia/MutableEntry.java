/*
 * Extends MimeEntry with a flag that a collector sets on the entries it keeps.
 */
package GarviTia;

/**
 * An entry that a collector marks (the flag) when it keeps it.
 */
public class MutableEntry extends MimeEntry {
  private boolean flag;

  public void setFlag(boolean flag) {
    this.flag = flag;
  }
}
