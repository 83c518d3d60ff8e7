/*
 * Maps 7z method ids to lambdas that wrap an input stream in the matching decompressor. create
 * picks one from a CoderInfo: an EncryptedCoder for its own id, null when the id is unknown.
 * decode passes the coder's stored property bytes and expected output size to the chosen lambda;
 * only LZMA, LZMA2 and Delta read the properties. The plain decoders here never read the stored
 * password, and needsPassword reports false for them.
 */
package GarviTia;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;
import org.tukaani.xz.ARM64Options;
import org.tukaani.xz.ARMOptions;
import org.tukaani.xz.ARMThumbOptions;
import org.tukaani.xz.DeltaOptions;
import org.tukaani.xz.IA64Options;
import org.tukaani.xz.LZMA2InputStream;
import org.tukaani.xz.LZMAInputStream;
import org.tukaani.xz.PowerPCOptions;
import org.tukaani.xz.RISCVOptions;
import org.tukaani.xz.SPARCOptions;
import org.tukaani.xz.X86Options;

/**
 * A 7z decoder, chosen by method id: Copy, LZMA, LZMA2, the BCJ filters and Delta (org.tukaani:xz),
 * BZip2 and Deflate64 (commons-compress), Deflate (java.util.zip); 7zAES is EncryptedCoder. Other
 * methods (PPMd, BCJ2) are not supported.
 */
class Coder
{
	interface StreamOpener
	{
		InputStream open(InputStream in, byte[] properties, long outSize) throws IOException;
	}

	private static final Map<Long, StreamOpener> DECODERS = new HashMap<>();
	static
	{
		// Copy returns the stream unchanged.
		DECODERS.put(0x00L, (in, p, size) -> in);
		// LZMA properties: byte 0 is the lc/lp/pb byte and bytes 1 to 4 hold the little-endian
		// dictionary size; the known output size bounds the stream.
		DECODERS.put(0x030101L, (in, p, size) -> new LZMAInputStream(in, size, p[0], readInt(p, 1)));
		DECODERS.put(0x21L, (in, p, size) -> new LZMA2InputStream(in, lzma2DictSize(p[0])));
		// Delta's single property byte holds the distance minus one, so 0 means distance 1.
		DECODERS.put(0x03L, (in, p, size) -> new DeltaOptions((p[0] & 0xFF) + 1).getInputStream(in));
		DECODERS.put(0x03030103L, (in, p, size) -> new X86Options().getInputStream(in));
		DECODERS.put(0x03030205L, (in, p, size) -> new PowerPCOptions().getInputStream(in));
		DECODERS.put(0x03030401L, (in, p, size) -> new IA64Options().getInputStream(in));
		DECODERS.put(0x03030501L, (in, p, size) -> new ARMOptions().getInputStream(in));
		DECODERS.put(0x03030701L, (in, p, size) -> new ARMThumbOptions().getInputStream(in));
		DECODERS.put(0x03030805L, (in, p, size) -> new SPARCOptions().getInputStream(in));
		DECODERS.put(0x0AL, (in, p, size) -> new ARM64Options().getInputStream(in));
		DECODERS.put(0x0BL, (in, p, size) -> new RISCVOptions().getInputStream(in));
		// Inflater(true) reads raw deflate data without a zlib header.
		DECODERS.put(0x040108L, (in, p, size) -> new InflaterInputStream(in, new Inflater(true)));
		DECODERS.put(0x040109L, (in, p, size) -> new Deflate64CompressorInputStream(in));
		DECODERS.put(0x040202L, (in, p, size) -> new BZip2CompressorInputStream(in));
	}

	protected final CoderInfo info;
	protected String password;
	private final StreamOpener opener;

	protected Coder(CoderInfo info, StreamOpener opener)
	{
		this.info = info;
		this.opener = opener;
	}

	/**
	 * The decoder for the coder's method, or null when the method is not supported; only decoders
	 * are written, so encode gives null.
	 */
	public static Coder create(CoderInfo info, boolean encode)
	{
		if (encode)
		{
			return null;
		}
		// This is checked before the table lookup because the encrypted method has its own class.
		if (info.methodId == EncryptedCoder.METHOD_ID)
		{
			return new EncryptedCoder(info);
		}
		StreamOpener opener = DECODERS.get(info.methodId);
		return opener == null ? null : new Coder(info, opener);
	}

	public boolean needsPassword()
	{
		return false;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	/**
	 * The decoded form of in, which decodes to outSize bytes.
	 */
	InputStream decode(InputStream in, long outSize) throws IOException
	{
		return opener.open(in, info.properties, outSize);
	}

	private static int readInt(byte[] data, int offset)
	{
		// Assembles four bytes in little-endian order; for example bytes 00 00 01 00 give 65536.
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
	}

	/**
	 * The LZMA2 dictionary size byte: (2 | bits & 1) << (bits / 2 + 11), within xz's limit.
	 */
	private static int lzma2DictSize(byte bits)
	{
		// Computed as a long so that shifts of up to 42 (six masked bits) cannot overflow before
		// the cap, which is Integer.MAX_VALUE rounded down to a multiple of 16; for example bits
		// 18 gives 2 << 20 = 2 MiB and bits 19 gives 3 << 20 = 3 MiB.
		return (int) Math.min((2L | (bits & 1)) << ((bits & 0x3F) / 2 + 11), Integer.MAX_VALUE & ~15);
	}
}
