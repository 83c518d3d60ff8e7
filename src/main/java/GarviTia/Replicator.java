/*
 * Holds the data access that subclasses read changes through; subclasses implement stop.
 */
package GarviTia;

/**
 * Reads the changes of a destination's tables through its data access; stop ends what it holds on
 * the server.
 */
public abstract class Replicator {
  protected final BaseDataAccess access;

  protected Replicator(BaseDataAccess access) {
    this.access = access;
  }

  public abstract void stop();
}
