/*
 * Builds OData response text in a buffer and sends it out in pieces. Subclasses append each
 * resource with writeResource and close the response with writeFooter. writeTo may run between
 * them and at the end, and each call empties the buffer, so no text is sent twice. The version
 * field picks format details such as the name of the operation-import element.
 */
package GarviTia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes an OData response for the resources a script hands on: text gathers in buffer and
 * writeTo sends it to the context's output. namespace and version (2.0, 3.0, 4.0) are the
 * service's.
 */
public abstract class ODataResponseWriter {
  protected StringBuilder buffer = new StringBuilder();
  protected String namespace;
  protected double version = 4.0;
  /**
   * Indent levels grow by two spaces each, from indent1 to indent5.
   */
  protected String indent1 = "  ";
  protected String indent2 = "    ";
  protected String indent3 = "      ";
  protected String indent4 = "        ";
  protected String indent5 = "          ";

  public abstract void writeResource(ExpressionContext context, DataItem node) throws SqlException;

  /** Ends the response. */
  public abstract void writeFooter(ExpressionContext context) throws SqlException;

  /** Sends the buffered text to the context's output as UTF-8 and empties the buffer. */
  public void writeTo(ExpressionContext context) throws SqlException {
    try {
      if (context.output != null) context.output.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      // The IOException becomes a SqlException tagged "odata", keeping the original as its cause.
      throw new SqlException("odata", e.getMessage(), e);
    }
    // Cleared even when the context has no output, so unsent text is dropped rather than carried
    // into the next write.
    buffer.setLength(0);
  }

  /** Logs the error, then throws it on. */
  public void handleError(ExpressionContext context, SqlException e) throws SqlException {
    // logException does nothing here; a subclass overrides it to record the error before it
    // propagates.
    logException(context, e);
    throw e;
  }

  protected void logException(ExpressionContext context, SqlException e) {
  }

  /** The element of an operation import: FunctionImport below 4.0, ActionImport from 4.0. */
  public String getFunctionElement() {
    // For example, 3.0 gives FunctionImport and 4.0 gives ActionImport.
    return version >= 4.0 ? "ActionImport" : "FunctionImport";
  }
}
