/*
 * Callback receiving either a single record or a list of entries.
 */
package GarviTia;

import java.util.ArrayList;

public interface ResultVisitor
{
  void visitRecord(Record record) throws SqlException;

  void visitRecords(ArrayList<MimeEntry> records) throws SqlException;
}
