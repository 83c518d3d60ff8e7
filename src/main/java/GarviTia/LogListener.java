/*
 * One callback given each written line's level and text.
 */
package GarviTia;

/**
 * Sees every line a FileLogger writes, with its level.
 */
public interface LogListener {
    void log(int level, String message);
}
