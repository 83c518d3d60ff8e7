/*
 * Only a constructor, which passes the data access up to PollingReplicator.
 */
package GarviTia;

/**
 * PollingReplicator staging the rows it reads in temporary tables.
 */
public class PollingTempReplicator extends PollingReplicator {
  public PollingTempReplicator(BaseDataAccess access) {
    super(access);
  }
}
