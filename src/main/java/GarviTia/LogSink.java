/*
 * logBytes dumps length bytes of data starting at posn, under a header and a message.
 */
package GarviTia;

/**
 * A log target taking a message with a body, or a header with bytes to dump.
 */
public interface LogSink {
    void log2(int level, String message, String body);

    void logBytes(int level, String header, String message, byte[] data, int posn, int length);
}
