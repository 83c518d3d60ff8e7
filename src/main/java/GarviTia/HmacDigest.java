/*
 * Picks one of several HMAC engines by a case-insensitive name, then feeds it input until a final
 * update produces the digest. init must run first, because update and reset use the engine it
 * creates.
 */
package GarviTia;

public class HmacDigest implements KeyedHashAlgorithm {

	private HmacAlgorithm hmacEngine;
	/**
	 * Empty until the first update with processHmac true. After that it holds the last finished
	 * digest, and reset does not clear it.
	 */
	private byte[] digest = new byte[0];

	@Override
	public void init(String cipherSuite, byte[] sharedSecret) throws DecryptionException {
		// Lowercasing lets "HmacSHA256" and "hmacsha256" match. An unknown name throws with the
		// caller's spelling and leaves any earlier engine in place.
		String csLower = cipherSuite.toLowerCase();
		if (csLower.equals("hmacsha1")) {
			hmacEngine = new HmacSha1(sharedSecret);
		} else if (csLower.equals("hmacmd5")) {
			hmacEngine = new HmacMd5(sharedSecret);
		} else if (csLower.equals("hmacsha256")) {
			hmacEngine = new HmacSha256(sharedSecret);
		} else if (csLower.equals("hmacsha224")) {
			hmacEngine = new HmacSha224(sharedSecret);
		} else if (csLower.equals("hmacsha384")) {
			hmacEngine = new HmacSha384(sharedSecret);
		} else if (csLower.equals("hmacsha512")) {
			hmacEngine = new HmacSha512(sharedSecret);
		} else if (csLower.equals("hmacripemd160")) {
			hmacEngine = new HmacRipemd160(sharedSecret);
		} else {
			throw new DecryptionException(
				"Could not create keyed hash algorithm: \""
				+ cipherSuite + "\" not supported.");
		}

		hmacEngine.initialize();
	}

	@Override
	public void update(byte[] input, boolean processHmac) throws DecryptionException {
		// True finishes the hash over this input and stores the result; false only feeds the
		// input. Example: update(a, false), then update(b, true), gives the digest of a followed
		// by b.
		if (processHmac) {
			hmacEngine.transformFinalBlock(input, 0, input.length);
			digest = hmacEngine.getHash();
		} else {
			hmacEngine.transformBlock(input, 0, input.length, null, 0);
		}
	}

	@Override
	public void reset() throws DecryptionException {
		// Restarts the engine with the same secret; the stored digest keeps its old value.
		hmacEngine.initialize();
	}

	@Override
	public byte[] getDigest() {
		return digest;
	}
}
