/*
 * Mutable holder for one coder's method id, stream counts and property bytes; forId sets only the
 * id and leaves the properties empty.
 */
package GarviTia;

/**
 * A coder as a 7z folder describes it: method id, stream counts and properties.
 */
class CoderInfo
{
	public long methodId;
	public int numInStreams;
	public int numOutStreams;
	public byte[] properties = new byte[0];

	public static CoderInfo forId(long methodId)
	{
		CoderInfo info = new CoderInfo();
		info.methodId = methodId;
		return info;
	}
}
