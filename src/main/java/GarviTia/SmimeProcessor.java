/*
 * Wraps S/MIME signing, encryption, decryption and verification behind one configurable object.
 * Callers set options through the setters or processParameter, choose an input (stream, file or
 * bytes) and an output, then call one of the public actions. Each action goes through runAction,
 * which opens the streams, dispatches on an action number to a *Stream method and closes what it
 * opened. In direct mode SmimeBuilder does the outgoing work and SmimeEngine or DetachedVerifier
 * the incoming work; otherwise a StreamHelper, created on first use, does it. Results come back in
 * outputHeaders, outputData, signerCert, verifiedCerts and contentBuffer, which stay shared across
 * calls on the same instance.
 */
package GarviTia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * SMIME operations.
 */
public class SmimeProcessor extends AmqpConstants
{
	protected int currentAction; // the action currently being run
	protected int keyLength;
	/**
	 * applyBase64Encoding and skipBase64Encoding are kept as inverses only by the ApplyB64Encoding
	 * parameter. The builders receive applyBase64Encoding as a build argument and
	 * skipBase64Encoding through setSkipBase64Encoding.
	 */
	protected boolean applyBase64Encoding = true;
	protected boolean skipBase64Encoding = false;
	protected int state = 0;
	/**
	 * inputHeaders describe the incoming message and are filled by addInputHeader or
	 * readInputHeaders. outputHeaders collect what the builders and engines report and drive
	 * isSignedContentType and isEnvelopedContentType. Neither list is cleared between actions,
	 * only by resetState.
	 */
	protected Vector<MimeHeader> inputHeaders = new Vector<MimeHeader>(), outputHeaders = new Vector<MimeHeader>();
	protected String inputContentType = "";
	protected String inputContentTransferEncoding = "";
	/**
	 * Set by prepareHeaders for actions 3 and 4 and then passed to the builder. It is true only
	 * when encodeHeaders is on and a transfer encoding is known from the input file, the
	 * InputContentTransferEncoding parameter or an input header.
	 */
	private boolean headersEncoded = false;
	private boolean processTransferEncoding = true;
	private int signerInfoType = 0;
	private int recipientInfoType = 0;
	/**
	 * Record whether openStreams created activeInput or activeOutput itself, so that closeStreams
	 * and the error path in runAction close only those, plus any that the close-after flags allow.
	 */
	protected boolean inputOpenedHere = false, outputOpenedHere = false;
	protected boolean encodeHeaders;
	protected boolean generateTimestamp = true;
	protected boolean includeCertificates, includeSigningTime = false;
	protected boolean includeHeaders = false;
	protected boolean includeInternalHeaders = true;
	protected boolean parseInternalHeaders = true;
	protected boolean useOAEP = false;
	protected boolean usePSS = false;
	protected boolean requireOAEP = false;
	protected boolean requirePSS = false;
	protected boolean useRandomFilling = true;
	protected boolean wrapDigestInfo = true;
	protected Vector<SecurityKey> encryptionCerts = new Vector<SecurityKey>();
	protected Vector<SecurityKey> verifiedCerts = new Vector<SecurityKey>();
	protected String signatureAlgorithm = "";
	protected String encryptedContentType = "";
	protected String signerCertFile = "";
	protected String cipherAlgorithm = "";
	protected String digestAlgorithm = "";
	protected String contentHeader = "";
	/**
	 * Holds the content found by verifySignatureWithMode or processStream; runAction empties it at
	 * the start of every action.
	 */
	protected byte[] contentBuffer = EMPTY_BYTES;
	protected String recipientKeyFile = "";
	protected String recipientCert = "";
	protected String recipientCertFile = "";
	protected String smimeCapabilities = "";
	protected String signatureScheme = "";
	protected String encryptionPaddingScheme = "";
	protected InputStream inputStream = null;
	protected OutputStream outputStream = null;
	protected MimeMessage lineFormatter;
	protected SecurityKey signingId = null;
	protected SecurityKey signerCert = null;
	protected SecurityKey decryptionCert = null;
	protected SecurityKey keyStore = null;
	protected Vector<SecurityKey> recipientCerts = new Vector<SecurityKey>();
	/**
	 * Filled in the constructor with OID-to-short-name pairs through OidTable.register; nothing
	 * else in this class adds entries.
	 */
	protected Hashtable oidNames = new Hashtable<String, String>();

	private EventListener context = null;
	/**
	 * Typed as Object and created only by getStreamHelper on first use, so no StreamHelper exists
	 * while everything runs in direct mode.
	 */
	private Object streamHelper = null;
	private String inputFile, outputFile;
	/**
	 * inputData is the last-resort input when neither inputStream nor inputFile is set. outputData
	 * receives the in-memory output that closeStreams captures.
	 */
	private byte inputData[], outputData[];
	/**
	 * The streams an action actually reads and writes. openStreams chooses them, and hasSmimeInput
	 * may replace activeInput with a PushbackStream wrapper.
	 */
	private InputStream activeInput;
	private OutputStream activeOutput;
	private boolean overwriteOutput = true;
	private boolean useAlgorithmOids = false;
	private boolean verifyCertChain = false;
	private boolean normalizeMic = false;
	/**
	 * When true, closeStreams also closes streams the caller supplied through setInputStream or
	 * setOutputStream, which are otherwise left open.
	 */
	private boolean closeInputAfter, closeOutputAfter;
	private boolean normalizeCrlf = false;
	private String oaepRsaHashAlgorithm = "sha256";
	private String mgf1HashAlgorithm = "";
	private String oaepParams = "";

	/**
	 * setSignerCert uses this field to push a new certificate list into a verification that is
	 * still running.
	 */
	private SmimeEngine verifier = null; // holds smime verifier instance during stream verification
	
	/**
	 * Creates a new smime instance.
	 */
	public SmimeProcessor(Object context, Object options)
	{
		super(options);

		// A context that is not an EventListener is ignored, so context stays null and logError
		// drops errors. resetState runs here so that the defaults (3DES cipher, SHA256 digest,
		// text/plain content header) hold from construction.
		if (context instanceof EventListener)
			this.context = (EventListener) context;
		this.lineFormatter = new MimeMessage(null, options);
		resetState();

		// Registers ten dotted-OID-to-short-name pairs in oidNames; these are the only entries
		// this class adds.
		OidTable.register(oidNames, "1.2.840.113549.1.9.1", "E"); // emailAddress
		OidTable.register(oidNames, "2.5.4.3", "CN");
		OidTable.register(oidNames, "2.5.4.6", "C");
		OidTable.register(oidNames, "2.5.4.7", "L");
		OidTable.register(oidNames, "2.5.4.8", "S");
		OidTable.register(oidNames, "2.5.4.9", "STREET");
		OidTable.register(oidNames, "2.5.4.10", "O");
		OidTable.register(oidNames, "2.5.4.11", "OU");
		OidTable.register(oidNames, "2.5.4.12", "T");
		OidTable.register(oidNames, "2.5.4.17", "PostalCode");
	}

	/*
	 * Gets or sets a parameter as a string.
	 */
	public String getStringParameter(ParamRequest request) throws AmqpException
	{
		return processParameter(request);
	}

