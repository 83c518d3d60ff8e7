package GarviTia;

/**
 * Checks whether the configured cipher is one of the AES ciphers.
 */
class AesCipherChecker extends CipherBase {
	
	/**
	 * Creates the checker with the given cipher arguments.
	 * @param cipher - The cipher argument.
	 * @param blockMode - The block mode argument.
	 */
	public AesCipherChecker(Object cipher, Object blockMode) {
		// Field initializers run after the super constructor, so cipherSpec cannot be set from
		// within CipherBase's constructor.
		super(cipher, blockMode);
		cipherSpec.setValue(String.valueOf(cipher));
	}
	
	protected CipherSpec cipherSpec = new CipherSpec();
	/**
	 * Checks the cipher against the AES variants, including the GCM ones.
	 * @return whether the cipher is an AES cipher.
	 */
	protected boolean isAesCipher() {
		// The GCM variants also count as AES.
		return matchesCipher(
			cipherSpec.getName(), "AES128")
			|| matchesCipher(
				cipherSpec.getName(), "AES192")
				|| matchesCipher(
					cipherSpec.getName(), "AES256")
					|| this.isGcmMode();
	}
	
	/**
	 * Comparable check method to determine if the GCM mode is being used when using AESGCM.  
	 * @return Returns true if this cipher instance is of AESGCM cipher type..
	 */
	protected boolean isGcmMode() {
		return matchesCipher(cipherSpec.getName(),"AES128GCM")
		 		|| matchesCipher(cipherSpec.getName(),"AES192GCM")
		 		|| matchesCipher(cipherSpec.getName(),"AES256GCM");
	}
}
