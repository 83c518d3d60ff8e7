/*
 * Static helpers for symmetric encryption through BlockCipherEngine, hashing and HMAC through
 * Digest, PBKDF2 key derivation, random bytes, and sign and seal operations through SignedRequest.
 * Password-keyed methods space-pad the password to exactly 16 characters. The HMAC helpers first
 * run normalizeKey to get a 64-byte block and then run hmacCore. The only shared state is one
 * SecureRandomSource, which randomBytes locks while using it. Most helpers catch every failure and
 * rethrow it as Exception, SqlException or DigestException with a fixed message.
 */
package GarviTia;

public class CryptoUtils {

    private static SecureRandomSource random = new SecureRandomSource();
    private static final int IPAD_BYTE = 0x36;
    
    private static final int OPAD_BYTE = 0x5C;
    private static final int HMAC_BLOCK_SIZE = 64;

    public static String encryptString(String password, byte[] data) throws Exception 
    {
    	if (password.length() > 16) {
    		throw new Exception("The password of encrypt should be less than 16 bit.");
    	}
    	
    	if (password.length() < 16) {
    		// For example the password abc becomes abc followed by 13 spaces; the key is its UTF-8
    		// bytes, so non-ASCII characters yield more than 16 bytes.
    		password = padRight(password, ' ', 16);
    	}
    		
		try {
			
			BlockCipherEngine bce = new BlockCipherEngine();
			byte[] raw = StringUtils2.getBytes(password, "utf-8");
			bce.setKey(raw,0, raw.length);
			bce.setAlgorithm(1);
			bce.setMode(0);
			bce.setInput(data);
			bce.encrypt();
			// The output is returned in the text form produced by StringUtils2.encodeBytes.
			return StringUtils2.encodeBytes(bce.getOutput());
		} catch (Exception ex) {
			throw new Exception("Unable to decrypt value: " + ex.getMessage());
		}
    }
    
    
    public static byte[] sha1(byte[] msgToHash) throws Exception {
    	byte[] hash = null;
		try{
			Digest digest = new Digest();
			digest.setAlgorithm("SHA1");
			digest.setInput(msgToHash); 
			digest.setEncodeResult(false); 
			digest.compute();
			hash = digest.getHash();
		}catch(Exception ex){
			throw new Exception("Hash SHA1 data failed,");
		}
		return hash;
    }
    
    public static byte[] hmacSha1(byte[] msgToHash, byte[] key) throws Exception {
    	byte[] hash = null;
		try{
			Digest digest = new Digest();
			digest.setAlgorithm("HMACSHA1");
			digest.setKey(key);
			digest.setEncodeResult(false);
			digest.setInput(msgToHash);
			digest.compute();

			hash = digest.getHash();
		}catch(Exception ex){
			throw new Exception("Hash SHA1 data failed,");
		}
		return hash;
    }

    public static byte[] hmacSha256(byte[] msgToHash, byte[] key) throws Exception
    {
        byte[] hash = null;
        try{
            Digest digest = new Digest();
            digest.setAlgorithm("HMACSHA256");
            digest.setKey(key);
            digest.setEncodeResult(false);
            digest.setInput(msgToHash);
            digest.compute();

            hash = digest.getHash();
        }catch(Exception ex){
            throw new Exception("Hash SHA256 data failed,");
        }
        return hash;
    }

    public static byte[] sha256(byte[] msgToHash) throws Exception
    {
        byte[] hash = null;
        try{
            Digest digest = new Digest();
            digest.setAlgorithm("SHA256");
            digest.setInput(msgToHash);
            digest.setEncodeResult(false);
            digest.compute();
            hash = digest.getHash();
        }catch(Exception ex){
            throw new Exception("Hash SHA256 data failed,");
        }
        return hash;
    }

    public static String hmacString (String text, String key, String algorithm) throws SqlException {
        // ISO-8859-1 maps each character from 0 to 255 to exactly one byte, so text and key keep
        // their lengths as byte arrays.
        return hmacEncoded (StringUtils2.getBytes (text, "ISO-8859-1"),
                            StringUtils2.getBytes (key, "ISO-8859-1"),
                            algorithm);
    }    
    
    public static String hmacEncoded (byte [] data, byte []key, String algorithm) throws SqlException {
        String secToken = "";
        
		try
		{
	        // Any exception from normalization or hashing surfaces as SqlException with code 602;
	        // on success the result is text from StringUtils2.formatBytes.
	        return StringUtils2.formatBytes(hmacCore (algorithm, normalizeKey (algorithm, key), data));
		}
		catch (Exception ex){
			throw new SqlException("602", "Cryptographic packages not available, unable to compute HMAC");
		}
    }

    public static byte[] hmacBytes (byte [] data, byte []key, String algorithm) throws SqlException {
        byte [] mac;
        try 
        {
            mac =  hmacCore ( algorithm, normalizeKey (algorithm, key), data);
        }
        catch (Exception ex){
            throw new SqlException("602", "Cryptographic packages not available, unable to compute HMAC");
        }

        return mac;
    }

