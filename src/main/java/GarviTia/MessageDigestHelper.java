package GarviTia;

/**
 * 
 * Wrapper helper responsible to interact with the cryptography utils, performing the digesting
 * operations like SHA/MD.
 * 
 *
 */
public class MessageDigestHelper {
	
	/**
	 * Underlying digest engine of this instance
	 * 
	 */
	DigestEngine myDigester = null;
	
	
	/**
	 * Returns the SHA-1 digest of a block of data. 
	 * 
	 * @param srcData
	 * 			Some input array handling the data which has to be hashed
	 * @return
	 * 			The hashed digest or an empty array if sth. went wrong
	 */
	public static byte[] sha1Digest(byte[] srcData) {
		// Any exception yields a zero-length array, never null, so callers must check the length.
		byte[] digest = new byte[0];
		try {
			digest = digest("sha1", 
				    srcData);
		} catch (Exception e) {
			//ignored, an empty digest is returned
		}
		return digest;
	}
	
	
	
	/**
	 * Creates a digest by the requested algorithm name, the name is converted
	 * to uppercase.
	 * 
	 * @param cryptoName
	 * 			Name of the algorithm to be used for the hashing
	 * @param text
	 * 			Some text which has to be hashed
	 * @return
	 * 			The hashed digest as a byte array, or null if no algorithm name is given
	 */
	public static byte[] digest(String cryptoName, byte[] text) throws DecryptionException {
		// A null or empty name returns null rather than throwing.
		if (cryptoName == null || cryptoName.length() <= 0) {
			return null;
		} 
		
        String capName = cryptoName.toUpperCase();
        
        // The check runs after uppercasing, so "md5" is rejected in FIPS mode as well as "MD5".
        if (AmqpConstants.fipsMode && capName.startsWith("MD")) {
            throw new DecryptionException("Hash algorithm \"" + capName + "\" is not supported in FIPS compliance mode.");
        }
        
		return CryptoUtils.hash(capName, text);
	}
	
	
	
    /**
     * Create a new MessageDigestHelper to generate the digest for the given algorithm.
     *  
     * @param cryptoName
     * 	   Name of the algorithm to be used for the hashing
     * @throws DecryptionException
     * 		if the digest cannot be created
     */
    public MessageDigestHelper(String cryptoName) throws DecryptionException {
    	myDigester = CryptoUtils.createDigestEngine(cryptoName);
    	// Initialized at once so update can be called right after construction.
    	reset();
    }

    /**
     * Resets the digest for further use with the initial algorithm specified in the constructor.
     */
    public void reset() {
    	// The checked DecryptionException is wrapped in CodecException so reset, update and finish
    	// need not declare it.
    	try {
    		myDigester.initialize();
    	} catch (DecryptionException ex) {
    		throw new CodecException( ex );
    	}
    }

    /**
     * Updates the digest with the full buffer specified. The digest can then be updated with further calls 
     * to this function or through the other updates methods.
     * 
     * @param input 
     * 		the block of bytes to update the digest
     */
    public void update(byte[] input) {
    	try {
    		myDigester.transformBlock( input, 0, input.length, input, 0 );
    	} catch ( DecryptionException ex ) {
    		throw new CodecException( ex );
    	}
    }

    /**
     * Updates the digest from a segment of the buffer specified. The digest can then be updated with further calls 
     * to this function or through the other updates methods.
     * 
     * @param input
     * 		a buffer with bytes to update the digest.
     * @param offset
     * 		the starting offset of the data
     * @param length
     * 		the length of the data
     */
    public void update(byte[] input, int offset, int length) {
    	try {
    		// offset and length go to the engine unchecked; they must lie within input.
    		myDigester.transformBlock( input, offset, length, input, 0 );    
    	} catch ( DecryptionException ex ) {
    		throw new CodecException( ex );
    	}
    }

    /**
     * Completes the digest and returns it.
     * 
     * @return the digest byte array
     */
    public byte[] finish() {
    	try {
    		byte[] input = new byte[0];
    		// An empty final block completes the hash without adding data.
    		myDigester.transformFinalBlock(input, 0, 0);
    		return myDigester.getHash();
    	} catch ( DecryptionException ex ) {
    		throw new CodecException( ex );
    	}
    }
	
}
