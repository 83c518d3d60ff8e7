/*
 * Writes every byte to a target stream and, when a logger is present, traces the same bytes under
 * the trace ID. A header can be traced once, at construction. The target is written first, so a
 * write that throws is not traced.
 */
package GarviTia;

import java.io.IOException;
import java.io.OutputStream;

class TracingOutputStream extends OutputStream
{
    private OutputStream target;
    private TraceLogger logger;
    private String traceId = "";

    public TracingOutputStream(OutputStream target, TraceLogger logger, String traceId, String header)
    {
        this.target = target;
        this.logger = logger;
        this.traceId = traceId;
        writeHeader(header);
    }

    public void write(int b) throws IOException
    {
        target.write(b);

        byte[] buffer = new byte[1];
        // Only the low eight bits of the int are written, so they are the only bits traced.
        buffer[0] = (byte)(b & 255);
        if (logger != null)
        {
            logger.trace(traceId, buffer, 0, 1);
        }
    }

    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        target.write(buffer, offset, length);
        if (logger != null)
        {
            logger.trace(traceId, buffer, offset, length);
        }
    }

    /**
     * The header is traced only when a logger exists and is enabled and the header is non-empty.
     * Data writes call trace without checking whether the logger is enabled.
     */
    private void writeHeader(String header)
    {
        if (logger == null)
        {
            return;
        }

        if (!logger.isEnabled())
        {
            return;
        }

        if (header == null)
        {
            return;
        }

        if (header.length() == 0)
        {
            return;
        }

        // The header is made to end with a blank line. For example, "A" becomes "A\r\n\r\n", and
        // "A\r\n" gains one more "\r\n".
        if (!header.endsWith("\r\n\r\n"))
        {
            if (header.endsWith("\r\n"))
            {
                header += "\r\n";
            }
            else
            {
                header += "\r\n\r\n";
            }
        }

        byte[] buffer = IdGenerator.toBytes(header);
        logger.trace(traceId, buffer, 0, buffer.length);
    }
}