	/*
	 * Gets or sets a parameter as a string; unknown parameters go to the base class.
	 */
	@Override
	protected String processParameter(ParamRequest request) throws AmqpException
	{
		// Compares the name against each known parameter in turn and acts on the first match. Most
		// entries store the value and return an empty string on a set, or return the current value
		// as text on a get. InputMessageSigned, InputMessageEncrypted, SignatureScheme and
		// EncryptionPaddingScheme match only on a get. VerifyMessageSignature and
		// SignerCertsThumbprint match only on a set. A request in the other direction therefore
		// falls through to the base class.
		if (request.matches("GenerateSignatureTimestamp"))
		{
			if (!request.isGet())
			{
				generateTimestamp = request.getBoolean();
				return "";
			}
			else
			{
				return generateTimestamp + "";
			}
		}
		else if (request.matches("IncludeHeaders"))
		{
			if (!request.isGet())
			{
				includeHeaders = request.getBoolean();
				return "";
			}
			else
			{
				return includeHeaders + "";
			}
		}
		else if (request.matches("UseRandomFilling"))
		{
			if (!request.isGet())
			{
				useRandomFilling = request.getBoolean();
				return "";
			}
			else
			{
				return useRandomFilling + "";
			}
		}
		else if (request.matches("RecipientCert"))
		{
			if (!request.isGet())
			{
				recipientCert = request.getString();
				return "";
			}
			else
			{
				return recipientCert;
			}
		}
		else if (request.matches("RecipientCertFile"))
		{
			if (!request.isGet())
			{
				recipientCertFile = request.getString();
				return "";
			}
			else
			{
				return recipientCertFile;
			}
		}
		else if (request.matches("ApplyB64Encoding"))
		{
			if (!request.isGet())
			{
				applyBase64Encoding = request.getBoolean();
				// Keeps the pair inverse. For example, setting false gives
				// applyBase64Encoding=false and skipBase64Encoding=true, which encryptStream and
				// signEncryptStream then hand to the builder.
				skipBase64Encoding = !applyBase64Encoding;
				return "";
			}
			else
			{
				return "" + applyBase64Encoding;
			}
		}
		else if (request.matches("ParseInternalHeaders"))
		{
			if (!request.isGet())
			{
				parseInternalHeaders = request.getBoolean();
				return "";
			}
			else
			{
				return "" + parseInternalHeaders;
			}
		}
		else if (request.matches("IncludeInternalHeaders"))
		{
			if (!request.isGet())
			{
				includeInternalHeaders = request.getBoolean();
				return "";
			}
			else
			{
				return "" + includeInternalHeaders;
			}
		}
		else if (request.matches("InputMessageSigned") && request.isGet())
		{
			// Computed from inputHeaders at call time, so it reflects the headers read by the last
			// action or added by the caller.
			return "" + isInputMessageSigned();
		}
		else if (request.matches("InputMessageEncrypted") && request.isGet())
		{
			return "" + isInputMessageEncrypted();

		}
		else if (request.matches("useOAEP"))
		{
			if (!request.isGet())
			{
				useOAEP = request.getBoolean();
				return "";
			}
			else
				return "" + useOAEP;
		}
		else if (request.matches("OAEPRSAHashAlgorithm"))
		{
			if (request.isGet())
				return "" + getOaepRsaHashAlgorithm();
			else
				setOaepRsaHashAlgorithm(request.getString());
		}
		else if (request.matches("OAEPMGF1HashAlgorithm"))
		{
			if (request.isGet())
				return "" + getMgf1HashAlgorithm();
			else
				setMgf1HashAlgorithm(request.getString());
		}
		else if (request.matches("OAEPParams"))
		{
			if (request.isGet())
				return "" + getOaepParams();
			else
				setOaepParams(request.getString());
		} // never reached, ApplyB64Encoding is handled above
		else if (request.matches("ApplyB64Encoding"))
		{
			if (request.isGet())
				return "" + applyBase64Encoding;
			else
				applyBase64Encoding = request.getBoolean();
		}
		else if (request.matches("NormalizeMIC"))
		{
			if (request.isGet())
				return "" + normalizeMic;
			else
			{
				normalizeMic = request.getBoolean();
				return "";
			}
		}
		else if (request.matches("NormalizeCRLF"))
		{
			if (request.isGet())
				return "" + normalizeCrlf;
			else
			{
				normalizeCrlf = request.getBoolean();
				return "";
			}
		}
		else if (request.matches("UsePSS"))
		{
			if (!request.isGet())
			{
				usePSS = request.getBoolean();
				return "";
			}
			else
				return "" + usePSS;
		}
		else if (request.matches("RequireOAEP"))
		{
			if (!request.isGet())
			{
				requireOAEP = request.getBoolean();
				return "";
			}
			else
				return "" + requireOAEP;
		}
		else if (request.matches("RequirePSS"))
		{
			if (!request.isGet())
			{
				requirePSS = request.getBoolean();
				return "";
			}
			else
				return "" + requirePSS;
		}
		else if (request.matches("WrapDigestInfo"))
		{
			if (request.isGet())
				return "" + isWrapDigestInfo();
			else
			{
				setWrapDigestInfo(request.getBoolean());
				return "";
			}
		}
		else if (request.matches("CloseInputStreamAfterProcess"))
		{
			if (request.isGet())
				return "" + closeInputAfter;
			else
			{
				closeInputAfter = request.getBoolean();
				return "";
			}
		}
		else if (request.matches("CloseOutputStreamAfterProcess"))
		{
			if (request.isGet())
				return "" + closeOutputAfter;
			else
			{
				closeOutputAfter = request.getBoolean();
				return "";
			}
		}
		else if (request.matches("SMIMECapabilities"))
		{
			if (request.isGet())
				return smimeCapabilities;
			else
			{
				smimeCapabilities = request.getRawString();
				return "";
			}
		}
		else if (request.matches("SignatureScheme") && request.isGet())
		{
			return signatureScheme;
		}
		else if (request.matches("EncryptionPaddingScheme") && request.isGet())
		{
			return encryptionPaddingScheme;
		}
		else if (request.matches("InputContentType"))
		{
			if (request.isGet())
				return inputContentType;
			else
			{
				inputContentType = request.getString();
				return "";
			}
		}
		else if (request.matches("InputContentTransferEncoding"))
		{
			if (request.isGet())
				return inputContentTransferEncoding;
			else
			{
				inputContentTransferEncoding = request.getString();
				return "";
			}
		}
		else if (request.matches("RecipientInfoType"))
		{
			if (request.isGet())
				return recipientInfoType + "";
			else
			{
				recipientInfoType = request.getInt();
				return "";
			}
		}
		else if (request.matches("SignerInfoType"))
		{
			if (request.isGet())
				return signerInfoType + "";
			else
			{
				signerInfoType = request.getInt();
				return "";
			}
		}
		else if (request.matches("UseAlgorithmOIDS"))
		{
			if (request.isGet())
				return useAlgorithmOids + "";
			else
			{
				useAlgorithmOids = request.getBoolean();
				return "";
			}
		}
		else if (request.matches("VerifyCertChain"))
		{
			if (request.isGet())
				return verifyCertChain + "";
			else
			{
				verifyCertChain = request.getBoolean();
				return "";
			}
		}
		else if (request.matches("VerifyMessageSignature") && !request.isGet())
		{
			// The raw value must split into exactly two comma-separated parts, the signature blob
			// and then the data, each run through StringUtil.decode. A value giving one part or
			// three parts throws code 0. Verification always runs with
			// processTransferEncoding=false, whatever ProcessTransferEncodingForResult holds.
			String certsBlobs[] = StringUtil.split(request.getRawString(), ",", true);
			if (certsBlobs.length != 2)
			{
				throw new AmqpException(0, "Invalid input parameters.");
			}
			verifySignatureWithMode(StringUtil.decode(certsBlobs[0]), StringUtil.decode(certsBlobs[1]),
					false);
			return "";
		}
		else if (request.matches("SignerCertsThumbprint") && !request.isGet())
		{
			// Although this is a set request, it returns the CRLF-joined thumbprint list from
			// getCertificateList rather than an empty string.
			return getCertificateList(StringUtil.decode(request.getRawString()));
		}
		else if (request.matches("ProcessTransferEncodingForResult"))
		{
			if (request.isGet())
				return processTransferEncoding + "";
			else
			{
				processTransferEncoding = request.getBoolean();
				return "";
			}
		}
		// Anything not matched above is handled by the base class, including a request in the
		// unsupported direction for a one-way name.
		return super.processParameter(request);
	}

	/**
	 * Returns true if this is a signed message.
	 */
	public boolean isSignedMessage()
	{
		// Looks only at outputHeaders, so the answer is meaningful only after an action has added
		// the headers it produced.
		return isSignedContentType();
	}

	/**
	 * Returns true if this is an encrypted message.
	 */
	public boolean isEnvelopedMessage()
	{
		return isEnvelopedContentType();
	}

	/**
	 * Sets the input stream.
	 */
	public void setInputStream(InputStream ds)
		throws AmqpException
	{
		// A stream set here takes precedence over inputFile and inputData in openStreams. It is
		// closed after an action only when CloseInputStreamAfterProcess is on.
		inputStream = ds;
	}

	/**
	 * Sets the output stream.
	 */
	public void setOutputStream(OutputStream value)
		throws AmqpException
	{
		// A stream set here takes precedence over outputFile and the in-memory buffer. When it is
		// used, outputData is not filled, and the stream is closed only when
		// CloseOutputStreamAfterProcess is on.
		outputStream = value;
	}

	/**
	 * Adds an encryption certificate from its bytes.
	 */
	public void addSigningCert(byte b[])
		throws AmqpException
	{
		// The key is appended to encryptionCerts, the list that checkEncryptionCerts counts and
		// the builders receive as recipient certificates. Duplicates are not filtered.
		SecurityKey id = new SecurityKey(b);

		encryptionCerts.add(id);
	}

	/**
	 * Encrypts the input message.
	 */
	public void signMessage()
		throws AmqpException
	{
		// Runs action 2, which runAction dispatches to signStream. In direct mode that path builds
		// with the encrypted flag set and encryptionCerts as recipients.
		runAction(2);
	}

	/**
	 * Signs the input message.
	 */
	public void encryptMessage()
		throws AmqpException
	{
		// Runs action 3, dispatched to encryptStream. In direct mode that path requires a valid
		// signingId and builds with the signed flag set.
		runAction(3);
	}

	/**
	 * The method to both sign and encrypt a message.
	 */
	public void signAndEncryptMessage()
		throws AmqpException
	{
		// Runs action 4, dispatched to signEncryptStream, which builds with both the signed and
		// encrypted flags set.
		runAction(4);
	}