    static byte[] normalizeKey(String mdname, byte[] key)
	{
		// Keys longer than one 64-byte block are replaced by their hash under the same algorithm,
		// as HMAC requires.
		if (key.length > HMAC_BLOCK_SIZE)
		{

			Digest digest = new Digest();
			digest.setAlgorithm(mdname);
			digest.setInput(key);
			digest.setEncodeResult(false);
			digest.compute();
			key = digest.getHash();
		}

		// The result is always exactly 64 bytes, zero-filled after the key; a 20-byte key gives 20
		// key bytes then 44 zeros, and a 100-byte key hashed with SHA256 gives 32 hash bytes then
		// 32 zeros.
		byte[] normalized = new byte[HMAC_BLOCK_SIZE];

		System.arraycopy(key, 0, normalized, 0,
						  Math.min(HMAC_BLOCK_SIZE, key.length));

		return normalized;
	}

    // HMAC: H((key ^ opad) || H((key ^ ipad) || message))
    static byte[] hmacCore(String mdname, byte[] key, byte[] message)
	{
		// key must have at least 64 bytes, which normalizeKey guarantees; both padded keys are
		// built up front, and the same Digest is reused for the inner and outer pass by replacing
		// its input.
		byte[] ipadkey = new byte[HMAC_BLOCK_SIZE];
        for (int i = 0; i < HMAC_BLOCK_SIZE; i++) {
			ipadkey[i] =(byte)(key[i] ^ IPAD_BYTE);
		}

        byte[] opadkey = new byte[HMAC_BLOCK_SIZE];
		for (int i = 0; i < HMAC_BLOCK_SIZE; i++) {
			opadkey[i] =(byte)(key[i] ^ OPAD_BYTE);
		}

		Digest digest = new Digest();

		digest.setEncodeResult(false);
		digest.setAlgorithm(mdname);

		byte [] scratch = new byte [HMAC_BLOCK_SIZE + message.length];
        System.arraycopy(ipadkey, 0, scratch, 0, HMAC_BLOCK_SIZE);
        System.arraycopy(message, 0, scratch, HMAC_BLOCK_SIZE, message.length);
        digest.setInput(scratch);
        digest.compute();

		byte[] hash = digest.getHash();

		// The outer pass hashes opadkey followed by the inner hash, whose length depends on the
		// algorithm, for example 20 bytes for SHA1.
		scratch = new byte[HMAC_BLOCK_SIZE + hash.length];

        System.arraycopy(opadkey, 0, scratch, 0, HMAC_BLOCK_SIZE);
        System.arraycopy(hash, 0, scratch, HMAC_BLOCK_SIZE, hash.length);
		digest.setInput(scratch);
		digest.compute();

		return digest.getHash();
	}

    public static byte[] decryptBytes(String password, String value) throws Exception
	{
		if (password.length() > 16) {
			throw new Exception("The password of decrypt should be less than 16 bit.");
		}

		if (password.length() < 16) {
			password = padRight(password, ' ', 16);
		}

		try {
			BlockCipherEngine bce = new BlockCipherEngine();
			bce.setAlgorithm(1);
			bce.setMode(0);
			// Unlike encryptString, the key is given as the padded password string through
			// setKeyPassword rather than as UTF-8 bytes.
			bce.setKeyPassword (password);
			byte[] encrypted = StringUtils2.decodeBytes(value);
			bce.setInput (encrypted);
			bce.decrypt();
			return bce.getOutput();
		} catch (Exception ex) {
			throw new Exception("Unable to decrypt value: " + ex.getMessage());
		}
	}

	public static String encryptWithIv(byte[] clearBytes, byte[] iv, byte[] key) throws Exception
	{
		try
		{
			BlockCipherEngine bce = new BlockCipherEngine();
			bce.setAlgorithm(0);
			bce.setMode(0);
			bce.setKey (key);
			bce.setIv (iv);
			bce.setInput(clearBytes);
			bce.encrypt();
			byte[] out = bce.getOutput();

			// The iv is prepended to the ciphertext, so a 16-byte iv and 32 bytes of output give
			// 48 bytes before encoding.
			byte[] result = new byte[out.length + iv.length];
			System.arraycopy(iv, 0, result, 0, iv.length);
			System.arraycopy(out, 0, result, iv.length, out.length);
			return StringUtils2.encodeBytes(result);
		}
		catch (Exception ex)
		{
			throw new Exception("Unable to decrypt value: " + ex.getMessage());
		}
	}

