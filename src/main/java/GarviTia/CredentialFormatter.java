package GarviTia;

/**
 * Joins the identities and the password with NUL separators and optionally encodes the result.
 */
class CredentialFormatter extends BaseFormatter {

	public String formatCredential(
		String authcid, String password, String authzid) 
	{
		// The order is authzid, authcid, password. E.g. "a", "u", "p" gives "a\0u\0p".
		String credential = authzid + (char)0 + authcid + (char)0 + password;
		// -1 leaves the credential unencoded; mode 1 also strips line breaks from the encoded
		// text.
		if (encodingMode != -1) {
			credential = StringUtil.encode(encodingMode, credential);
			if (encodingMode == 1) {
				credential = credential.replace("\r","").replace("\n","");
			}
		}
		return credential;
	}
}
