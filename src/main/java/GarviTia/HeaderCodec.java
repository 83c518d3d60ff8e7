package GarviTia;

/**
 * The leading element of a ChainedCodec, kept as read.
 */
class HeaderCodec extends BaseCodec {
}
