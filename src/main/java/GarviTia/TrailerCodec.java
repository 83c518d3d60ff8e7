package GarviTia;

/**
 * The trailing element of a ChainedCodec, kept as read.
 */
class TrailerCodec extends BaseCodec {
}
