/*
 * Declares a single write call that takes three strings in the order source, kind and message.
 */
package GarviTia;

/**
 * Takes the messages a script sets on its log node: the source's name, the kind (info, error or
 * warning) and the text.
 */
public interface LogWriter {
    void write(String source, String kind, String message);
}
