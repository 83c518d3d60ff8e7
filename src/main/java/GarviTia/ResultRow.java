package GarviTia;

/** A row of a result read by column name; readOnly: it is not written back, as no system table row is. */
class ResultRow extends MimeEntry {
  ResultRow(NamedRow row, boolean readOnly) {
    super(row.data.columns, row.data.values);
  }
}
