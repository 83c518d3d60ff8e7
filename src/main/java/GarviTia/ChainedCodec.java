package GarviTia;

/**
 * Encodes a header followed by a trailer, both wrapped in one element with tag 48.
 */
class ChainedCodec extends BaseCodec {

	HeaderCodec leadingCodec = new HeaderCodec();
	TrailerCodec trailingCodec = new TrailerCodec();
	
	
	public ChainedCodec()
	{
		tag = 48;
	}
	
	
	@Override
	public void encode(ByteSink ch) throws AmqpException
	{
		// Encode the leading part into a temporary buffer
	    ByteSink segmentbuf = new ByteSink();
		// Both parts go to a scratch sink first, so the wrap covers their combined bytes.
		leadingCodec.encode(segmentbuf);
		
		// Append the trailing part to the temporary buffer
		trailingCodec.encode(segmentbuf);
		
		// Wrap the buffered contents with this element's tag
		segmentbuf.wrap(tag);
		
		// Copy the encoded bytes to the specified buffer
		ch.write(segmentbuf.toByteArray());
	}
	
	
	/**
	 * Stops at the first invalid part and returns the position reached. Content is decoded only
	 * when both parts are valid.
	 */
	@Override
	protected int decode(byte[] buf, int pos)
	{
		// Assign the current position
		int newpos = pos;
		
		// Parse the leading part
		newpos = leadingCodec.parse(buf, newpos);
		
		// Make sure the leading part is valid
		if (!leadingCodec.valid)
			return newpos;

		// Parse the trailing part
		newpos = trailingCodec.parse(buf, newpos);
		
		// Make sure the trailing part is valid
		if (!trailingCodec.valid)
			return newpos;
		
		// Parse what follows
		return decodeContent(buf, newpos);
	}

}
