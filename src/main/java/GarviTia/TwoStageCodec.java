/*
 * Packet of type 0x30 holding two ByteTransform parts: serialize writes both into one wrapped
 * element, and parse reads them in order, then the trailer.
 */
package GarviTia;

/**
 * Packet consisting of two nested parts followed by trailing data.
 */
class TwoStageCodec extends PacketBase {
	ByteTransform firstStage = new ByteTransform();
	ByteTransform secondStage = new ByteTransform();

	public TwoStageCodec() {
		this.packetType = 0x30;
	}

	@Override
	public void serialize(PacketBuffer packet) {
		PacketBuffer newPacket = new PacketBuffer();
		this.firstStage.writeTo(newPacket);
		this.secondStage.writeTo(newPacket);

		newPacket.wrapInElement(this.packetType);

		packet.writeBytes(newPacket.toByteArray());
	}

	@Override
	protected int parse(byte[] packet, int packetIndex) {
		int index = this.firstStage.readFrom(packet, packetIndex);

		// If the first part is incomplete, parsing stops at the index reached; the trailer is
		// parsed only after both parts complete.
		if (!this.firstStage.complete) {
			return index;
		}

		index = this.secondStage.readFrom(packet, index);

		if (!this.secondStage.complete) {
			return index;
		}

		return parseTrailer(packet, index);
	}
}
