/*
 * Frame holding a single push id: encodeFrame writes it as a variable-length integer into the
 * payload and decodeFrame reads it back; pushId stays -1 until it is decoded.
 */
package GarviTia;

class CancelPushFrame extends HttpFrame
{

	private long pushId = -1;

	public CancelPushFrame() {
		type = 3;
	}

	@Override
	protected void encodeFrame()
	{
		FrameWriter writer = new FrameWriter();
		writer.writeVarInt(pushId);
		setPayload(writer.toByteArray());
	}

	@Override
	protected void decodeFrame()
	{
		FrameWriter r = new FrameWriter(payload);
		pushId = r.readVarInt();
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();

		buf.append("[Http3.CancelPush] Length(" + payload.length + "), PushId(" + pushId + ")");
		return buf.toString();
	}
}
