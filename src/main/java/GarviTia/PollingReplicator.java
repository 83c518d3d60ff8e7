/*
 * Adds only a constructor that passes the data access to Replicator, and a stop that does nothing.
 */
package GarviTia;

/**
 * Reads an Oracle table's changes by querying it again (Flashback Query where it is enabled); it
 * holds nothing on the server, so stop has nothing to end.
 */
public class PollingReplicator extends Replicator {
  public PollingReplicator(BaseDataAccess access) {
    super(access);
  }

  public void stop() {}
}
