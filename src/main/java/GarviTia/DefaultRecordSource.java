/*
 * Uses RecordSource unchanged and adds no members of its own.
 */
package GarviTia;

public class DefaultRecordSource extends RecordSource {
}