	/**
	 * The method to decrypt a message.
	 */
	public void decryptMessage()
		throws AmqpException
	{
		// Runs action 5, dispatched to decryptStream; code 10192 is thrown when the engine reports
		// a decryption failure.
		runAction(5);
	}

	/**
	 * Verify a signed message.
	 */
	public void verifyMessage()
		throws AmqpException
	{
		// Runs action 6, dispatched to verifyStream; failures surface as VerifyResultException.
		runAction(6);
	}

	/** Decrypts and verifies an enveloped message. */
	public void unwrapEnvelope()
		throws AmqpException
	{
		// Runs action 7, dispatched to decryptEnvelopeStream, which in direct mode requires a
		// valid signingId.
		runAction(7);
	}

	/** Clears the properties and state of the component. */
	public void reset()
		throws AmqpException
	{
		// Runs action 1, for which runAction skips openStreams and only calls resetState.
		runAction(1);
	}

	/**
	 * Sets the signing id to be used by this message
	 */
	public void setSigningId(SecurityKey id)
	{
		// A key whose store type is unsupported is rejected with code 702 before anything is
		// stored. null is accepted and clears the id, which checkSigningId then rejects.
		if (id != null && id.isStoreTypeUnsupported())
		{
			throw new AmqpException(702,
					"The SecurityKey store type is not supported for this operation.");
		}
		signingId = id;
	}

	/**
	 * Returns the signing id to be used by this message.
	 */
	public SecurityKey getSigningId()
	{
		return signingId;
	}

	/**
	 * Sets the store to be used by this object.
	 */
	public void setKeyStore(SecurityKey store)
	{
		keyStore = store;
	}

	/**
	 * Sets the decryption certificate for this object.
	 */
	public void setDecryptionCert(SecurityKey cert)
	{
		decryptionCert = cert;
	}

	/**
	 * Sets the signer certificate when in verify mode.
	 */
	public void setSignerCert(SecurityKey cert)
	{
		signerCert = cert;
		// verifier is non-null only while verifyStream runs. A certificate set during that window
		// reaches the running engine together with recipientCerts, with the signer placed last by
		// collectCertificates.
		if (verifier != null) // update a verification in progress
			verifier.setCertificates(collectCertificates());
	}

	/**
	 * Returns the signer cert from a verification operation.
	 */
	public SecurityKey getSignerCert()
	{
		return signerCert;
	}

	/**
	 * Returns the recipient certificates for this object.
	 */
	public Vector<SecurityKey> getRecipientCerts()
	{
		// Returns the live vector, so certificates the caller adds to it are seen by
		// collectCertificates in later verifications and decryptions.
		return recipientCerts;
	}

	/**
	 * Whether or not to encoded the headers of the input file.
	 */
	public void setEncodeHeaders(boolean value)
	{
		encodeHeaders = value;
	}

	/**
	 * Returns whether encoding of headers for this message will be done.
	 */
	public boolean isEncodeHeaders()
	{
		return encodeHeaders;
	}

	/**
	 * Sets whether to use the DigestInfo wrapper for signing.
	 */
	public void setWrapDigestInfo(boolean value)
	{
		wrapDigestInfo = value;
	}

	/**
	 * Returns whether to use the DigestInfo wrapper for signing.
	 */
	public boolean isWrapDigestInfo()
	{
		return wrapDigestInfo;
	}

	/**
	 * Sets the encryption algorithm for this message.
	 */
	public void setCipherAlgorithm(String enc)
	{
		// Uppercases and normalizes the name, derives keyLength from that name, then replaces the
		// name with its OID from OidMapper. For example, "aescbc256" becomes "AESCBC256", gives
		// keyLength 256, and is then mapped. A name not listed here gives keyLength 0.
		cipherAlgorithm = StringUtil.normalize(enc.toUpperCase());

		// Obtain the key length when we find the algorithm name;
		if (cipherAlgorithm.equals("RC2CBC40"))
			keyLength = 40;
		else if (cipherAlgorithm.equals("RC2CBC64"))
			keyLength = 64;
		else if (cipherAlgorithm.equals("RC2CBC128"))
			keyLength = 128;
		else if (cipherAlgorithm.equals("AESCBC128")
				|| cipherAlgorithm.equals("AESGCM")
				|| cipherAlgorithm.equals("AESGCM128"))
			keyLength = 128;
		else if (cipherAlgorithm.equals("AESCBC192")
				|| cipherAlgorithm.equals("AESGCM192"))
			keyLength = 192;
		else if (cipherAlgorithm.equals("AESCBC256")
				|| cipherAlgorithm.equals("AESGCM256"))
			keyLength = 256;
		else
			keyLength = 0;

		// The mapping has to come after the length lookup, because the lookup compares algorithm
		// names, not OIDs.
		cipherAlgorithm = OidMapper.toOid(cipherAlgorithm);

		// If the mapped value is one of these two OIDs and the name carried no length (keyLength
		// 0), keyLength defaults to 128. A name that already produced a length, such as RC2CBC40
		// with 40, keeps it.
		if ((cipherAlgorithm.equals("1.2.840.113549.3.2") || cipherAlgorithm
				.equals("2.16.840.1.101.3.4.1.2")) && keyLength == 0)
			keyLength = 128;
	}

	/**
	 * Gets the encryption algorithm specified for this message.
	 */
	public String getCipherAlgorithm()
	{
		return cipherAlgorithm;
	}

	/**
	 * Sets whether we should include the certificates in the signed message.
	 */
	public void setIncludeCertificates(boolean value)
	{
		includeCertificates = value;
	}

	/**
	 * Returns whether or not we will be including the certificates.
	 */
	public boolean isIncludeCertificates()
	{
		return includeCertificates;
	}

	/**
	 * Sets the content header for this message.
	 */
	public void setContentHeader(String value)
	{
		// In direct mode signStream, encryptStream and signEncryptStream call prepareHeaders,
		// which replaces this value; encryptToStream uses it exactly as set here.
		contentHeader = StringUtil.normalize(value);
	}

	/**
	 * Gets the content header from this message.
	 */
	public String getContentHeader()
	{
		return contentHeader;
	}

	/**
	 * Whether to include signing time as an additional attribute.
	 */
	public void setIncludeSigningTime(boolean value)
	{
		includeSigningTime = value;
	}

	/**
	 * Returns true if the signing time is included in this message.
	 */
	public boolean isIncludeSigningTime()
	{
		return includeSigningTime;
	}

	/**
	 * Whether to include headers in the output.
	 */
	public void setIncludeHeaders(boolean value)
	{
		includeHeaders = value;
	}

	/**
	 * Returns true if the headers are included in the output.
	 */
	public boolean isIncludeHeaders()
	{
		return includeHeaders;
	}

	/**
	 * Allows to overwrite the file specified in the output file option.
	 */
	public void setOverwriteOutput(boolean value)
	{
		// Checked only in openStreams, and only when output goes to outputFile with no
		// outputStream set. false combined with an existing file raises 10289 before any stream is
		// opened.
		overwriteOutput = value;
	}

	/**
	 * Gets the flag controlling whether it is okay to overwrite the
	 * output file.
	 */
	public boolean isOverwriteOutput()
	{
		return overwriteOutput;
	}

	/**
	 * Returns the input headers.
	 */
	public Vector<MimeHeader> getInputHeaders()
	{
		return inputHeaders;
	}

	/**
	 * Returns the input headers as text.
	 */
	public String getInputHeaderText()
	{
		// Uses formatHeaders, so a header with an empty name appears as an indented continuation
		// line. This is the text passed to the engines in decryptStream, verifyStream and
		// verifyDetachedMessage.
		return formatHeaders(inputHeaders);
	}

	/**
	 * Adds header text to the input headers.
	 */
	public void addInputHeader(String value)
	{
		// HeaderList.addHeaders parses the text into inputHeaders; readInputHeaders passes it the
		// whole header block it consumed from the input.
		HeaderList.addHeaders(inputHeaders, value);
	}

	/**
	 * Returns the output headers.
	 */
	public Vector<MimeHeader> getOutputHeaders()
	{
		return outputHeaders;
	}

	/**
	 * Formats the header list and returns a string.
	 */
	public String formatHeaders(Vector<MimeHeader> vct)
	{
		// Builds CRLF-ended lines from "Name:" followed by " value". For name To and value a, the
		// line is "To: a\r\n". A header with an empty name yields " a\r\n", keeping the leading
		// space, whereas formatHeadersSpaced yields "a\r\n".
		String str = "";

		for (int i = 0; i < vct.size(); i++)
		{
			if (vct.elementAt(i).getName().length() > 0)
				str += vct.elementAt(i).getName() + ":";
			str += " " + vct.elementAt(i).getValue() + "\r\n";
		}

		return str;
	}

	/**
	 * Adds header text to the output headers.
	 */
	public void addOutputHeader(String value)
	{
		HeaderList.addHeaders(outputHeaders, value);
	}

	/**
	 * Returns the output headers as text.
	 */
	public String getOutputHeaderText()
	{
		return formatHeaders(outputHeaders);
	}

