/*
 * A one-method target for a stream's chunks, and each write may fail with an IOException.
 */
package GarviTia;

import java.io.IOException;

/**
 * Takes the chunks of a BufferedChunkOutputStream; an empty chunk marks the end.
 */
interface ChunkSink {
  void writeChunk(FrameLogger chunk) throws IOException;
}
