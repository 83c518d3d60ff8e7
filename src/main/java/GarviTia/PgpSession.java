/*
 * Holds a message, as data bytes plus a MIME header string, and encrypts, signs, decrypts or
 * verifies it in place. Work goes either to a provider class loaded by reflection (providerMode 0)
 * or to a PgpEngine configured for each call. Encrypting and signing can wrap the result as
 * multipart MIME and replace mimeHeader with the matching Content-Type. Decrypting and verifying
 * unwrap that MIME again when the header calls for it. setParam stores settings that
 * configureEngine later copies to the engine, and in provider mode it also forwards them, so
 * loadProvider must come first. Engine events pass through this class to an optional listener.
 */
package GarviTia;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PgpSession extends AmqpConstants implements PgpEventListener {

	private PgpEngine engine;

	/**
	 * 0 selects the reflective provider; any other value, including the default 1, uses PgpEngine.
	 */
	private int providerMode = 1;

	private String providerClassName = "";
	private String defaultProviderClassName = "IPWorksGISBPGPProvider";
	private boolean strictParams = true;
	private Class providerClass = null;
	private Object providerInstance = null;

	private byte[] data = new byte[0];
	private String mimeHeader = "";
	private boolean dontQuoteBoundary = false;
	private boolean embedSignedHeaders = true;
	/**
	 * Passed to each MimeMessage as setAllowBlankLineBeforeHeaders.
	 */
	private boolean keepLineEndings = false;
	/**
	 * These three flags decide whether mimeHeader and headerSeparator are put in front of data
	 * before it is encrypted, signed or checked. Signing and verifying must agree, or the verified
	 * bytes differ from the signed ones.
	 */
	private boolean encryptPrependsHeader = true;
	private boolean signPrependsHeader = false;
	private boolean verifyPrependsHeader = false;

	/**
	 * When keyData is non-empty, configureEngine builds keys from keyData and keyInfo; otherwise
	 * it builds them from homeDir.
	 */
	private byte[] keyData = null;
	private byte[] keyInfo = null;
	private String homeDir = "";
	private String passphrase = "";
	private String userId = "";
	private String recipientUserId = "";
	/**
	 * Stored in the form setSigningAlgorithm chooses. It is used as is for micalg, and through
	 * normalizeSigningHash for the engine.
	 */
	private String signingHash = "sha256";
	private String encryptionAlgorithm = "";
	private String compressionMethod = "";
	private String dsaHashAlgorithm = "";
	private boolean armorOutput = false;
	private boolean detachedOutput = false;

	private PgpEventListener listener = null;
	private int logLevel = 1;

	public PgpSession(Object listener, Object context) {
		super(context);
		providerClassName = "";

		// This engine lives as long as the session and serves decrypt and verify. Encrypt and sign
		// build a fresh engine for each call.
		engine = new PgpEngine(this, context);

		// A listener that does not implement PgpEventListener is dropped, so events are then not
		// forwarded.
		if (listener instanceof PgpEventListener) {
			this.listener = (PgpEventListener)listener;
		}
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
		// The long-lived engine gets the level here; fresh engines get it in configureEngine.
		engine.setLogLevel(logLevel);
	}

	public byte[] getKeyData() {
		return keyData;
	}

	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;
	}

	public byte[] getKeyInfo() {
		return keyInfo;
	}

	public void setKeyInfo(byte[] keyInfo) {
		this.keyInfo = keyInfo;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getMimeHeader() {
		return mimeHeader;
	}

	public void setMimeHeader(String mimeHeader) {
		this.mimeHeader = mimeHeader;
	}

	public void setQuoteBoundary(boolean quoteBoundary) {
		this.dontQuoteBoundary = quoteBoundary;
	}

	public void setKeepLineEndings(boolean keepLineEndings) {
		this.keepLineEndings = keepLineEndings;
	}

	public boolean isEmbedSignedHeaders() {
		return embedSignedHeaders;
	}

	public void setEmbedSignedHeaders(boolean embedSignedHeaders) {
		this.embedSignedHeaders = embedSignedHeaders;
	}

	public boolean isEncryptPrependsHeader() {
		return encryptPrependsHeader;
	}

	public void setEncryptPrependsHeader(boolean encryptPrependsHeader) {
		this.encryptPrependsHeader = encryptPrependsHeader;
	}

	public int getProviderMode() {
		return providerMode;
	}

	public void setProviderMode(int providerMode) {
		this.providerMode = providerMode;
	}

	public boolean isStrictParams() {
		return strictParams;
	}

	public void setStrictParams(boolean strictParams) {
		this.strictParams = strictParams;
	}

	public boolean isSignPrependsHeader() {
		return signPrependsHeader;
	}

	public void setSignPrependsHeader(boolean signPrependsHeader) {
		this.signPrependsHeader = signPrependsHeader;
	}

	public boolean isVerifyPrependsHeader() {
		return verifyPrependsHeader;
	}

	public void setVerifyPrependsHeader(boolean verifyPrependsHeader) {
		this.verifyPrependsHeader = verifyPrependsHeader;
	}

	public boolean isArmorOutput() {
		return armorOutput;
	}

	public void setArmorOutput(boolean armorOutput) {
		this.armorOutput = armorOutput;
	}

	public boolean isDetachedOutput() {
		return detachedOutput;
	}

	public void setDetachedOutput(boolean detachedOutput) {
		this.detachedOutput = detachedOutput;
	}

	public void loadProvider(String className) throws AmqpException {
		try {
			// The name is recorded before loading, so it shows the requested class even when
			// loading fails. providerMode is not changed here.
			providerClassName = className;
			providerClass = Class.forName(className);
			// Needs a public no-argument constructor. Any failure is unwrapped past
			// InvocationTargetException and rethrown with code 665.
			providerInstance = providerClass.newInstance();

		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665, "Unable to load the PGP Provider");
		}
	}

	public String getProviderClassName() {
		return providerClassName;
	}

	public void setParam(String paramName, String paramValue) throws AmqpException {
		if (paramName == null || paramName.trim().length() == 0) {
			throw new AmqpException(665, "The PGP parameter name must not be empty.");
		}
		// The lowercased, trimmed name is what gets matched, stored and forwarded.
		paramName = paramName.toLowerCase().trim();
		// in strict mode only the known parameter names are accepted
		if (strictParams
			&& !paramName.equals("asciiarmor")
			&& !paramName.equals("homedir")
			&& !paramName.equals("userid")
			&& !paramName.equals("recipient-userid")
			&& !paramName.equals("passphrase")
			&& !paramName.equals("compressionmethod")
			&& !paramName.equals("encryptingalgorithm")
			&& !paramName.equals("signingalgorithm")
			&& !paramName.equals("signature")
			&& !paramName.equals("autoselectdsasignaturehashalgorithm")
			&& !paramName.equals("ensurevaliddsasignaturehashalgorithm")
			&& !paramName.equals("timeout")
			&& !paramName.equals("usetempfile")
			&& !paramName.equals("gpg-path")) {
				throw new AmqpException(665, "The PGP parameter name is invalid (" + paramName + ").");
		}

		// Only the names below change a local field. Other accepted names, or any name when
		// strictParams is off, only reach the provider in mode 0.
		if (compareName(paramName, "homedir") == 0) {
			homeDir = paramValue;

		} else if (compareName(paramName, "passphrase") == 0) {
			passphrase = paramValue;

		} else if (compareName(paramName, "userid") == 0) {
			userId = paramValue;

		} else if (compareName(paramName, "recipient-userid") == 0) {
			recipientUserId = paramValue;

		} else if (compareName(paramName, "compressionmethod") == 0) {
			compressionMethod = paramValue;

		} else if (compareName(paramName, "encryptingalgorithm") == 0) {
			encryptionAlgorithm = paramValue;

		} else if (compareName(paramName, "signingalgorithm") == 0) {
			setSigningAlgorithm(paramValue);

		} else if (compareName(paramName, "autoselectdsasignaturehashalgorithm") == 0) {
			// Both DSA names write the same field, later sent as the
			// AutoSelectDSASignatureHashAlgorithm config value. The last one set wins.
			dsaHashAlgorithm = paramValue;

		} else if (compareName(paramName, "ensurevaliddsasignaturehashalgorithm") == 0) {
			dsaHashAlgorithm = paramValue;
		}

		// In provider mode each parameter is also passed on, so a provider must already be loaded
		// or checkProviderLoaded throws.
		if (providerMode == 0) {
			invokeSetParam(paramName, paramValue);
		}
	}

	public void setSigningAlgorithm(String algorithm) throws AmqpException {
		// Five names are accepted in any case. "sha1" is stored as "pgp-sha1" while "md5" stays
		// "md5"; anything else throws code 202.
		algorithm = algorithm.toLowerCase();
		if (algorithm.equals("pgp-sha1")) {
			signingHash = "pgp-sha1";
		} else if (algorithm.equals("sha1")) {
			signingHash = "pgp-sha1";
		} else if (algorithm.equals("pgp-md5")) {
			signingHash = "pgp-md5";
		} else if (algorithm.equals("md5")) {
			signingHash = "md5";
		} else if (algorithm.equals("sha256")) {
			signingHash = "sha256";
		} else {
			throw new AmqpException(202, "Signing algorithm " + algorithm + " not recognized.");
		}
	}

	private static String normalizeSigningHash(String algorithm) {
		// Strips the prefix from two names, for example "pgp-sha1" becomes "sha1". Any other value
		// comes back with its original case.
		String lowerAlgorithm = algorithm.toLowerCase();
		if (lowerAlgorithm.equals("pgp-sha1")) {
			return "sha1";
		}
		if (lowerAlgorithm.equals("pgp-md5")) {
			return "md5";
		}
		return algorithm;
	}

	// splits the leading header block off the data
	protected void parseMimeHeader() {
		ByteArrayBuilder buffer = new ByteArrayBuilder();
		buffer.setBytes(data);

		// If headerEnd starts at index 10, the split point is 14, the header comes from
		// getRange(0, 12) and data keeps tail(14). With no match the split is 0, the header is
		// empty and data is unchanged.
		int mimeHeaderLength = buffer.indexOf(headerEnd);
		mimeHeaderLength = (mimeHeaderLength == -1 ? 0 : mimeHeaderLength + 4);
		mimeHeader = mimeHeaderLength < 2 ? "" : StringUtil.bytesToString(buffer.getRange(0, mimeHeaderLength - 2));
		data = buffer.tail(mimeHeaderLength);
	}

	public void clearMessage() {
		data = new byte[0];
		mimeHeader = "";
	}

	public void encryptMessage(boolean encode, boolean sign) throws AmqpException {
		ByteArrayBuilder buffer = new ByteArrayBuilder();
		// The header goes inside the ciphertext only when the result is MIME-wrapped and the flag
		// is on; decryptMessage later splits it off with parseMimeHeader.
		if (encryptPrependsHeader && encode) {
			buffer.append(StringUtil.convert(mimeHeader));
			buffer.append(headerSeparator);
		}
		buffer.append(data);
		byte[] messageData = buffer.toByteArray();

		byte[] encryptedData = providerMode == 0
				? encryptWithProvider(messageData, sign)
				: encryptWithEngine(messageData, sign);

		if (encode) {
			// Part order matters: the version part comes first and the ciphertext second, which is
			// where decryptMessage reads it.
			MimeMessage mimeMsg = new MimeMessage(null, this);
			mimeMsg.setWriteLeadingCrlf(false);
			mimeMsg.setDontQuoteBoundary(dontQuoteBoundary);
			mimeMsg.setAllowBlankLineBeforeHeaders(keepLineEndings);
			mimeMsg.getParts().addElement(new MimePart("Content-Type: application/pgp-encrypted", 0, StringUtil.stringToBytes("Version: 1\r\n")));
			mimeMsg.getParts().addElement(new MimePart("Content-Type: application/octet-stream", 0, encryptedData));
			mimeMsg.saveToBytes();
			// data now holds the whole MIME body, and mimeHeader is replaced below, so the
			// original header survives only if it was prepended.
			data = mimeMsg.getRootBytes();
			// Quotes are added around the boundary only when dontQuoteBoundary is false. This is the
			// same flag passed to setDontQuoteBoundary above, so both must stay in step.
			mimeHeader = "Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary="
				+ ((dontQuoteBoundary) ? "" : "\"")
				+ mimeMsg.getBoundary() + ((dontQuoteBoundary) ? "" : "\"");
		} else {
			// Without encoding, data becomes a copy of the ciphertext and mimeHeader is left as it
			// was.
			data = StringUtil.copyBytes(encryptedData);
		}
	}

	public void signMessage(boolean encode) throws AmqpException {

		ByteArrayBuilder buffer = new ByteArrayBuilder();
		// The signed bytes may include the header, but the first MIME part below holds only the
		// original data with mimeHeader as its headers.
		if (signPrependsHeader && encode) {
			buffer.append(StringUtil.convert(mimeHeader));
			buffer.append(headerSeparator);
		}
		buffer.append(data);
		byte[] messageData = buffer.toByteArray();

		byte[] signatureData = providerMode == 0
				? signWithProvider(messageData)
				: signWithEngine(messageData);

		if (encode) {
			MimeMessage mimeMsg = new MimeMessage(null, this);
			mimeMsg.setWriteLeadingCrlf(false);
			mimeMsg.setDontQuoteBoundary(dontQuoteBoundary);
			mimeMsg.setAllowBlankLineBeforeHeaders(keepLineEndings);

			// When embedSignedHeaders is off, the signed part is written with empty headers.
			if (embedSignedHeaders) {
				mimeMsg.getParts().addElement(new MimePart(mimeHeader, 0, data));
			} else {
				MimePart part = new MimePart("", -1, data);
				part.setHeaders("");
				mimeMsg.getParts().addElement(part);
			}
			// The signature must be the second part, because verifyMessage reads part 1 as the
			// signature.
			mimeMsg.getParts().addElement(new MimePart("Content-Type: application/pgp-signature", 0, signatureData));
			mimeMsg.saveToBytes();
			data = mimeMsg.getRootBytes();

			// micalg uses signingHash as stored, for example "pgp-sha1". Unlike the encrypted
			// header, this one ends with CRLF.
			mimeHeader = "Content-Type: multipart/signed; protocol=\"application/pgp-signature\"; micalg="
				+ signingHash
				+ "; "
				+ "boundary="
				+ (dontQuoteBoundary ? "" : "\"")
				+ mimeMsg.getBoundary()
				+ (dontQuoteBoundary ? "" : "\"")
				+ "\r\n";
		} else {
			// Without encoding, only the detached signature remains and the original data is
			// replaced.
			data = StringUtil.copyBytes(signatureData);
		}
	}

	public void decryptMessage() throws AmqpException {

		byte[] encryptedData = null;

		// A header without "boundary", in any case, means data is bare ciphertext; otherwise it is
		// parsed as MIME with mimeHeader as the root header.
		if (mimeHeader.toLowerCase().indexOf("boundary") == -1) {
			encryptedData = data;
		} else {
			MimeMessage mimeMsg = new MimeMessage(null, this);
			mimeMsg.setDontQuoteBoundary(dontQuoteBoundary);
			mimeMsg.setAllowBlankLineBeforeHeaders(keepLineEndings);
			mimeMsg.setRootFileName(mimeHeader);
			mimeMsg.setRootBytes(data);
			mimeMsg.loadFromBytes();
			// the encrypted payload is the second part
			encryptedData = mimeMsg.getPart(1).getContent();
		}

		data = providerMode == 0
				? decryptWithProvider(encryptedData)
				: decryptWithEngine(encryptedData);

		// Splits a header off the plaintext, matching what encryptMessage prepends.
		parseMimeHeader();
	}

	public boolean verifyMessage() throws AmqpException {

		byte[] signature = null;
		byte[] signedData = null;

		try {
			MimeMessage mimeMsg = new MimeMessage(null, this);
			mimeMsg.setDontQuoteBoundary(dontQuoteBoundary);
			mimeMsg.setAllowBlankLineBeforeHeaders(keepLineEndings);

			// The check uses mimeHeader before any parsing, so data must still be in signed MIME
			// form.
			if (mimeHeader.toLowerCase().indexOf("application/pgp-signature") == -1) {
				throw new AmqpException(0, "Data is not PGP signed data.");
			}
			mimeMsg.setRootFileName(mimeHeader);
			mimeMsg.setRootBytes(data);
			mimeMsg.loadFromBytes();

			// data and mimeHeader are replaced by the signed part's content and headers, and they
			// stay replaced even if verification then fails.
			data = mimeMsg.getPart(0).getContent();
			mimeHeader = HeaderList.join(mimeMsg.getPart(0).getHeaders());
			signature = mimeMsg.getPart(1).getContent();
			if (mimeMsg.getPart(1).getContentType().toLowerCase().indexOf("application/pgp-signature") == -1) {
				throw new AmqpException(0, "Unable to find PGP signature.");
			}
			ByteArrayBuilder buffer = new ByteArrayBuilder();
			if (verifyPrependsHeader) {
				buffer.append(StringUtil.convert(mimeHeader));
				buffer.append(headerSeparator);
			}
			buffer.append(data);
			signedData = buffer.toByteArray();

		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665, "Unable to verify signature: " + AmqpException.describe(th));
		}

		return providerMode == 0
				? verifyWithProvider(signature, signedData)
				: verifyWithEngine(signature, signedData);
	}

	/**
	 * sign picks signAndEncrypt(byte[]) over
	 * encrypt(byte[]). A null or empty result is treated as failure.
	 */
	private byte[] encryptWithProvider(byte[] dataToEncrypt, boolean sign) throws AmqpException {

		// The prefix names the operation so that the empty-result error and any provider failure
		// read alike.
		final String errPrefix = "Failure to " + (sign ? "sign and encrypt " : "encrypt ") + "message: ";
		checkProviderLoaded(errPrefix + "No PGP provider has been specified");
		Method encryptMethod = null;
		byte[] encryptedData = null;

		try {
			// The provider must have a public method of this name taking one byte[]. Exceptions it
			// throws arrive wrapped in InvocationTargetException and are unwrapped below.
			encryptMethod = providerClass.getMethod(
				sign ? "signAndEncrypt" : "encrypt",
				new Class[]{dataToEncrypt.getClass()});
			encryptedData = (byte[])encryptMethod.invoke(providerInstance, new Object[]{dataToEncrypt});
			if (encryptedData == null || encryptedData.length == 0) {
				throw new AmqpException(665, errPrefix + "data returned from the provider was empty.");
			}
		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665,
				errPrefix + AmqpException.describe(th));
		}

		return encryptedData;
	}

	private byte[] signWithProvider(byte[] dataToSign) throws AmqpException {
		checkProviderLoaded("Unable to compute signature: No PGP provider has been specified");
		Method m = null;
		byte[] signature = null;

		try {
			// Looked up as sign(byte[]); an empty or null result counts as failure, as in
			// encryptWithProvider.
			m = providerClass.getMethod("sign", new Class[]{dataToSign.getClass()});
			signature = (byte[])m.invoke(providerInstance, new Object[]{dataToSign});
			if (signature == null || signature.length == 0) {
				throw new AmqpException(665, "Failure to sign message: data returned from the provider was empty.");
			}
		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665,
				"Unable to compute signature: " + AmqpException.describe(th));
		}
		return signature;
	}

	private byte[] decryptWithProvider(byte[] dataToDecrypt) throws AmqpException {
		checkProviderLoaded("Unable to decrypt: No PGP provider has been specified");
		Method decryptMethod = null;
		byte[] decryptedData = null;

		try {
			// Looked up as decrypt(byte[]); its result becomes the new data without further
			// checks.
			decryptMethod = providerClass.getMethod("decrypt", new Class[]{dataToDecrypt.getClass()});
			decryptedData = (byte[])decryptMethod.invoke(providerInstance, new Object[]{dataToDecrypt});
		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665, "Unable to decrypt: " + AmqpException.describe(th));
		}

		return decryptedData;
	}

	private boolean verifyWithProvider(byte[] signature, byte[] signedData) throws AmqpException {
		checkProviderLoaded("Unable to verify signature: No PGP provider has been specified");
		Method verifyMethod = null;
		boolean verified = false;

		try {
			// Both parameter types resolve to byte[], so the method searched for is
			// verifySignature(byte[], byte[]), and its result is read as a Boolean.
			verifyMethod = providerClass.getMethod(
				"verifySignature",
				new Class[]{signature.getClass(), data.getClass()});
			verified = ((Boolean)verifyMethod.invoke(providerInstance, new Object[]{signature, signedData})).booleanValue();
		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665, "Unable to verify signature: " + AmqpException.describe(th));
		}

		return verified;
	}

	private void invokeSetParam(String paramName, String paramValue) throws AmqpException {
		checkProviderLoaded("Could not invoke the method SetParam of the PGP provider: No PGP provider has been specified");
		try {
			// Both parameter types are String, so the method searched for is setParam(String,
			// String).
			providerClass.getMethod("setParam", new Class[]{paramName.getClass(), paramName.getClass()}).invoke(providerInstance, new Object[]{paramName, paramValue});
		} catch (Throwable th) {
			while (th instanceof InvocationTargetException) {
				th = th.getCause();
			}
			throw new AmqpException(th, 665, "Could not invoke the method SetParam of the PGP provider:" + AmqpException.describe(th));
		}
	}

	private void checkProviderLoaded(String errMsg) throws AmqpException {
		// Outside provider mode it returns at once, since there is no provider to check.
		if (providerMode != 0) {
			return;
		}
		if (providerClass == null) {
			throw new AmqpException(665, errMsg);
		}
	}

	private void configureEngine(PgpEngine engine2) throws Exception {
		// Reset comes first because decrypt and verify reuse the long-lived engine, so settings
		// from a previous call must not carry over.
		engine2.reset();
		// This default comes before the user's DSA setting, which is applied last at the end of
		// this method.
		engine2.config("AutoSelectDSASignatureHashAlgorithm=true");
		engine2.setLogLevel(logLevel);

		PgpKey kr;
		PgpKey tr;

		// Both keys come from the same source. The first carries the passphrase and userId and
		// decrypts or signs. The second carries recipientUserId and serves as both recipient and
		// signer key.
		if (keyData != null && keyData.length > 0) {
			kr = new PgpKey(keyData, keyInfo, "*");
			tr = new PgpKey(keyData, keyInfo, "*");
		} else {
			kr = new PgpKey(homeDir);
			tr = new PgpKey(homeDir);
		}

		kr.setPassphrase(passphrase);
		kr.setUserId(userId);
		engine2.getKeys().add(kr);
		tr.setUserId(recipientUserId);
		engine2.getRecipientKeys().add(tr);
		engine2.getSignerKeys().add(tr);

		engine2.setOverwrite(true);
		engine2.setArmorOutput(armorOutput);
		engine2.setDetachedOutput(detachedOutput);

		// Options left empty are skipped, so the engine keeps its own defaults for them.
		if (!StringUtil.isEmpty(compressionMethod)) {
			engine2.setCompressionMethod(compressionMethod);
		}
		if (!StringUtil.isEmpty(encryptionAlgorithm)) {
			engine2.setEncryptingAlgorithm(encryptionAlgorithm);
		}
		if (!StringUtil.isEmpty(signingHash)) {
			engine2.setSigningAlgorithm(normalizeSigningHash(signingHash));
		}
		if (!StringUtil.isEmpty(dsaHashAlgorithm)) {
			engine2.config("AutoSelectDSASignatureHashAlgorithm=" + dsaHashAlgorithm);
		}
	}

	private byte[] encryptWithEngine(byte[] dataToEncrypt, boolean sign) throws AmqpException {
		byte[] encryptedData = null;

		try {
			// A fresh engine leaves the shared one untouched, and passing this as its listener
			// still routes its events through this session.
			PgpEngine engine2 = new PgpEngine(this, context);
			configureEngine(engine2);

			engine2.setInputMessage(dataToEncrypt);
			if (sign) {
				engine2.signAndEncrypt();
			} else {
				engine2.encrypt();
			}
			encryptedData = engine2.getOutputMessage();

		} catch (Throwable th) {
			throw new AmqpException(th, 665, "Failure to " + (sign ? "sign and encrypt" : "encrypt") + " message: " + AmqpException.describe(th));
		}
		return encryptedData;
	}

	private byte[] signWithEngine(byte[] dataToSign) throws AmqpException {
		byte[] signature = null;
		try {
			PgpEngine engine2 = new PgpEngine(this, context);
			configureEngine(engine2);

			engine2.setInputMessage(dataToSign);
			// Detached mode makes the output the signature alone, which is what the second MIME
			// part of signMessage needs.
			engine2.setDetachedSignature(true);
			engine2.sign();
			signature = engine2.getOutputMessage();

		} catch (Throwable th) {
			throw new AmqpException(th, 665, "Unable to compute signature: " + AmqpException.describe(th));
		}
		return signature;
	}

	private byte[] decryptWithEngine(byte[] dataToDecrypt) throws AmqpException {
		byte[] decryptedData = null;
		try {
			// Uses the long-lived engine, so onRecipientInfo can change its first key's user id
			// while decryption runs.
			configureEngine(engine);

			engine.setInputMessage(dataToDecrypt);
			engine.decrypt();
			decryptedData = engine.getOutputMessage();

		} catch (Throwable th) {
			throw new AmqpException(th, 665, "Unable to decrypt: " + AmqpException.describe(th));
		}
		return decryptedData;
	}

	private boolean verifyWithEngine(byte[] signature, byte[] dataToVerify) throws AmqpException {
		boolean verified = false;
		try {
			configureEngine(engine);

			// The signature is not passed as input: it is turned into config text through
			// StringUtil.encode.
			String signatureParam = "DetachedSignatureData="
				+ StringUtil.convert(StringUtil.encode(8, signature));

			engine.config(signatureParam);
			engine.setDetachedSignature(true);

			engine.setInputMessage(dataToVerify);
			engine.verifySignature();
			// Reached only if verifySignature returns without throwing; every failure becomes an
			// exception, so this method never returns false.
			verified = true;
		} catch (Throwable th) {
			throw new AmqpException(th, 665, "Unable to decrypt: " + AmqpException.describe(th));
		}
		return verified;
	}

	@Override
	public void onLog(String level, String message, String[] logType) {
		if (listener != null) {
			listener.onLog(level, message, logType);
		}
	}

	@Override
	public void onRecipientInfo(String reportedUserId, String keyId) {
		// With no userId set, the first key takes the reported recipient's id, which lets the
		// engine match a key during decryption.
		if (StringUtil.isEmpty(userId) && engine.getKeys().size() > 0) {
			engine.getKeys().get(0).setUserId(reportedUserId);
		}
		if (listener != null) {
			listener.onRecipientInfo(reportedUserId, keyId);
		}
	}

	@Override
	public void onSignatureInfo(String signerUserId, String keyId, String hashAlgorithm) {
		// With no recipientUserId set, the first signer key takes the signer's id during
		// verification.
		if (StringUtil.isEmpty(recipientUserId) && engine.getSignerKeys().size() > 0) {
			engine.getSignerKeys().get(0).setUserId(signerUserId);
		}
		if (listener != null) {
			listener.onSignatureInfo(signerUserId, keyId, hashAlgorithm);
		}
	}

	@Override
	public void onError(String message, int code) {
		if (listener != null) {
			listener.onError(message, code);
		}
	}

	@Override
	public void onStatus(String message) {
		if (listener != null) {
			listener.onStatus(message);
		}
	}

	@Override
	public void onProgress(long bytesDone, int percent, int operation, boolean[] cancel) {
		if (listener != null) {
			listener.onProgress(bytesDone, percent, operation, cancel);
		}
	}
}
