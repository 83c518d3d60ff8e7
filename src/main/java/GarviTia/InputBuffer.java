package GarviTia;

/**
 * The input queue of a DeflaterEngine: another name of ChunkedByteBuffer.
 */
class InputBuffer extends ChunkedByteBuffer {
}
