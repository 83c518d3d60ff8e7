/*
 * Works as new input entry, then invoke with the operation's name; getDefaults supplies the
 * defaults argument to pass along.
 */
package GarviTia;

/**
 * A connection that runs named operations on entries: newEntry gives an empty input, invoke runs
 * the operation and returns its output entries.
 */
public interface Record {
    MimeEntry newEntry() throws SqlException;

    MimeEntry[] invoke(String operation, MimeEntry input, MimeEntry defaults) throws SqlException;

    /**
     * The default inputs merged into every invocation.
     */
    MimeEntry getDefaults() throws SqlException;
}
