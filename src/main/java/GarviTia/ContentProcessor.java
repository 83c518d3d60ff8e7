/*
 * openSource turns a path into a ContentSource, and the two process methods parse a DataSource2 or
 * a ContentSource for a record.
 */
package GarviTia;

import java.util.Hashtable;

/**
 * Parses content for a record and hands the parts it finds to the record's handlers; the host
 * that runs parse actions gives it.
 */
public interface ContentProcessor {
  ContentSource openSource(String path) throws Exception;

  void processDataSource(Object record, DataSource2 source, Hashtable options) throws Exception;

  void processContentSource(Object record, ContentSource source, Hashtable options) throws Exception;
}
