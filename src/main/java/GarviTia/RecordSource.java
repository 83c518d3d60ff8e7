package GarviTia;

/**
 * Base of the record sources; DefaultRecordSource is the one the project names. Its callers use no
 * member of it.
 */
public class RecordSource {
}
