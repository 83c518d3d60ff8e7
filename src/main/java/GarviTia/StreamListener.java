/*
 * Callbacks that receive raw XML text: one start tag, each complete top-level element, then one
 * end tag.
 */
package GarviTia;

/**
 * Hears the raw text of an XML stream (StreamHeaderHandler): the stream's start tag, each complete
 * top-level element, and the stream's end tag.
 */
public interface StreamListener {
  void streamStarted(String text);

  void elementCompleted(String text);

  void streamEnded(String text);
}
