/*
 * Holds the processor, record, location and options a parse action needs; subclasses implement run
 * to parse and getParts to return the parts found.
 */
package GarviTia;

import java.util.Hashtable;
import java.util.List;

/**
 * A script action that parses content: the processor reads the location (a path or a DataSource2)
 * for the record with the options; run parses, getParts gives the parts found.
 */
public abstract class ParseActionBase {
  protected ContentProcessor processor;
  protected Object record;
  protected Object location;
  /**
   * A raw Hashtable, so its keys and values are untyped.
   */
  protected Hashtable options;

  public ParseActionBase(ContentProcessor processor, Record record, Object location, Hashtable options) {
    this.processor = processor;
    this.record = record;
    this.location = location;
    this.options = options;
  }

  public abstract void run() throws Exception;

  public abstract List<MimeEntry> getParts() throws Exception;
}