	/**
	 * Returns true if the output message is signed.
	 */
	public boolean isSignedContentType()
	{
		// Case-insensitive substring search over the whole output header text, so a match inside
		// any header value counts. For example, "Content-Type: Application/PKCS7-Signature"
		// matches after lowercasing.
		String str = formatHeaders(outputHeaders).toLowerCase();

		if (str.indexOf("application/pkcs7-signature") != -1)
			return true;
		if (str.indexOf("application/x-pkcs7-signature") != -1)
			return true;
		if (str.indexOf("signed-data") != -1)
			return true;

		return false;
	}

	/**
	 * Returns true if the output message is enveloped.
	 */
	public boolean isEnvelopedContentType()
	{
		// Only the enveloped-data marker is tested here, unlike isInputMessageEncrypted, which
		// also accepts the pkcs7-mime types.
		String str = formatHeaders(outputHeaders).toLowerCase().
				toLowerCase();

		if (str.indexOf("enveloped-data") != -1)
			return true;

		return false;
	}

	/**
	 * Returns true if the input message is signed.
	 */
	public boolean isInputMessageSigned()
	{
		// Same three substring tests as isSignedContentType, applied to inputHeaders instead of
		// outputHeaders.
		String str = formatHeaders(inputHeaders).toLowerCase();

		if (str.indexOf("application/pkcs7-signature") != -1)
			return true;
		if (str.indexOf("application/x-pkcs7-signature") != -1)
			return true;
		if (str.indexOf("signed-data") != -1)
			return true;

		return false;
	}

	/**
	 * Returns true if the input message is encrypted.
	 */
	public boolean isInputMessageEncrypted()
	{
		// Any pkcs7-mime type counts. A header "application/pkcs7-mime; smime-type=signed-data"
		// therefore makes both this method and isInputMessageSigned return true.
		String str = formatHeaders(inputHeaders).toLowerCase();

		if (str.indexOf("application/pkcs7-mime") != -1)
			return true;
		if (str.indexOf("application/x-pkcs7-mime") != -1)
			return true;
		if (str.toLowerCase().indexOf("enveloped-data") != -1)
			return true;

		return false;
	}

	/**
	 * Returns the encryption certificates collection.
	 */
	public Vector<SecurityKey> getSigningCerts()
	{
		// Returns encryptionCerts itself, the same live list that addSigningCert appends to.
		return encryptionCerts;
	}

	/**
	 * Returns the certificates found while verifying.
	 */
	public Vector getVerifiedCerts()
	{
		return verifiedCerts;
	}

	/**
	 * Returns the digest algorithm used to sign this message.
	 */
	public String getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	/**
	 * Sets the digest algorithm for the signature.
	 */
	public void setDigestAlgorithm(String value)
	{
		// Uppercased, normalized and mapped through OidMapper, so getDigestAlgorithm returns the
		// mapped form. resetState sets SHA256 this way, and verifySignatureWithMode overwrites the
		// value with the digest it found.
		digestAlgorithm = OidMapper.toOid(StringUtil.normalize(value.toUpperCase()));
	}

