/*
 * Collects written bytes in a FrameLogger and hands them to a ChunkSink as chunks. A chunk is sent
 * whenever 131072 or more bytes are buffered, and also on flush; close then sends a final empty
 * chunk.
 */
package GarviTia;

import java.io.IOException;
import java.io.OutputStream;

class BufferedChunkOutputStream
extends OutputStream {
    private FrameLogger buffer = new FrameLogger();
    private ChunkSink sink;

    BufferedChunkOutputStream(ChunkSink sink) {
        this.sink = sink;
    }

    @Override
    public void write(int b) throws IOException {
        this.buffer.appendByte((byte)b);
        if (this.buffer.length() >= 131072) {
            this.flush();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.buffer.append(StringUtil.subArray(b, off, len), len);
        // The size check runs after the append, so one large array write yields a single chunk of
        // the previous bytes plus all len new ones, which can exceed 131072.
        if (this.buffer.length() >= 131072) {
            this.flush();
        }
    }

    @Override
    public void flush() throws IOException {
        if (this.buffer.length() > 0) {
            // The sink receives the buffer object itself, which is cleared right after, so it must
            // consume the bytes before returning.
            this.sink.writeChunk(this.buffer);
            this.buffer.clear();
        }
    }

    @Override
    public void close() throws IOException {
        this.flush();
        this.buffer.clear();
        // an empty chunk marks the end of the stream
        this.sink.writeChunk(this.buffer);
    }
}
