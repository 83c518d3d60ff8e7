/*
 * A single callback that takes the message text first, then its level.
 */
package GarviTia;

/**
 * Receives a message with its level (0 error, 1 info, higher is more detail).
 */
public interface Logger {
    void log(String message, int level);
}
