/*
 * Parses XML text from a stream. It passes the raw text of the stream open tag, of each finished
 * top-level child element and of the stream close tag to a StreamListener. characters feeds the
 * parser one character at a time, and the element callbacks may fire after each one, so the
 * collected text ends at the tag that triggered them. takeText hands that text over and clears the
 * buffer. depth tracks nesting, and 0 means outside the root element.
 */
package GarviTia;

class StreamHeaderHandler extends XmlReader {
    private StreamListener handler = null;
    private int depth = 0;
    private StringBuffer textBuffer = null;

    public StreamHeaderHandler(StreamListener streamHandler,
                               Object in) {
        super(null, in);

        setValidating(false);

        handler = streamHandler;

        // Without a listener no text is collected, and the element callbacks do nothing, including
        // depth tracking.
        if (handler != null) {
            textBuffer = new StringBuffer();
        }
    }

    @Override
    public void characters(String buffer) throws AmqpException {
        if (buffer == null ||
                buffer.length() == 0) {
            return;
        }

        // feed the parser one character at a time
        for (int n = 0; n < buffer.length(); n++) {
            char c = buffer.charAt(n);
            if (textBuffer != null) {
                textBuffer.append(c);
            }

            // Parsing after each character means a callback sees text only up to the tag just
            // read, so the next element's text starts from that point.
            super.characters(StringUtil.substring(buffer, n, n + 1));
            parseBuffered();
        }
    }

    @Override
    public void reset() {
        depth = 0;

        if (textBuffer != null) {
            textBuffer.setLength(0);
        }

        super.reset();
    }

    private String takeText() {
        String result = textBuffer.toString();
        textBuffer.setLength(0);

        return result;
    }

    @Override
    public void startElement(String scope, String elementName, String qualifiedName, boolean isStartElement) {
        if (handler != null) {
            // The first element must be stream in the streams namespace. A mismatch sets an error,
            // but streamStarted still receives the text.
            if (depth == 0) {
                if (!elementName.equalsIgnoreCase("stream") ||
                        !scope.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
                    String message = "XML data is invalid: expected \"stream\" open tag but found \"" +
                            elementName + "\".";

                    setError(new AmqpException(603, message));
                }

                handler.streamStarted(takeText());
            }

            depth++;
        }
    }

    @Override
    public void endElement(String scope, String elementName, String qualifiedName, boolean isEndElement) {
        if (handler != null) {
            depth--;

            if (depth == 0) {
                if (!elementName.equalsIgnoreCase("stream") ||
                        !scope.equalsIgnoreCase("http://etherx.jabber.org/streams")) {
                    String message = "XML data is invalid: expected \"stream\" close tag but found \"" +
                            elementName + "\".";

                    setError(new AmqpException(603, message));

                    // When checkStreamEnd is set, a close tag named stream:stream clears the error
                    // just set.
                    if (checkStreamEnd) {
                        if (elementName.equalsIgnoreCase("stream:stream")) {
                            setError((Exception) null);
                        }
                    }
                }

                handler.streamEnded(takeText());
            } else if (depth == 1) {
                handler.elementCompleted(takeText());
            }
        }
    }
}