	/**
	 * Returns the content found by the last verification, or null on failure.
	 */
	public byte[] getContent()
	{
		try
		{
			// contentBuffer is emptied at the start of each action and refilled only by
			// verifySignatureWithMode or processStream. Any exception during the conversion yields
			// null instead of propagating.
			return StringUtil.convert(contentBuffer, false);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Returns whether base64 encoding is applied to the output.
	 */
	public boolean isApplyBase64Encoding()
	{
		return applyBase64Encoding;
	}

	/**
	 * Whether the output of this message is to be encoded as base64.
	 * By default the value of this object is set to true.
	 * Setting in this value to false may result in the message
	 * being incorrect.
	 */
	public void setApplyBase64Encoding(boolean value)
	{
		// Unlike the ApplyB64Encoding parameter, this setter leaves skipBase64Encoding as it was.
		applyBase64Encoding = value;
	}

	/**
	 * Whether to allow or disable line breaking while processing messages in this object.
	 */
	public void setLineBreaking(boolean value)
	{
		// The flag is forwarded unchanged to setDontFoldHeaders on lineFormatter.
		lineFormatter.setDontFoldHeaders(value);
	}

	/**
	 * Formats the header list and returns a string with smime space formatting.
	 */
	public String formatHeadersSpaced(Vector<MimeHeader> vct)
	{
		// Used where SmimeEngine and ContentExtractor receive header text, and by prepareHeaders
		// to build contentHeader. It differs from formatHeaders only for headers with an empty
		// name, which get no leading space.
		String str = "";

		for (int i = 0; i < vct.size(); i++)
		{
			MimeHeader h = vct.elementAt(i);

			if (h.getName().length() > 0)
				str += h.getName() + ": ";

			str += h.getValue() + "\r\n";
		}

		return str;
	}

	/**
	 * Returns the headers for the generated output in a space formatted list.
	 */
	public String getFormattedOutputHeaders()
	{
		return formatHeadersSpaced(outputHeaders);
	}

	// Various parameters for OAEP and PSS.

	/**
	 * Whether the signature is computed with PSS.
	 */
	public boolean isUsePSS()
	{
		return usePSS;
	}

	/**
	 * Whether the signature is computed with PSS.
	 */
	public void setUsePSS(boolean value)
	{
		usePSS = value;
	}

	/**
	 * Whether encryption is computed with OAEP.
	 */
	public boolean isUseOAEP()
	{
		return useOAEP;
	}

	/**
	 * Whether to use RSAES with OAEP.
	 */
	public void setUseOAEP(boolean value)
	{
		useOAEP = value;
	}

	/**
	 * Sets RSA hash function to perform OAEP padding.
	 */
	public void setOaepRsaHashAlgorithm(String s)
	{
		// Stored as given, with no normalization or OID mapping; the default is sha256. The
		// builders receive it in signStream, signEncryptStream and encryptToStream.
		oaepRsaHashAlgorithm = s;
	}

	/**
	 * Gets RSA hash function to perform OAEP padding.
	 */
	public String getOaepRsaHashAlgorithm()
	{
		return oaepRsaHashAlgorithm;
	}

	/**
	 * Gets the hash algorithm used by mask generation function.
	 */
	public String getMgf1HashAlgorithm()
	{
		return mgf1HashAlgorithm;
	}

	/**
	 * Sets the hash algorithm used by mask generation function.
	 */
	public void setMgf1HashAlgorithm(String s)
	{
		mgf1HashAlgorithm = s;
	}

	/**
	 * Sets the additional data to be use in OAEP padding.
	 */
	public void setOaepParams(String s)
	{
		oaepParams = s;
	}

	/**
	 * Gets the additional data to be use in OAEP padding.
	 */
	public String getOaepParams()
	{
		return oaepParams;
	}

	/**
	 * Returns the stream helper instance.
	 */
	private StreamHelper getStreamHelper()
	{
		// Created on first use, so callers always get the same helper for the lifetime of this
		// object.
		if (streamHelper == null)
			streamHelper = new StreamHelper(this);
		return (StreamHelper) streamHelper;
	}

	/**
	 * Resets the content buffer.
	 */
	void resetContentBuffer()
	{
		// runAction calls this first, so content from an earlier action never reaches getContent
		// after a later one.
		contentBuffer = EMPTY_BYTES;
	}

	/**
	 * Reset of state of this object.
	 */
	public void resetState()
		throws AmqpException
	{
		// Restores only the action-related defaults. signingId, keyStore, decryptionCert,
		// recipientCerts, the OAEP and PSS flags, inputStream and outputStream keep their values.
		// Cipher and digest go through their setters, so keyLength and the OID forms are
		// recomputed.
		currentAction = 0;
		encryptionCerts.clear();
		setCipherAlgorithm("3DES");
		inputHeaders.clear();
		outputHeaders.clear();
		setDigestAlgorithm("SHA256");
		includeCertificates = true;
		encodeHeaders = true;
		contentHeader = "Content-Type: text/plain\r\n";
		inputFile = "";
		outputFile = "";
		inputData = EMPTY_BYTES;
		outputData = EMPTY_BYTES;
		setInitialized(true);
		closeInputAfter = false;
		closeOutputAfter = false;
		useRandomFilling = true;
		inputContentType = "";
		inputContentTransferEncoding = "";
		signerCert = null;
		overwriteOutput = true;
		includeHeaders = false;
	}

	/**
	 * Actual method to perform the various methods.
	 */
	void runAction(int action)
		throws AmqpException
	{
		// Clears contentBuffer and records the action number, which openStreams and closeStreams
		// test for 8. Action numbers: 0 or 1 reset, 2 signStream, 3 encryptStream, 4
		// signEncryptStream, 5 decryptStream, 6 verifyStream, 7 decryptEnvelopeStream, 8
		// extractPayload, 9 verifyDetachedMessage.
		this.resetContentBuffer();

		currentAction = action;
		// A reset needs no streams, so openStreams is skipped for 0 and 1.
		if (currentAction != 1
				&& currentAction != 0)
		{
			openStreams();
		}

		try
		{
			// An action number with no case here does no work but still goes through closeStreams.
			switch (currentAction)
			{
			case 8:
				extractPayload();
				break;

			case 9:
				verifyDetachedMessage();
				break;

			case 5:
				decryptStream();
				break;

			case 3:
				encryptStream();
				break;

			case 1:
			case 0:
				resetState();
				// Returns directly and skips closeStreams, since nothing was opened; resetState
				// itself sets currentAction back to 0.
				return;

			case 2:
				signStream();
				break;

			case 4:
				signEncryptStream();
				break;

			case 7:
				decryptEnvelopeStream();
				break;

			case 6:
				verifyStream();
				break;
			}
		}
		catch (AmqpException ex)
		{
			// On failure only the streams this object owns are closed, through the stream helper
			// in stream mode or the opened-here flags otherwise, and the original exception is
			// rethrown. Close errors are swallowed so they cannot replace it. Only AmqpException
			// is caught here.
			if (usesStreams())
			{
				getStreamHelper().close();
			}
			else
			{
				try
				{
					if (inputOpenedHere)
					{
						activeInput.close();
						activeInput = null;
					}
					if (outputOpenedHere)
					{
						activeOutput.close();
						activeOutput = null;
					}
				}
				catch (Exception ex2)
				{
				}
			}
			throw ex;
		}
		// On success closeStreams copies any in-memory output into outputData before closing, and
		// currentAction then returns to 0.
		closeStreams();
		currentAction = 0;
	}

	/**
	 * Extract the plain text from the selected MIME
	 * message, and return the results as a string.
	 */
	public void extractContent()
	{
		// Runs action 8. openStreams and closeStreams skip the stream helper for this action, and
		// closeStreams does not copy output into outputData.
		runAction(8);
	}

	/**
	 * Analyze the supplied MIME message as a MIME detached digital
	 * signature, and return analysis results in the appropriate
	 * output properties.
	 */
	public void verifyDetached()
	{
		runAction(9);
	}

	/**
	 * Extracts the payload.
	 */
	public void extractPayload()
	{
		// Hands the spaced input header text and activeInput to ContentExtractor. Its results are
		// not copied into this object's fields.
		ContentExtractor obj = new ContentExtractor(context);
		obj.setUseAlgorithmOids(useAlgorithmOids);
		obj.extract(formatHeadersSpaced(inputHeaders), activeInput);
	}

	/**
	 * Verifies the detached message.
	 */
	public void verifyDetachedMessage()
	{
		// The || short-circuits, so hasSmimeInput peeks at the input only when includeHeaders is
		// false. Either way readInputHeaders consumes the header block before the engine sees the
		// body.
		if (includeHeaders || hasSmimeInput())
			readInputHeaders();

		// The engine writes to activeOutput directly; its headers and signer certificate are not
		// copied back into this object.
		SmimeEngine obj = new SmimeEngine(context, options, activeOutput);
		obj.setVerify(true);
		obj.setDetached(true);

		obj.process(getInputHeaderText(), activeInput);
	}

	/**
	 * Encrypts the input stream.
	 */
	public void signStream()
		throws AmqpException
	{
		// In stream mode all the work, including header handling, goes to the helper's encrypt
		// method.
		if (usesStreams())
		{
			getStreamHelper().encrypt(activeInput, activeOutput, inputHeaders,
					outputHeaders);
			return;
		}

		// In direct mode prepareHeaders fixes contentHeader, then at least one non-empty
		// encryption certificate is required. The build flags are encrypted=true, detached=false
		// and signed=false. contentHeader is embedded only when includeInternalHeaders is on.
		prepareHeaders(2);
		checkEncryptionCerts();
		SmimeBuilder obj = new SmimeBuilder(options);
		obj.setCipherAlgorithm(cipherAlgorithm);
		obj.setRecipientCerts(encryptionCerts);
		obj.setUseOAEP(useOAEP);
		obj.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
		obj.setMgf1HashAlgorithm(getMgf1HashAlgorithm());
		obj.setOaepParams(getOaepParams());
		obj.setRecipientInfoType(recipientInfoType);
		InputStream ds = obj.build(activeInput, true, false, false,
				(includeInternalHeaders) ? contentHeader : "",
				applyBase64Encoding, 0);

		try
		{
			// With includeHeaders the produced headers are written to the output ahead of the
			// body, forming a complete MIME message. Otherwise they are kept in outputHeaders for
			// the caller.
			if (includeHeaders)
				activeOutput.write(StringUtil.getBytes(obj.getHeaders()));
			else
				addOutputHeader(obj.getHeaders());
			// Copies in 64 KiB chunks until read returns 0 or -1. An IOException from either
			// stream becomes code 10220.
			byte b[] = new byte[65536];
			int count = 0;
			while ((count = ds.read(b)) > 0)
				activeOutput.write(b, 0, count);
		}
		catch (IOException ex)
		{
			throw new AmqpException(10220,
					"Unable to encrypt stream ("
							+ AmqpException.formatDetailed(ex, true) + ").");
		}
	}

	/**
	 * Signs the input stream.
	 */
	public void encryptStream()
		throws AmqpException
	{
		// In stream mode all the work, including header handling, goes to the helper's sign
		// method.
		if (usesStreams())
		{
			getStreamHelper().sign(activeInput, activeOutput,
					inputHeaders, outputHeaders);
			return;
		}

		// prepareHeaders must run before the builder is configured, so that contentHeader and
		// headersEncoded describe this input. checkSigningId then throws 10222 unless signingId is
		// set and valid.
		prepareHeaders(3);

		checkSigningId();
		state = 0;
		SmimeBuilder obj = new SmimeBuilder(options);
		obj.setSkipBase64Encoding(skipBase64Encoding);
		obj.setSigningId(signingId);
		obj.setSignerInfoType(signerInfoType);
		obj.setKeyStore(keyStore);
		obj.setEncodeHeaders(encodeHeaders);
		obj.setGenerateTimestamp(generateTimestamp);
		obj.setDigestAlgorithm(digestAlgorithm);
		obj.setIncludeCertificates(includeCertificates);
		obj.setIncludeSigningTime(includeSigningTime);
		obj.setWrapDigestInfo(wrapDigestInfo);
		obj.setUsePSS(usePSS);
		obj.setHeadersEncoded(headersEncoded);
		obj.setSmimeCapabilities(smimeCapabilities);

		// The build flags are encrypted=false, detached=false and signed=true.
		InputStream ds = obj.build(activeInput, false, false, true,
				(includeInternalHeaders) ? contentHeader : "",
				applyBase64Encoding, 0);

		try
		{
			if (includeHeaders)
				activeOutput.write(StringUtil.getBytes(obj.getHeaders()));
			else
				addOutputHeader(obj.getHeaders());
			byte b[] = new byte[65536];
			int count = 0;
			while ((count = ds.read(b)) > 0)
				activeOutput.write(b, 0, count);
		}
		catch (IOException ex)
		{
			throw new AmqpException(10220,
					"Unable to encrypt stream ("
							+ AmqpException.formatDetailed(ex, true) + ").");
		}
	}

	/**
	 * Method to both Sign and Encrypt a message.
	 */
	public void signEncryptStream()
		throws AmqpException
	{
		if (usesStreams())
		{
			getStreamHelper().signAndEncrypt(activeInput, activeOutput,
					inputHeaders, outputHeaders);
			return;
		}

		// Only the encryption certificates are checked here; signingId goes to the builder without
		// checkSigningId.
		prepareHeaders(4);

		checkEncryptionCerts();
		state = 0;
		SmimeBuilder obj = new SmimeBuilder(options);
		obj.setSkipBase64Encoding(skipBase64Encoding);
		obj.setSigningId(signingId);
		obj.setKeyStore(keyStore);
		obj.setEncodeHeaders(encodeHeaders);
		obj.setCipherAlgorithm(cipherAlgorithm);
		obj.setGenerateTimestamp(generateTimestamp);
		obj.setDigestAlgorithm(digestAlgorithm);
		obj.setIncludeCertificates(includeCertificates);
		obj.setIncludeSigningTime(includeSigningTime);
		obj.setRecipientCerts(encryptionCerts);
		obj.setUseOAEP(useOAEP);
		obj.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
		obj.setMgf1HashAlgorithm(getMgf1HashAlgorithm());
		obj.setOaepParams(getOaepParams());
		obj.setWrapDigestInfo(wrapDigestInfo);
		obj.setUsePSS(usePSS);
		obj.setHeadersEncoded(headersEncoded);
		obj.setRecipientInfoType(recipientInfoType);
		obj.setSignerInfoType(signerInfoType);
		obj.setSmimeCapabilities(smimeCapabilities);

		// The build flags are encrypted=true, detached=false and signed=true. contentHeader is
		// passed whatever includeInternalHeaders holds.
		InputStream ds = obj.build(activeInput, true, false, true,
				contentHeader, applyBase64Encoding, 0);

		try
		{
			if (includeHeaders)
				activeOutput.write(StringUtil.getBytes(obj.getHeaders()));
			else
				addOutputHeader(obj.getHeaders());
			byte b[] = new byte[65536];
			int count = 0;
			while ((count = ds.read(b)) > 0)
				activeOutput.write(b, 0, count);
		}
		catch (IOException ex)
		{
			throw new AmqpException(10220,
					"Unable to encrypt stream ("
							+ AmqpException.formatDetailed(ex, true) + ").");
		}
	}

	/**
	 * Actual method to decrypt a message.
	 */
	public void decryptStream()
	{
		// The header block is read before the mode check, so the stream helper also gets
		// inputHeaders already filled and activeInput positioned at the body.
		if (includeHeaders || hasSmimeInput())
			readInputHeaders();

		if (usesStreams())
		{
			getStreamHelper().decrypt(activeInput, activeOutput, inputHeaders,
					outputHeaders);
			return;
		}

		// The engine decrypts into activeOutput using signingId, decryptionCert and the recipient
		// certificate settings. It receives the header text from getInputHeaderText.
		SmimeEngine obj = new SmimeEngine(context, options, activeOutput);
		obj.setUseRandomFilling(useRandomFilling);
		obj.setDecrypt(true);
		obj.setRequireOAEP(requireOAEP);
		obj.setRequirePSS(requirePSS);
		obj.setDigitalId(signingId);
		obj.setDecryptionCert(decryptionCert);
		obj.setRecipientCert(recipientCert);
		obj.setRecipientCertFile(recipientCertFile);
		obj.setProcessTransferEncoding(processTransferEncoding);
		obj.setParseInternalHeaders(parseInternalHeaders);
		obj.process(getInputHeaderText(), activeInput);
		// Output headers, cipher algorithm and padding scheme are recorded before the failure
		// check, so they are available even when 10192 is thrown. setCipherAlgorithm also
		// recomputes keyLength.
		addOutputHeader(obj.getHeaders());
		setCipherAlgorithm(obj.getCipherAlgorithm());
		encryptionPaddingScheme = obj.getPaddingScheme();
		if (obj.isDecryptionFailed())
			throw new AmqpException(10192,
					"Unable to decrypt message.");
	}

	/**
	 * Verification method for an actual signed stream.
	 */
	public void verifyStream()
	{
		// As in decryptStream, the header block is consumed before either mode runs.
		if (includeHeaders || hasSmimeInput())
			readInputHeaders();

		if (usesStreams())
		{
			getStreamHelper().verify(activeInput, activeOutput, inputHeaders,
					outputHeaders);
			return;
		}

		try
		{
			// Stored in the verifier field while it runs so that setSignerCert can update its
			// certificates; the finally block clears it on success and on failure.
			verifier = new SmimeEngine(context, options, activeOutput);
			verifier.setVerify(true);
			verifier.setRequireOAEP(requireOAEP);
			verifier.setRequirePSS(requirePSS);
			verifier.setCertificates(collectCertificates());
			verifier.setParseInternalHeaders(parseInternalHeaders);
			verifier.setVerifyCertChain(verifyCertChain);
			verifier.setNormalizeMic(normalizeMic);
			verifier.process(getInputHeaderText(), activeInput);
			addOutputHeader(verifier.getHeaders());
			// signerCert, verifiedCerts and smimeCapabilities are replaced with the engine's
			// results only after process returns normally.
			signerCert = verifier.getSignerCert();
			verifiedCerts = verifier.getVerifiedCerts();
			smimeCapabilities = verifier.getSmimeCapabilities();
		}
		catch (Exception ex)
		{
			// AmqpException code 10201 is kept. Every other code, and any other exception type,
			// becomes 10196. The result is a VerifyResultException that carries the original
			// exception.
			if (ex instanceof AmqpException)
			{
				int errorCode = ((AmqpException) ex).getCode();
				if (errorCode != 10201)
					errorCode = 10196;
				throw new VerifyResultException(ex, errorCode,
						"Unable to verify signature: " + AmqpException.format(ex));
			}
			else
			{
				throw new VerifyResultException(ex,
						10196, "Unable to verify signature: " + AmqpException.format(ex));
			}
		} finally
		{
			verifier = null;
		}
	}

	/**
	 * Verifies a signature blob against the given data.
	 */
	public void verifySignature(byte[] certsBlob, byte[] data)
	{
		// Always passes processTransferEncoding=false.
		verifySignatureWithMode(certsBlob, data, false);
	}

	/**
	 * Verifies a signature blob against the given data.
	 */
	public void verifySignatureWithMode(byte[] certsBlob, byte[] data, boolean processTransferEncoding)
	{
		try
		{
			// The verifier is offered recipientCerts plus signerCert. The fields below change only
			// after verify returns, so on failure they keep their previous values.
			DetachedVerifier verifier = new DetachedVerifier(context, null, collectCertificates(), "");
			verifier.setRequirePSS(requirePSS);
			verifier.setVerifyCertChain(verifyCertChain);

			// Call the actual verify method
			VerifyResult result = verifier.verify(certsBlob, data, processTransferEncoding);
			// Copied into a new Vector, so later changes to the verifier's list do not reach
			// verifiedCerts.
			verifiedCerts = new Vector<SecurityKey>(verifier.getVerifiedCerts());

			signerCert = result.signerCert;
			// Goes through the setter, so the stored digest is in the same mapped form as a value
			// set by the caller.
			setDigestAlgorithm(result.digestAlgorithm);
			contentBuffer = result.content;
			smimeCapabilities = result.smimeCapabilities;
			signatureScheme = result.signatureScheme;
		}
		catch (Exception ex)
		{
			if (ex instanceof AmqpException)
			{
				int errorCode = ((AmqpException) ex).getCode();
				if (errorCode != 10201)
					errorCode = 10196;
				throw new VerifyResultException(ex, errorCode,
						"Unable to verify signature: " + AmqpException.format(ex));
			}
			else
			{
				throw new VerifyResultException(ex,
						10196, "Unable to verify signature: " + AmqpException.format(ex));
			}
		}
	}

	/**
	 * Returns the thumbprints of the signer certificates, one per line.
	 */
	public String getCertificateList(byte[] data)
	{
		// The cast requires the parsed content to be signed data. For each signer the embedded
		// certificate is used, or else otherCertificate. A signer with neither is skipped, so
		// three signers with the middle one bare give "T1\r\nT3".
		ParserHolder parser = new ParserHolder();
		parser.parse(data);
		SignedDataHolder sx = (SignedDataHolder) parser.contentInfo.content;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sx.signerInfos.size(); i++)
		{
			SignerInfoHolder si = sx.signerInfos.get(i);
			SecurityKey sc = null;
			if (si.certificate != null)
			{
				sc = new SecurityKey(si.certificate.getEncoded());
			}
			else if (si.otherCertificate != null)
			{
				sc = new SecurityKey(si.otherCertificate.info.certificate.getEncoded());
			}

			if (sc != null)
			{
				if (sb.length() > 0)
					sb.append("\r\n");
				sb.append(sc.getThumbprint());
			}
		}
		return sb.toString();
	}

	/**
	 * Collect certificates vector.
	 */
	private Vector collectCertificates()
	{
		// Recipients come first and signerCert last. For example, two recipient certificates and a
		// signer give [r1, r2, signer]; with none set, the list is empty.
		Vector certs = new Vector();
		if ((recipientCerts != null) && (recipientCerts.size() > 0))
			certs.addAll(recipientCerts);
		if (signerCert != null)
			certs.add(signerCert);
		return certs;
	}

	/**
	 * Decrypts and verifies the envelope stream.
	 */
	public void decryptEnvelopeStream()
	{
		// As in decryptStream, the header block is consumed before either mode runs.
		if (includeHeaders || hasSmimeInput())
			readInputHeaders();

		if (usesStreams())
		{
			getStreamHelper().unwrap(activeInput, activeOutput,
					inputHeaders, outputHeaders);
			return;
		}

		// Unlike decryptStream, a valid signingId is required before the engine is built. The
		// header text comes from formatHeadersSpaced rather than getInputHeaderText.
		checkSigningId();
		SmimeEngine obj = new SmimeEngine(context, options, activeOutput);
		obj.setUseRandomFilling(useRandomFilling);
		obj.setDecrypt(true);
		obj.setVerify(true);
		obj.setProcessTransferEncoding(processTransferEncoding);
		obj.setRequireOAEP(requireOAEP);
		obj.setRequirePSS(requirePSS);
		obj.setDigitalId(signingId);
		obj.setRecipientCert(recipientCert);
		obj.setRecipientCertFile(recipientCertFile);
		obj.setCertificates(collectCertificates());
		obj.setVerifyCertChain(verifyCertChain);
		obj.process(formatHeadersSpaced(inputHeaders), activeInput);
		addOutputHeader(obj.getHeaders());
		signerCert = obj.getSignerCert();
		verifiedCerts = obj.getVerifiedCerts();
		if (obj.isDecryptionFailed())
			throw new AmqpException(10192,
					"Unable to decrypt message.");
	}

	/**
	 * Checks the first line within the first 8192 bytes of the input for an
	 * smime header. The bytes read are pushed back into the input.
	 */
	public boolean hasSmimeInput()
	{
		// Reuses activeInput if it is already a PushbackStream, for example after normalizeCrlf
		// wrapping or an earlier call, so repeated calls do not stack wrappers.
		try
		{
			PushbackStream pds = null;
			if (activeInput instanceof PushbackStream)
			{
				pds = (PushbackStream) activeInput;
			}
			else
			{
				pds = new PushbackStream(activeInput);
			}

			byte[] buffer = new byte[8192];
			// A single read may return fewer than 8192 bytes, and only what it returns is
			// examined. A first line longer than those bytes has no line break in them, so the
			// method returns false.
			int count = pds.read(buffer);
			boolean isSmime = false;

			if (count > 0)
			{
				ByteArrayBuilder bab = new ByteArrayBuilder(buffer, 0, count);
				int eolIndex = bab.indexOf(LINE_BREAK);
				if (eolIndex >= 0)
				{
					if (SmimeEngine.isSmimeHeader(bab.copyRange(0, eolIndex), true))
						isSmime = true;
				}
				// Push the data back into the input stream.
				pds.unread(bab.toByteArray());
			}
			// activeInput is replaced even when nothing was read, so later readers,
			// readInputHeaders first, see the pushed-back bytes before the rest of the input.
			activeInput = pds;
			return isSmime;
		} catch (IOException e)
		{
			throw new AmqpException(0, "Error reading data:"
					+ AmqpException.format(e));
		}
	}

	/**
	 * Reads the input headers up to and including the first blank line.
	 */
	public void readInputHeaders()
	{
		// Reads one byte at a time so that no body bytes are consumed past the blank line that
		// ends the headers.
		try
		{
			ByteArrayBuilder bas = new ByteArrayBuilder();
			int i = 0;
			// The loop stops after "\n\n" or "\n\r\n". Tracing "A: b\r\n\r\nX", it reads up to the
			// first '\n', gets '\r' and then '\n', and breaks, leaving "X" unread. After a '\n',
			// any other byte is kept and reading continues.
			while ((i = activeInput.read()) > -1)
			{
				bas.append((byte) i);
				if (i != '\n')
					continue;
				int next = activeInput.read();
				bas.append((byte) next);
				if (next == '\r')
				{
					int third = activeInput.read();
					bas.append((byte) third);
					if (third != '\n')
						continue;
				}
				else if (next != '\n')
				{
					continue;
				}
				break;
			}
			// Everything read, including the terminating blank line, goes to addInputHeader. If
			// the input ends before a blank line, all of it is treated as headers.
			addInputHeader(bas.toText());
		}
		catch (IOException e)
		{
			throw new AmqpException(0, "Error reading data:"
					+ AmqpException.format(e));
		}
	}

	/** Returns true if the component is configured to use streams. */
	private boolean usesStreams()
	{
		// Stream mode is the opposite of the base class's direct mode; each *Stream method
		// branches on it.
		return !isDirectMode();
	}

	/** Opens the input and output streams. */
	protected void openStreams()
	{
		// Action 8 never uses the helper, so it is not opened for that action.
		if (usesStreams() && currentAction != 8)
			getStreamHelper().open();

		// The overwrite check runs before any stream is opened, so a refusal leaves nothing to
		// close.
		if (outputStream == null && outputFile.length() > 0
				&& overwriteOutput == false && (new File(outputFile)).exists())
			throw new AmqpException(10289,
					"OutputFile already exists and Overwrite is False.");

		outputOpenedHere = inputOpenedHere = false;

		// Input precedence is inputStream, then inputFile, then inputData; inputOpenedHere is set
		// for the last two.
		activeInput = inputStream;
		if (activeInput == null)
		{
			if (!StringUtil.isEmpty(inputFile))
			{
				try
				{
					activeInput = new BufferedInputStream(new FileInputStream(
							inputFile));
				}
				catch (FileNotFoundException ex)
				{
					throw new AmqpException(ex);
				}
			}
			else
			{
				activeInput = new ByteArrayInputStream(inputData);
			}
			inputOpenedHere = true;
		}
		// Applies to whichever input was chosen, including one supplied by the caller.
		if (normalizeCrlf)
			activeInput = new PushbackStream(activeInput, true);
		activeOutput = outputStream;
		if (activeOutput == null)
		{
			if (!StringUtil.isEmpty(outputFile))
			{
				try
				{
					activeOutput = new BufferedOutputStream(
							new FileOutputStream(outputFile));
				}
				catch (FileNotFoundException ex)
				{
					throw new AmqpException(ex);
				}
			}
			else
			{
				// With neither outputStream nor outputFile set, output goes to memory and
				// closeStreams copies it into outputData.
				activeOutput = new ByteArrayOutputStream();
			}
			outputOpenedHere = true;
		}
	}

	/** Closes the input and output streams. */
	protected void closeStreams()
		throws AmqpException
	{
		if (usesStreams() && currentAction != 8)
			getStreamHelper().close();

		try
		{
			// A caller-supplied input stays open unless closeInputAfter is set.
			if (inputOpenedHere || closeInputAfter)
			{
				activeInput.close();
				activeInput = null;
			}
			// The bytes are captured before the stream is closed below, and only for in-memory
			// output outside action 8.
			if (outputOpenedHere && currentAction != 8
					&& activeOutput instanceof ByteArrayOutputStream)
			{
				outputData = ((ByteArrayOutputStream) activeOutput).toByteArray();
			}
			if (outputOpenedHere || closeOutputAfter)
			{
				activeOutput.close();
				activeOutput = null;
			}
		}
		catch (IOException ex)
		{
			throw new AmqpException(0,
					"Error writing data ("
							+ AmqpException.formatDetailed(ex, true) + ").");
		}
	}

	/**
	 * Checks to make sure a sign id is specified.
	 */
	protected void checkSigningId()
		throws AmqpException
	{
		// Shared by encryptStream and decryptEnvelopeStream; signingId must be set and report
		// isValid.
		if (signingId == null || !signingId.isValid())
		{
			throw new AmqpException(10222,
					"No digital id was specified.");
		}
	}

	/**
	 * Builds the smime output from the input and writes it to the output.
	 */
	public void encryptToStream(boolean detached, boolean signed,
			boolean encrypted, int mode)
	{
		// Opens and closes streams itself rather than going through runAction. currentAction keeps
		// its value, 0 after a completed action, and closeStreams uses it for the helper and
		// output-capture checks. The build arguments are in the order encrypted, detached, signed,
		// with mode passed through.
		openStreams();
		try
		{
			SmimeBuilder obj = new SmimeBuilder(options);
			obj.setSkipBase64Encoding(skipBase64Encoding);
			obj.setSigningId(signingId);
			obj.setKeyStore(keyStore);
			obj.setEncodeHeaders(encodeHeaders);
			obj.setCipherAlgorithm(cipherAlgorithm);
			obj.setDigestAlgorithm(digestAlgorithm);
			obj.setRecipientCerts(encryptionCerts);
			obj.setUseOAEP(useOAEP);
			obj.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
			obj.setMgf1HashAlgorithm(getMgf1HashAlgorithm());
			obj.setOaepParams(getOaepParams());
			obj.setWrapDigestInfo(wrapDigestInfo);
			obj.setUsePSS(usePSS);
			InputStream ds = obj.build(activeInput, encrypted, detached,
					signed, contentHeader, applyBase64Encoding, mode);

			try
			{
				byte b[] = new byte[65536];
				int count = 0;
				while ((count = ds.read(b)) > 0)
					activeOutput.write(b, 0, count);
				// Output headers are added only after the whole body has been copied and both
				// streams closed.
				ds.close();
				activeOutput.close();
				addOutputHeader(obj.getHeaders());
			}
			catch (IOException ex)
			{
				throw new AmqpException(10220,
						"Unable to encrypt stream(" + AmqpException.formatDetailed(ex, true) + ").");
			}
		} finally
		{
			closeStreams();
		}
	}

	/**
	 * Builds an smime message from the given bytes.
	 */
	public byte[] encryptBytes(byte data[])
	{
		// Works on bytes in memory without opening streams; unlike encryptToStream, no OAEP
		// settings are passed to the builder.
		SmimeBuilder obj = new SmimeBuilder(options);
		obj.setSkipBase64Encoding(skipBase64Encoding);
		obj.setSigningId(signingId);
		obj.setKeyStore(keyStore);
		obj.setEncodeHeaders(encodeHeaders);
		obj.setCipherAlgorithm(cipherAlgorithm);
		obj.setDigestAlgorithm(digestAlgorithm);
		obj.setRecipientCerts(encryptionCerts);
		obj.setWrapDigestInfo(wrapDigestInfo);
		obj.setUsePSS(usePSS);
		return obj.encode(data);
	}

	/**
	 * Process the stream data in the manner specified.
	 */
	public void processStream(boolean encrypted, boolean detached, boolean signed, boolean onlyVerify)
	{
		// Runs the engine on the spaced input header text, then copies its headers, signer,
		// verified certificates and content back into this object. The finally block always runs
		// closeStreams.
		openStreams();
		try
		{
			SmimeEngine obj = new SmimeEngine(context, options, activeOutput, false, signed, onlyVerify);
			obj.setDecrypt(encrypted);
			obj.setVerify(detached);
			obj.setRequireOAEP(requireOAEP);
			obj.setRequirePSS(requirePSS);
			obj.setDigitalId(signingId);
			obj.setCertificates(collectCertificates());
			obj.process(formatHeadersSpaced(inputHeaders), activeInput);
			addOutputHeader(obj.getHeaders());
			signerCert = obj.getSignerCert();
			verifiedCerts = obj.getVerifiedCerts();
			// This is the one path besides verifySignatureWithMode that fills contentBuffer for
			// getContent.
			contentBuffer = StringUtil.toBytes(obj.getContent());
		} finally
		{
			closeStreams();
		}
	}

	/**
	 * Checks to make sure an encryption certificate is specified.
	 */
	protected void checkEncryptionCerts()
		throws AmqpException
	{
		// Only certificates with a non-empty encoding count. For example, [key with empty
		// encoding, real certificate] gives n=1 and passes, while an empty vector throws 10199.
		int n = 0;
		for (int i = 0; i < encryptionCerts.size(); i++)
		{
			SecurityKey id = encryptionCerts.elementAt(i);
			if (id.getEncoded().length > 0)
				n++;
		}
		if (n == 0)
		{
			throw new AmqpException(10199,
					"An encryption certificate was not specified.");
		}
	}

	/**
	 * Forward any error message that we generate to the event manager.
	 */
	@Override
	public void logError(int errorCode, String errorMessage)
	{
		// Without an EventListener context, errors are dropped here.
		if (context != null)
			context.onError(errorCode, errorMessage);
	}

	/**
	 * Formats the given header with the name and value.
	 */
	public static String formatHeader(String name, String value, int width)
	{
		// Returns "" when either the name or the value is empty, so callers can concatenate
		// results without skipping blanks. Otherwise it folds "name: " plus the value at width and
		// ends the result with CRLF.
		if (value.equals("") || name.equals(""))
			return "";

		return PathUtil.fold(name + ": ", value, width, "") + "\r\n";
	}

	/**
	 * Formats the given header with the name and value.
	 */
	public static String formatHeader(String name, String value)
	{
		// Passes Integer.MAX_VALUE as the fold width.
		return formatHeader(name, value, Integer.MAX_VALUE);
	}

	/**
	 * Obtains the value of the header from the vector indicated.
	 */
	public static String getHeaderValue(Vector hdrVector, String hdrName)
	{
		// Finds the named header's value, unfolds its continuation lines, then decodes the result
		// with PathUtil.decode.
		return PathUtil.decode(HeaderList.unfold(HeaderList.findValue(hdrVector, hdrName)));
	}

	/**
	 * Sets the name of the input file.
	 */
	public void setInputFile(String value)
	{
		// Used only when no inputStream is set. For actions 3 and 4 prepareHeaders may also read
		// the file's headers from it.
		inputFile = value;
	}

	/**
	 * Returns the name of the input file.
	 */
	public String getInputFile()
	{
		return inputFile;
	}

	/**
	 * Sets the input bytes.
	 */
	public void setInputData(byte[] value)
	{
		inputData = value;
	}

	/**
	 * Returns the input bytes.
	 */
	public byte[] getInputData()
	{
		return inputData;
	}

	/**
	 * Sets the name of the file where the output is stored.
	 */
	public void setOutputFile(String value)
	{
		// Used only when no outputStream is set; openStreams checks overwriteOutput against an
		// existing file before opening it.
		outputFile = value;
	}

	/**
	 * Returns the name of the file where the output is stored.
	 */
	public String getOutputFile()
	{
		return outputFile;
	}

	/**
	 * Returns the output bytes when no output file or stream was given.
	 */
	public byte[] getOutputData()
	{
		// Filled only when the output went to the in-memory buffer. It otherwise keeps the bytes
		// from an earlier action until resetState empties it.
		return outputData;
	}

	/** Determines what the actual content header needs to be. */
	private void prepareHeaders(int action)
	{
		// If no header is specified it is assumed to be text so we add a few here.

		headersEncoded = false;
		// Vector.clone is shallow, so added headers stay out of inputHeaders, but setValue below
		// changes MimeHeader objects that both vectors share.
		Vector<MimeHeader> rawInputHeaders = (Vector<MimeHeader>) inputHeaders.clone();

		switch (action)
		{
		case 2:
			// For action 2, defaults are added only when no input headers exist at all; existing
			// headers are reformatted unchanged.
			if (rawInputHeaders.size() == 0)
			{
				rawInputHeaders.add(new MimeHeader("Content-Type",
						"text/plain; charset=\"iso-8859-1\""));
				rawInputHeaders.add(new MimeHeader(
						"Content-Transfer-Encoding",
						"8bit"));
			}
			break;

		case 3:
		case 4:
			String[] headerInfo = null;
			// File headers are read only when encodeHeaders is on, no caller stream is set and a
			// file name is given. headerInfo[0] supplies the content type and headerInfo[1] the
			// transfer encoding.
			if (encodeHeaders && inputStream == null && !StringUtil.isEmpty(inputFile))
			{
				// Get the file headers for the file.
				headerInfo = MimePart.getFileHeaders(inputFile);
			}

			// For example, encodeHeaders on with inputHeaders holding a Content-Transfer-Encoding
			// header gives headersEncoded=true; with encodeHeaders off it stays false whatever the
			// headers say.
			if (encodeHeaders
					&& (headerInfo != null || !StringUtil.isEmpty(inputContentTransferEncoding) || findHeaderIndex(
							rawInputHeaders, "Content-Transfer-Encoding") >= 0))
			{
				headersEncoded = true;
			}

			// With no headers and no file, the defaults are text/plain iso-8859-1 with 7bit. When
			// headers exist but lack a transfer encoding, 8bit is added instead.
			if (rawInputHeaders.size() == 0)
			{
				rawInputHeaders.add(new MimeHeader("Content-Type",
						(headerInfo == null) ? "text/plain; charset=\"iso-8859-1\""
								: headerInfo[0]));
				rawInputHeaders.add(new MimeHeader(
						"Content-Transfer-Encoding",
						(headerInfo == null) ? "7bit"
								: headerInfo[1]));
			}
			else
			{
				// Add the missing headers.
				if (findHeaderIndex(rawInputHeaders,
						"Content-Transfer-Encoding") < 0)
				{
					rawInputHeaders.add(new MimeHeader(
							"Content-Transfer-Encoding",
							(headerInfo == null) ? "8bit"
									: headerInfo[1]));
				}

				if (headerInfo != null
						&& findHeaderIndex(rawInputHeaders, "Content-Type") < 0)
				{
					rawInputHeaders.add(new MimeHeader("Content-Type",
							headerInfo[0]));
				}
			}

			// Explicit InputContentType and InputContentTransferEncoding settings are applied
			// last, so they override both file-derived values and caller headers.
			if (!StringUtil.isEmpty(inputContentType))
			{
				int nCon = findHeaderIndex(rawInputHeaders, "Content-Type");
				if (nCon < 0)
				{
					rawInputHeaders.add(new MimeHeader("Content-Type",
							inputContentType));
				}
				else
				{
					rawInputHeaders.get(nCon).setValue(inputContentType);
				}
			}

			if (!StringUtil.isEmpty(inputContentTransferEncoding))
			{
				int nCon = findHeaderIndex(rawInputHeaders, "Content-Transfer-Encoding");
				if (nCon < 0)
				{
					rawInputHeaders.add(new MimeHeader("Content-Transfer-Encoding",
							inputContentTransferEncoding));
				}
				else
				{
					rawInputHeaders.get(nCon).setValue(inputContentTransferEncoding);
				}
			}
			break;
		}

		// The cloned and completed list becomes contentHeader, which the builders embed in the
		// generated message.
		contentHeader = formatHeadersSpaced(rawInputHeaders);
	}

	/**
	 * Case-insensitive match on the header name that skips null entries and returns the first
	 * index found, or -1 when the name is absent.
	 */
	private int findHeaderIndex(Vector headersVector, String headerName)
	{
		for (int i = 0; i < headersVector.size(); i++)
		{
			MimeHeader hdr = (MimeHeader) headersVector.elementAt(i);
			if (hdr != null)
			{
				if (StringUtil.compare(hdr.getName().toLowerCase(), headerName.toLowerCase()) == 0)
				{
					return i;
				}
			}
		}

		return -1;
	}
}