	public static String decryptWithIv(byte[] encryptedBytes, byte[] iv, byte[] key) throws Exception
	{
		try {
			BlockCipherEngine bce = new BlockCipherEngine();
			bce.setAlgorithm(0);
			bce.setMode(0);
			bce.setKey (key);
			bce.setIv (iv);
			bce.setInput(encryptedBytes);
			bce.decrypt();
			byte[] decrypted = bce.getOutput();
			// The first iv.length bytes of the decrypted output are dropped, so 48 bytes with a
			// 16-byte iv leave 32; output shorter than the iv fails here and is rethrown as
			// Exception.
			byte[] result = new byte[decrypted.length - iv.length];
			System.arraycopy(decrypted, iv.length, result, 0, result.length);
			return StringUtils2.bytesToString(result);
		} catch (Exception ex) {
			throw new Exception("Unable to decrypt value: " + ex.getMessage());
		}
	}

	public static byte[] deriveKey(byte[] password, byte[] salt)
	{
		// Fixed settings: 10000 iterations and a key length setting of 512, applied to the given
		// password and salt.
		Pbkdf2Engine engine = new Pbkdf2Engine();
		engine.setAlgorithm(1);
		engine.setHashAlgorithm(4);
		engine.setIterations(10000);
		engine.setKeyLength(512);

		engine.setPassword(password);
		engine.setSalt(salt);

		engine.deriveKey();
		return engine.getKey();
	}

   public static byte[] randomBytes(int count)
	{
		byte[] b = new byte[count];

		// setLength, generate and getBytes are separate calls on the shared source, so the lock
		// keeps another thread from changing the length or bytes between them; a count of 0 yields
		// an empty array.
		synchronized (random)
		{
			random.setLength(count);
			random.generate();
			System.arraycopy(random.getBytes(), 0, b, 0, count);
		}

		return b;
	}   
    
	public static String padRight(String s, char padCh, int count)
	{
		String result = s;
		// Strings already at or beyond count come back unchanged; padRight of ab with a space and
		// 5 gives ab plus three spaces.
		for (int i = s.length(); i < count; i++)
		{
			result += padCh;
		}

		return result;
	}
    
    public static byte[] md5(byte [] data) throws DigestException
	{
		return digest("MD5", data);
	}

    
    public static byte[] digest(String digestName, byte[] valueToDigest) throws DigestException
	{
		byte[] digest;
		try
		{
			
		    Digest dg = new Digest();
		    // Hyphenated SHA names are matched case-insensitively and rewritten to the forms
		    // Digest takes, so sha-256 becomes SHA256; other names such as MD5 pass through as
		    // given.
		    if(StringUtils2.equalsIgnoreCase(digestName, "SHA-1"))
		    	digestName = "SHA1";
		    else if(StringUtils2.equalsIgnoreCase(digestName, "SHA-256"))
		    	digestName = "SHA256";
		    else if(StringUtils2.equalsIgnoreCase(digestName, "SHA-384"))
		    	digestName = "SHA384";
		    else if(StringUtils2.equalsIgnoreCase(digestName, "SHA-512"))
		    	digestName = "SHA512";
		    
			dg.setEncodeResult(false);
			dg.setAlgorithm (digestName);
            dg.setInput(valueToDigest);
			dg.compute();
			digest = dg.getHash();
			  
		}
		catch (Exception ex)
		{
			throw new DigestException(ex);
		}

		return digest;
	}
    
    /** The hash of the given name (SHA1, SHA-256, MD5 ...) of the data. */
    public static byte[] hash(String name, byte[] data) throws DecryptionException
    {
        DigestEngine engine = createDigestEngine(name);
        // The whole array is hashed in one final-block call, so no separate update step is needed.
        engine.transformFinalBlock(data, 0, data.length);
        return engine.getHash();
    }

    public static DigestEngine createDigestEngine(String name) throws DecryptionException
    {
        return new DigestBase(name, null);
    }

    public static byte[] signData(String encryptKey, int algid, String signatureFormat, String password, String signer) throws SqlException
    {
		SignedRequest signedRequest = new SignedRequest(null, new Object());
        signedRequest.setMode(2);
        
        // With no password, the certificate is set with an empty password and the extra
        // UseInternalSecurityAPI=true setting.
        if(StringUtils2.isNullOrEmpty(password)){
			signedRequest.setCertificate(algid, 
					signatureFormat, 
					"",
					signer,
					"UseInternalSecurityAPI=true");
        }else {
			signedRequest.setCertificate(algid, 
					signatureFormat, 
					password,
					signer);
        }
        
		signedRequest.setEncodedInput(encryptKey);
		// The encoded input is processed with decrypt under mode 2, and the raw output bytes are
		// returned.
		signedRequest.decrypt();
		
        return signedRequest.getOutputBytes();
    
    }
    
    public static String sealData(byte[] clearBytes, String password) throws SqlException
    {
		SignedRequest signedRequest = new SignedRequest();
		signedRequest.setMode(0);
		signedRequest.setInput(clearBytes);
		signedRequest.setPassword(password);
		signedRequest.encrypt();
		
        // The password-protected output of encrypt under mode 0 is returned in
        // StringUtils2.encodeBytes text form.
        return StringUtils2.encodeBytes(signedRequest.getOutput());
    }
}
