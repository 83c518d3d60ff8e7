/*
 * Mutable holder that pairs a byte array with a string label through plain getters and setters.
 */
package GarviTia;

public class BinaryValue {
	private byte[] data;

	private String label;

	public byte[] getData() {
		return this.data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
