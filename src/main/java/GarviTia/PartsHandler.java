/*
 * Passes every MimeEntry it receives straight to the BufferedItemCollector, adding nothing.
 */
package GarviTia;

/**
 * Hands the parts a session's operation outputs to a collector.
 */
class PartsHandler implements RowSink {
  private final BufferedItemCollector collector;

  PartsHandler(BufferedItemCollector collector) {
    this.collector = collector;
  }

  @Override
  public void addEntry(MimeEntry row) throws SqlException {
    collector.addEntry(row);
  }
}
