/*
 * Buffers bytes as a queue of copied chunks and reads them back in order, tracking the unread byte
 * count in size. write appends a chunk; read consumes from the front of the queue.
 */
package GarviTia;

class ChunkedByteBuffer {
    private LinkedQueue chunks = new LinkedQueue();
    private int size = 0;
    private ByteArrayBuilder output = new ByteArrayBuilder();

    public int getSize() {
        return size;
    }

    /**
     * Copies up to numBytes from the front chunks, removing each fully drained chunk and advancing
     * the offset of a partly read one. For example, with chunks of 4 and 6 bytes, read(7) drains
     * the first, takes 3 from the second, leaves its offset at 3 and lowers size by 7.
     */
    public byte[] read(int numBytes) {
        int bytesToTake  = numBytes;
        output.reset();
        LinkedQueue.Node curNode = chunks.first();
        while(bytesToTake > 0 && curNode != null) {
            Chunk chunk = (Chunk)curNode.value;
            int available = chunk.data.length - chunk.offset;
            int length = Math.min(available, bytesToTake);
            output.append(chunk.data, chunk.offset, chunk.offset + length);
            chunk.offset += length;
            bytesToTake -= length;

            if (chunk.offset == chunk.data.length) {
                LinkedQueue.Node doneNode = curNode;
                curNode = curNode.next;
                chunks.remove(doneNode);
            } else {
                break;
            }
        }
        size -= output.length();
        if (output.getBuffer().length == numBytes) {
            return output.getBuffer();
        } else {
            return output.toByteArray();
        }
    }

    public void write(byte[] bytes, int start, int length) {
        Chunk chunk = new Chunk();
        chunk.data = new byte[length];
        // The bytes are copied, so the caller may reuse its array afterwards.
        System.arraycopy(bytes, start, chunk.data, 0, length);
        chunks.add(chunk);
        size += length;
    }

    /* Represents a chunk of memory. */
    class Chunk {
        public byte[] data;
        public int offset;
    }
}
