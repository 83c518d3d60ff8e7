/*
 * Adds no behaviour of its own: its constructor passes all three arguments to LogMinerReplicator,
 * and stop is inherited.
 */
package GarviTia;

/**
 * LogMinerReplicator staging the changes it reads in temporary tables.
 */
public class LogMinerTempReplicator extends LogMinerReplicator {
  public LogMinerTempReplicator(BaseDataAccess access, boolean replicateTruncates, boolean captureNewTables) {
    super(access, replicateTruncates, captureNewTables);
  }
}
