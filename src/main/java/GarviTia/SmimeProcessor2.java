/*
 * Wraps S/MIME and CMS processing behind a property-style object. Callers set inputs, certificates
 * and options through setters or handleParam, then call one operation method such as sign or
 * verify, and every such method ends up in process. process records the operation code and
 * openStreams picks the active input and output. Input comes from an explicit stream, then a file,
 * then a byte array, and output is resolved the same way. The matching *Stream method then
 * configures a SmimeBuilder, SmimeEngine or ContentExtractor, and output is written either through
 * writeOutput or by the engine itself. closeStreams then closes what this object opened and copies
 * byte-array output into outputData, while status, results and log lines go to the optional
 * ProcessListener and, when LogDirectory is set, to a per-run log file.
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
import java.util.Vector;

/**
 * The SmimeProcessor process entry. 
 *
 */
public class SmimeProcessor2 extends AmqpConstants implements EventListener, TraceLogger
{
   /**
    * Derived rather than set directly: updateFormat makes it true for SMIME and PEM and false for
    * DER before each build, and the builders receive it both as a build argument and, inverted,
    * through setDerEncoding.
    */
   private boolean pemOutput              = true;
   /**
    * Set by openStreams when it creates the input or output itself; closeStreams and the error
    * path in process close only streams this object owns, unless the
    * CloseInput/OutputStreamAfterProcess flags ask for more.
    */
   private boolean ownsInputStream        = false;
   private boolean ownsOutputStream       = false;
   /**
    * When true and presetData is non-empty, openStreams reads presetData instead of the configured
    * input and keeps that input aside as originalInputStream; it also lets buildContentHeaders
    * parse content headers from the input file.
    */
   private boolean detached               = false;
   private boolean generateSignatureTimestamp = true;
   private boolean validateChain          = false;
   private boolean inlineContent          = false;
   private boolean requireOaep            = false;
   private boolean requirePss             = false;
   private boolean encodeBase64           = false;
   private boolean compressBeforeSign     = false;
   private boolean wrapDigestInfo         = true;
   private boolean includeHeaders         = true;
   /**
    * When false, openStreams refuses to write over an existing OutputFile; reset sets it back to
    * true.
    */
   private boolean overwrite              = true;
   private boolean useRandomFilling       = true;
   /**
    * Recomputed by buildContentHeaders on every run and then handed to the builder, so
    * buildContentHeaders has to run before setContentEncoded is called.
    */
   private boolean contentEncoded         = false;
   private boolean includeInternalHeaders = true;
   private boolean useAlgorithmOids       = false;

   /**
    * Own keys: the signing keys for sign and sign-and-encrypt, and the decryption key, taken from
    * index 0, for decrypt; filled by addCertificate and cleared by reset.
    */
   private Vector certificates           = new Vector();
   /**
    * Recipient certificates for encryption, filled by addCertificateBytes; the same Vector
    * instance is handed to builders and to a running verifier.
    */
   private Vector certificateData        = new Vector();
   /**
    * Given to the engine as its starting certificate list, then replaced by the engine's own
    * result list after verify, decrypt-and-verify and decode-signature; reset does not clear it.
    */
   private Vector results                = new Vector();
   private SecurityKey signingCertificate = null;

   /**
    * Passed unchanged to the builder for encryption and sign-and-encrypt; sha256 is the only
    * non-empty default, so the MGF1 hash and params stay empty unless set.
    */
   private String oaepRsaHashAlgorithm = "sha256";  
   private String oaepMgf1HashAlgorithm = "";  
   private String oaepParams = "";  
   private String contentTypeOid = "1.2.840.113549.1.7.1";
   /**
    * Filled from the verifier after a successful verify; signing does not read it and only looks
    * at generateSignatureTimestamp.
    */
   private String signatureTimestamp = "";
   private String cipherAlgorithm        = "";
   private String digestAlgorithm        = "";
   private String pendingText            = "";
   private String recipientCert          = "";
   private String recipientCertFile      = "";
   /**
    * Caller-supplied headers of the input; decrypt and decode-signature fall back to them when the
    * stream itself does not start with S/MIME headers, and buildContentHeaders searches them for
    * existing Content-Type and Content-Transfer-Encoding.
    */
   private String inputMessageHeaders    = "";
   /**
    * Built by buildContentHeaders and embedded by the builders only when includeInternalHeaders is
    * true; cleared by reset.
    */
   private String contentHeaders         = "";
   /**
    * Set by writeOutput to the builder's headers and cleared again once they are written into
    * SMIME output, so a non-empty value means the caller still has to place them; verify
    * overwrites it with the verifier's output headers.
    */
   private String outputMessageHeaders   = "";
   private String inputContentType       = "";
   private String inputContentTransferEncoding = "";
   private String logFileName            = "";
   private String logDirectory           = "";
   /**
    * Directory plus base name without extension, chosen by prepareLogFile; writeLog adds the
    * extension, for example .log.
    */
   private String logFilePath            = "";

   // 0 = SMIME, 1 = PEM, 2 = DER
   private int format                  = 1;
   // 0 = no OAEP/PSS, 1 = OAEP only, 2 = OAEP and PSS
   private int paddingMode             = 1;
   // 0 none, 1 encrypt, 2 sign, 3 sign and encrypt, 4 decrypt, 5 verify,
   // 6 decrypt and verify, 7 extract content, 8 decode signature
   private int operation               = 0;
   /**
    * Passed through unchanged to the builders; here it is only stored and exposed through
    * handleParam.
    */
   private int signerInfoType          = 0;
   private int recipientInfoType       = 0;
   /**
    * A message is kept only when its level is at most this value: with 1, a level-2 message
    * reaches neither the listener nor the file.
    */
   private int logLevel                = 1;

   /**
    * Only read in detached mode, where it replaces the input that the engine consumes.
    */
   private byte[] presetData  = EMPTY_BYTES;
   private InputStream  inputStream     = null;
   private OutputStream  outputStream     = null;
   private ProcessListener listener     = null;

   private String inputFile;
   private byte[] inputData;
   private String outputFile;
   private byte[] outputData;
   /**
    * The stream actually read during a run; isSmimeData replaces it with a pushback wrapper, so
    * code must fetch the field again after that call instead of keeping an earlier reference.
    */
   private InputStream activeInputStream;
   private OutputStream activeOutputStream;
   /**
    * The configured input set aside in detached mode; it is handed to the verifier and closed by
    * closeStreams whether or not it is owned.
    */
   private InputStream originalInputStream = null;
   /**
    * When true, closeStreams also closes the matching caller-supplied stream.
    */
   private boolean closeInputAfterProcess;
   private boolean closeOutputAfterProcess;

   /**
    * Non-null only while verifyStream runs, so addCertificateBytes can push newly added
    * certificates into a verification in progress.
    */
   private SmimeEngine verifier = null;

   /**
    * Any listener that is not a ProcessListener is ignored, which leaves all callbacks silent.
    * reset runs last, so its defaults override the field initialisers: format starts at 0 (SMIME)
    * rather than 1, the cipher is 3DES, and the digest is SHA256 mapped to an OID.
    */
   public SmimeProcessor2(Object listener, Object internal)
   {
      super(internal);

      if (listener instanceof ProcessListener)
         this.listener = (ProcessListener)listener;
      reset();
   }

   /**
    * Each named property is read or written depending on request.isGet. A get returns the value as
    * text, with booleans and ints converted by string concatenation, while a set stores the parsed
    * value and falls through to return an empty string. Names not matched here go to the
    * superclass, so a new property needs its own branch before the final else.
    */
   @Override
   protected String handleParam(ParamRequest request)
      throws AmqpException
   {
      if (request.matches("GenerateSignatureTimestamp"))
      {
         if (request.isGet())
            return generateSignatureTimestamp + "";
         else
            generateSignatureTimestamp = request.readBoolean();
      }
      else if (request.matches("CloseInputStreamAfterProcess"))
      {
         if (request.isGet())
            return closeInputAfterProcess + "";
         else
            closeInputAfterProcess = request.readBoolean();
      }
      else if (request.matches("CloseOutputStreamAfterProcess"))
      {
         if (request.isGet())
            return closeOutputAfterProcess + "";
         else
            closeOutputAfterProcess = request.readBoolean();
      }
      else if (request.matches("CompressBeforeSign"))
      {
         if (request.isGet())
            return compressBeforeSign + "";
         else
            compressBeforeSign = request.readBoolean();
      }
      else if (request.matches("ContentTypeOID"))
      {
         if (request.isGet())
            return contentTypeOid;
         else
            contentTypeOid = request.readString();
      }
      else if (request.matches("IncludeHeaders"))
      {
         if (request.isGet())
            return includeHeaders + "";
         else
            includeHeaders = request.readBoolean();
      }
      else if (request.matches("IncludeInternalHeaders"))
      {
         if (request.isGet())
            return includeInternalHeaders + "";
         else
            includeInternalHeaders = request.readBoolean();
      }
      else if (request.matches("InputContentType"))
      {
         if (request.isGet())
            return inputContentType + "";
         else
            inputContentType = request.readString();
      }
      else if (request.matches("InputContentTransferEncoding"))
      {
         if (request.isGet())
            return inputContentTransferEncoding + "";
         else
            inputContentTransferEncoding = request.readString();
      }
      else if (request.matches("InputMessageHeaders"))
      {
         if (request.isGet())
            return inputMessageHeaders;
         else
            inputMessageHeaders = request.readString();
      }
      else if (request.matches("LogDirectory"))
      {
         if (request.isGet())
            return logDirectory;
         else
            logDirectory = request.readString();
      }
      else if (request.matches("LogFileName"))
      {
         if (request.isGet())
            return logFileName;
         else
            logFileName = request.readString();
      }
      else if (request.matches("LogLevel"))
      {
         if (request.isGet())
            return logLevel + "";
         else
            logLevel = request.readInt();
      }
      else if (request.matches("OutputMessageHeaders"))
      {
         if (request.isGet())
            return outputMessageHeaders;
         else
            outputMessageHeaders = request.readString();
      }
      else if (request.matches("OAEPRSAHashAlgorithm"))
      {
         // The OAEP properties go through the public getters and setters rather than the fields,
         // so both access paths behave the same.
         if (request.isGet())
            return getOaepRsaHashAlgorithm() + "";
         else
            setOaepRsaHashAlgorithm(request.readString());
      }
      else if (request.matches("OAEPMGF1HashAlgorithm"))
      {
         if (request.isGet())
            return getOaepMgf1HashAlgorithm() + "";
         else
            setOaepMgf1HashAlgorithm(request.readString());
      }
      else if (request.matches("OAEPParams"))
      {
         if (request.isGet())
            return getOaepParams() + "";
         else
            setOaepParams(request.readString());
      }
      else if (request.matches("RecipientCert"))
      {
         if (request.isGet())
            return recipientCert;
         else
            recipientCert = request.readString();
      }
      else if (request.matches("RecipientCertFile"))
      {
         if (request.isGet())
            return recipientCertFile;
         else
            recipientCertFile = request.readString();
      }
      else if (request.matches("RecipientInfoType"))
      {
         if (request.isGet())
            return recipientInfoType + "";
         else
            recipientInfoType = request.readInt();
      }
      else if (request.matches("RequireOAEP"))
      {
         if (request.isGet())
            return requireOaep + "";
         else
            requireOaep = request.readBoolean();
      }
      else if (request.matches("RequirePSS"))
      {
         if (request.isGet())
            return requirePss + "";
         else
            requirePss = request.readBoolean();
      }
      else if (request.matches("SignatureTimeStamp"))
      {
         if (request.isGet())
            return signatureTimestamp;
         else
            signatureTimestamp = request.readString();
      }
      else if (request.matches("SignerInfoType"))
      {
         if (request.isGet())
            return signerInfoType + "";
         else
            signerInfoType = request.readInt();
      }
      else if (request.matches("UseAlgorithmOIDs"))
      {
         if (request.isGet())
            return useAlgorithmOids + "";
         else
            useAlgorithmOids = request.readBoolean();
      }
      else if (request.matches("UseRandomFilling"))
      {
         if (request.isGet())
            return useRandomFilling + "";
         else
            useRandomFilling = request.readBoolean();
      }
      else if (request.matches("WrapDigestInfo"))
      {
         if (request.isGet())
            return wrapDigestInfo + "";
         else
            wrapDigestInfo = request.readBoolean();
      }
      else
      {
         return super.handleParam(request);
      }

      return "";
   }

   /**
    * Sets the input stream for processoring
    * @param is InputStream
    * @exception AmqpException
    */
   public void setInputStream(InputStream is) throws AmqpException
   {
      // A stream set here takes precedence over InputFile and InputData in openStreams and
      // disables the detached presetData swap. It is closed only when CloseInputStreamAfterProcess
      // is set.
      inputStream = is;
   }

   /**
    * Sets the output stream where message will be stored after process call
    * @param os OutputStream
    * @exception AmqpException
    */

   public void setOutputStream(OutputStream os) throws AmqpException
   {
      // Takes precedence over OutputFile and the byte-array sink, so getOutputData is not
      // refreshed while a stream is set; the stream is closed only when
      // CloseOutputStreamAfterProcess is true.
      outputStream = os;
   }

   /**
    * Adds a certificate file to certificate list.
    * @param type int
    * @param certFile String
    * @param certPassw String
    * @param certData String
    */
   public void addCertificate(int type, String certFile, String certPassw, String certData)
   {
      // Keys added here go into certificates, which sign and decrypt use; encryption does not
      // treat them as recipients.
      SecurityKey cert = new SecurityKey(type, certFile, certPassw, certData);
      certificates.add(cert);
   }

   /**
    *
    * @param certBytes byte[]
    * @exception AmqpException
    */
   public void addCertificateBytes(byte[] certBytes)
      throws AmqpException
   {
      // Certificates built from raw bytes go into certificateData, the recipient list for encrypt
      // and sign-and-encrypt.
      SecurityKey cert = new SecurityKey(certBytes);
      certificateData.add(cert);
      if (verifier != null)
         verifier.setCertificateList(certificateData);
   }

   /**
    *
    * @exception AmqpException
    */
   public void encrypt() throws AmqpException
   {
      process(1);
   }

   /**
    *
    * @exception AmqpException
    */
   public void sign() throws AmqpException
   {
      process(2);
   }

   /**
    *
    * @exception AmqpException
    */
   public void signAndEncrypt()  throws AmqpException
   {
      process(3);
   }

   /**
    *
    * @exception AmqpException
    */
   public void decrypt() throws AmqpException
   {
      process(4);
   }

   /**
    *
    * @exception AmqpException
    */

   public void decryptAndVerify() throws AmqpException
   {
      process(6);
   }

   /**
    *
    * @exception AmqpException
    */

   public void verify() throws AmqpException
   {
      process(5);
   }

   /**
    *
    * @exception AmqpException
    */

   public void reset2() throws AmqpException
   {
      // Code 0 makes process call reset without opening or closing any stream.
      process(0);
   }

   /**
    *
    * @exception AmqpException
    */

   public void extract()
   {
      process(7);
   }

   public void decodeSignature()
   {
      process(8);
   }

   public void setDetached(boolean value)
   {
      detached = value;
   }

   public boolean isDetached()
   {
      return detached;
   }

   /**
    * Takes effect only in detached mode and only when no explicit input stream is set; the array
    * is stored as given.
    */
   public void setPresetData(byte[] presetData)
   {
      this.presetData = presetData;
   }

   public byte[] getPresetData()
   {
      return presetData;
   }

   public void setCipherAlgorithm(String value)
   {
      cipherAlgorithm = value;
   }

   public String getCipherAlgorithm()
   {
      return cipherAlgorithm;
   }

   /**
    *
    * @return Vector
    */
   public Vector getCertificates()
   {
      // Returns the live Vector, so a caller can add or remove keys directly, and reset empties
      // what the caller holds.
      return certificates;
   }

   /**
    *
    * @return Vector
    */
   public Vector getCertificateData()
   {
      return certificateData;
   }

   /**
    *
    * @return Vector
    */
   public Vector getResults()
   {
      // After verify the field points to the engine's list, so a reference returned earlier may
      // not reflect later runs.
      return results;
   }

   /**
    * The name is upper-cased and normalised before OidMapper maps it, so sha256 and SHA256 store
    * the same value. getDigestAlgorithm returns that mapped form rather than the input. A null
    * value throws NullPointerException at toUpperCase.
    */
   public void setDigestAlgorithm(String value)
   {
      digestAlgorithm = OidMapper.toOid(StringUtil.normalize(value.toUpperCase()));
   }

   public String getDigestAlgorithm()
   {
      return digestAlgorithm;
   }

   /**
    * @return boolean
    */
   public boolean isInlineContent()
   {
      return inlineContent;
   }

   /**
    * @param inlineContent boolean
    */
   public void setInlineContent(boolean inlineContent)
   {
      this.inlineContent = inlineContent;
   }
   
   public boolean isValidateChain()
   {
      return validateChain;
   }

   public void setValidateChain(boolean validateChain)
   {
      this.validateChain = validateChain;
   }

   public void setOaepRsaHashAlgorithm(String value)
   {
      oaepRsaHashAlgorithm = value;
   }

   public String getOaepRsaHashAlgorithm()
   {
      return oaepRsaHashAlgorithm;
   }

   public void setOaepMgf1HashAlgorithm(String value)
   {
      oaepMgf1HashAlgorithm = value;
   }

   public String getOaepMgf1HashAlgorithm()
   {
      return oaepMgf1HashAlgorithm;
   }

   public void setOaepParams(String value)
   {
      oaepParams = value;
   }

   public String getOaepParams()
   {
      return oaepParams;
   }

   /**
    * @return boolean
    */
   public boolean isEncodeBase64()
   {
      return this.encodeBase64;
   }

   /**
    * @param encodeBase64 boolean
    */
   public void setEncodeBase64(boolean encodeBase64)
   {
      this.encodeBase64 = encodeBase64;
   }

   /**
    * @param paddingMode int
    */
   public void setPaddingMode(int paddingMode)
   {
      // Only 0, 1 and 2 change the builder's OAEP and PSS flags during signing; any other value is
      // stored but leaves the builder's own defaults in place.
      this.paddingMode = paddingMode;
   }

   /**
    * @return int
    */
   public int getPaddingMode()
   {
      return this.paddingMode;
   }

   /**
    * Matching ignores case and surrounding spaces, so " pem " selects 1. Any other text throws
    * AmqpException 10220 and leaves the format unchanged, and a null value fails at trim.
    */
   public void setFormat(String format)
   {
      format = format.trim();
      if (StringUtil.equalsIgnoreCase(format, "SMIME"))
         this.format = 0;
      else if (StringUtil.equalsIgnoreCase(format, "PEM"))
         this.format = 1;
      else if (StringUtil.equalsIgnoreCase(format, "DER"))
         this.format = 2;
      else
         throw new AmqpException(10220, "invalid format,  it should be in the format of 'SMIME', 'PEM' or 'DER' ");
   }

   /**
    * Values outside 0 to 2 give an empty string.
    */
   public String getFormat()
   {
      if (format == 0)
         return "SMIME";
      else if (format == 1)
          return "PEM";
      else if (format == 2)
          return "DER";
      else
          return "";
   }

   // listener callbacks
   @Override
   public void onStatus(int status, String text)
   {
      // Builders and engines receive this object as their listener, so their callbacks are
      // forwarded here and reach the caller only when a ProcessListener was supplied.
      if (listener != null) listener.onStatus(status, text);
   }

   @Override
   public void onResult(String index, String name, String value, String type)
   {
      if (listener != null) listener.onResult(index, name, value, type);
   }

   @Override
   public void onResultBytes(String index, String name, String value, byte[] data)
   {
      if (listener != null) listener.onResultBytes(index, name, value, data);
   }

   @Override
   public int getLogLevel()
   {
      return logLevel;
   }

   @Override
   public void log(int level, String msg, String context)
   {
      // The listener and the file use the same level test. A file line has the form [timestamp]
      // [level] [context] message ending in CRLF, and nothing is written to file while
      // LogDirectory is empty.
      if (logLevel >= level && listener != null)
         listener.log(level, msg, context);

      if (logLevel >= level && !StringUtil.isEmpty(logDirectory))
      {
         byte[] bytes = StringUtil.getBytes(FrameLogger.format("[%s] [%d] [%s] %s\r\n",
            TimeStamper.now(), Integer.valueOf(level), context, msg));
         writeLog(".log", bytes, 0, bytes.length);
      }
   }

   /**
    * appendLog
    *
    * @param suffix String
    * @param data byte[]
    * @param offset int
    * @param len int
    */
   @Override
   public void appendLog(String suffix, byte[] data, int offset, int len)
   {
      // Always appends and never truncates; storeLog also goes through here, so both add to the
      // same file.
      writeLog(suffix, data, offset, len);
   }

   @Override
   public void storeLog(String suffix, byte[] data, int offset, int len)
   {
      appendLog(suffix, data, offset, len);
   }

   @Override
   public boolean isLogging()
   {
      // Reports logging as active even with no listener or directory, because log and writeLog do
      // their own filtering.
      return true;
   }

   // logging methods

   private void writeLog(String extension, byte[] data, int offset, int len)
   {
      // Opens the file in append mode for each write and closes it at once, so entries accumulate
      // without a handle being held open. Write failures are reported through onStatus 304 and
      // never thrown.
      if (StringUtil.isEmpty(logDirectory))
         return;

      FileOutputStream fos = null;
      try
      {
         fos = new FileOutputStream(logFilePath + extension, true);
         fos.write(data, offset, len);
         fos.flush();
      }
      catch (Exception e)
      {
         onStatus(304, "Unable to write log file " + logFilePath + ": " +
            AmqpException.describe(e));
      }
      finally
      {
         if (fos != null)
         {
            try
            {
               fos.close();
            }
            catch (Exception ignore)
            {
            }
         }
      }
   }

   /**
    * Reserves a fresh log file for the run and stores its base path in logFilePath. It is called
    * at the end of openStreams, so every run gets a new file: with LogFileName run, the first run
    * uses run.log and the next run-2.log.
    */
   private void prepareLogFile()
   {
      if (StringUtil.isEmpty(logDirectory))
         return;

      String dirPath = "";
      try
      {
         // ensure we have a full path and that it ends with a path separator
         dirPath = new File(logDirectory).getCanonicalPath();
         if (!dirPath.endsWith("" + File.separatorChar))
            dirPath += File.separatorChar;

         // create the log dir if possible
         (new File(dirPath)).mkdirs();
      }
      catch (Exception e)
      {
         String msg = "Cannot create log directory \"" + dirPath + "\": " + AmqpException.describe(e);
         throw new AmqpException(306, msg);
      }

      // work out the base name of the file
      String fileName = logFileName;
      String timeFormat = "yyyy-MM-dd-HH-mm-ss-SSS";
      // Without LogFileName the name is the current time down to milliseconds, which makes clashes
      // between runs rare, and the loop below handles the rest.
      if (StringUtil.isEmpty(logFileName))
         fileName = TimeStamper.now(timeFormat);

      // prepend the path and check that the file does not exist
      String baseName = dirPath + fileName;
      // The existence check and creation run under the shared lock, so two processors in this JVM
      // cannot claim the same name; createNewFile is atomic on the file system, which also covers
      // other processes.
      synchronized (lock)
      {
         File dupCheck = new File(baseName + ".log");
         try
         {
            if (!dupCheck.exists() && dupCheck.createNewFile())
            {
               // All is well! No concurrent process clashes.
            }
            else
            {
               // Suffixes run from 2 to 2000: if run.log and run-2.log exist, run-3.log is created
               // and logFilePath becomes the directory plus run-3.
               int counter = 2;
               boolean created = false;
               while (counter <= 2000)
               {
                  dupCheck = new File(baseName + "-" + counter + ".log");
                  if (dupCheck.exists() || !dupCheck.createNewFile())
                  {
                     ++counter;
                     continue;
                  }
                  else
                  {
                     baseName += "-" + counter;
                     created = true;
                     break;
                  }
               }

               // if we failed, something went wrong - like a concurrency of at least 2000 or
               // permissions again
               if (!created)
               {
                  // Reached only when all 1999 numbered names were taken or could not be created.
                  String msg = "Cannot create log file in directory \"" + dirPath +
                     "\": access denied or too many duplicate logs detected.";
                  throw new AmqpException(306, msg);
               }
            }
         }
         catch (IOException ioe)
         {
            // access denied or we cannot create a mutex on the file system
            String msg = "Cannot create log file in directory \"" + dirPath + "\": " + AmqpException.describe(ioe);
            throw new AmqpException(306, msg);
         }
      }
      // Assigned only after a file was reserved, so a failure above leaves logFilePath at its
      // previous value.
      logFilePath = baseName;
   }

   // properties

   /**
    * @param inputFile String
    */
   public void setInputFile(String inputFile)
   {
      // Used only when no input stream is set; an empty string makes openStreams fall back to
      // InputData.
      this.inputFile = inputFile;
   }

   /**
    * @return String
    */
   public String getInputFile()
   {
      return this.inputFile;
   }

   /**
    * @param inputData byte[]
    */
   public void setInputData(byte[] inputData)
   {
      this.inputData = inputData;
   }

   /**
    * @return byte[]
    */
   public byte[] getInputData()
   {
      return this.inputData;
   }

   /**
    * @param outputFile String
    */
   public void setOutputFile(String outputFile)
   {
      this.outputFile = outputFile;
   }

   /**
    * @return String
    */
   public String getOutputFile()
   {
      return this.outputFile;
   }

   /**
    * @return byte[]
    */
   public byte[] getOutputData()
   {
      return this.outputData;
   }

   /**
    * resets the control state to defaults;
    *
    * @exception AmqpException
    */
   public void reset() throws AmqpException
   {
      // Clears per-message state and both certificate lists. The listener, logLevel, paddingMode,
      // the OAEP options, results and most boolean options are not touched, so they carry over
      // across reset.
      operation   = 0;
      detached    = false;
      presetData  = EMPTY_BYTES;
      inputData   = EMPTY_BYTES;
      outputData  = EMPTY_BYTES;
      certificateData.clear();
      certificates.clear();

      initState(true);
      setCipherAlgorithm("3DES");
      setDigestAlgorithm("SHA256");

      inputFile   = "";
      outputFile  = "";
      contentHeaders = "";
      closeOutputAfterProcess = closeInputAfterProcess = false;
      useRandomFilling = true;
      overwrite = true;

      format = 0;
      originalInputStream = null;
   }

   /**
    *
    * @param cryptoOperation int
    * @exception AmqpException
    */

   private void process(int cryptoOperation)
          throws AmqpException
   {
      // operation is recorded first because buildContentHeaders reads it during the run to pick
      // its header rules.
      operation = cryptoOperation;

      // Code 0 skips opening streams because it only resets.
      if (cryptoOperation != 0)
         openStreams();

      try
      {
         switch (cryptoOperation)
         {
            case 0:
               reset();
               return;
            case 1:
               encryptStream();
               break;
            case 2:
               signStream();
               break;
            case 3:
               signAndEncryptStream();
               break;
            case 4:
               decryptStream();
               break;
            case 5:
               verifyStream();
               break;
            case 6:
               decryptAndVerifyStream();
               break;
            case 7:
               extractStream();
               break;
            case 8:
               decodeSignatureStream();
               break;
         }
      }
      catch (AmqpException ex)
      {
         // When checkState still passes, the streams this object opened are closed and the
         // exception is rethrown; closeStreams is skipped, so outputData is not updated on
         // failure.
         if (!shouldAbort())
         {
            try
            {
               if (ownsInputStream)
               {
                  activeInputStream.close();
                  activeInputStream = null;
               }
               if (ownsOutputStream)
               {
                  activeOutputStream.close();
                  activeOutputStream = null;
               }
            }
            catch (Exception e)
            {}
            throw ex;
         }
      }

      // closeStreams runs only after the operation returned normally, and operation then goes back
      // to 0.
      closeStreams();
      operation = 0;
   }

   /**
    * Called at the start of each build-based operation, so a setFormat change takes effect on the
    * next encrypt or sign.
    */
   private void updateFormat()
   {
      if (format == 0 || format == 1)
         pemOutput = true;
      else if (format == 2)
         pemOutput = false;
   }

   /**
    * Records the builder headers in outputMessageHeaders, writes a preamble chosen by the format,
    * copies the built stream in 64 KiB chunks and ends PEM output with its closing line.
    */
   private void writeOutput(InputStream inputStream, OutputStream outputStream,
         int fmt, String outputHeaders)
      throws IOException
   {
      outputMessageHeaders = outputHeaders;

      log(1, "Using format: " + getFormat(), "INFO");

      // In SMIME format with includeHeaders, the headers go in front of the body and
      // outputMessageHeaders is cleared; without includeHeaders they stay available through the
      // OutputMessageHeaders property.
      if (includeHeaders && fmt == 0)
      {
         outputStream.write(StringUtil.toBytes(outputHeaders));
         outputMessageHeaders = "";
      }
      else if (fmt == 1)
      {
         outputStream.write(StringUtil.toBytes("-----BEGIN CMS-----\r\n"));
      }

      int bytesRead  = 0;
      byte[] buffer = new byte[65536];
      // Copying stops at the first read that returns 0 or -1.
      while ((bytesRead = inputStream.read(buffer)) > 0)
         outputStream.write(buffer, 0, bytesRead);

      if (fmt == 1)
         outputStream.write(StringUtil.toBytes("\r\n-----END CMS-----\r\n"));
   }


   private void encryptStream() throws AmqpException
   {
      updateFormat();

      if (shouldAbort())
         return;

      InputStream result;
      // Recipients come from certificateData; checkRecipients throws 10199 before any builder work
      // when none of them carries data.
      checkRecipients(certificateData);
      buildContentHeaders();

      SmimeBuilder encryptor = new SmimeBuilder(lock);
      encryptor.setCipherAlgorithm(cipherAlgorithm);
      encryptor.setCertificateData(certificateData);
      encryptor.setValidateChain(validateChain);
      encryptor.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
      encryptor.setOaepMgf1HashAlgorithm(getOaepMgf1HashAlgorithm());
      encryptor.setOaepParams(getOaepParams());
      encryptor.setListener(this);
      encryptor.setRecipientInfoType(recipientInfoType);
      // Encryption passes true as the second build argument and false as the fourth, sign passes
      // false and true, and sign-and-encrypt passes true and true. The content headers go in only
      // when includeInternalHeaders is set.
      result = encryptor.build(activeInputStream, true, encodeBase64, false,
         (includeInternalHeaders ? contentHeaders : ""),
         pemOutput, 0);

      try
      {
         // The format field, not pemOutput, decides the wrapping in writeOutput, so DER output is
         // written raw and SMIME output may carry the builder headers in front.
         writeOutput(result, activeOutputStream, format, encryptor.getHeaders());
      }
      catch (IOException e)
      {
         throw new AmqpException(10220, "Unable to encrypt stream(" +
                                 AmqpException.describe(e, true) + ").");
      }
   }

   private void signStream()
      throws AmqpException
   {
      updateFormat();

      if (shouldAbort())
         return;

      InputStream result;
      // Signing keys are taken from certificates, so at least one of them must carry data.
      checkRecipients(certificates);
      // Must come before setContentEncoded below, because buildContentHeaders recomputes
      // contentEncoded.
      buildContentHeaders();

      SmimeBuilder signer = new SmimeBuilder(lock);
      signer.setDerEncoding(!pemOutput);
      signer.setSignerInfoType(signerInfoType);
      signer.setCertificates(certificates);
      signer.setSigningCertificate(signingCertificate);
      signer.setDetached(detached);
      signer.setGenerateTimestamp(generateSignatureTimestamp);
      signer.setDigestAlgorithm(digestAlgorithm);
      signer.setContentTypeOid(contentTypeOid);
      signer.setFormat(format);
      if (paddingMode == 0)
      {
         signer.setOaep(false);
         signer.setPss(false);
      }
      else if (paddingMode == 1)
      {
         signer.setOaep(true);
         signer.setPss(false);
      }
      else if (paddingMode == 2)
      {
         signer.setOaep(true);
         signer.setPss(true);
      }
      signer.setWrapDigestInfo(wrapDigestInfo);
      signer.setInlineContent(this.inlineContent);
      signer.setValidateChain(this.validateChain);
      signer.setContentEncoded(contentEncoded);
      signer.setCompress(compressBeforeSign);
      signer.setListener(this);
      result = signer.build(activeInputStream, false, encodeBase64, true,
         (includeInternalHeaders ? contentHeaders : ""),
         pemOutput, 0);

      try
      {
         writeOutput(result, activeOutputStream, format, signer.getHeaders());
      }
      catch (IOException e)
      {
         throw new AmqpException(10220, "Unable to sign stream(" +
                                 AmqpException.describe(e, true) + ").");
      }
   }

   /**
    * Sets up signing and encryption on one builder, with signing keys from certificates and
    * recipients from certificateData; only certificateData is checked for data before building.
    */
   private void signAndEncryptStream()
   {
      updateFormat();

      if (shouldAbort())
         return;

      InputStream result;
      checkRecipients(certificateData);
      buildContentHeaders();

      SmimeBuilder signer = new SmimeBuilder(lock);
      signer.setDerEncoding(!pemOutput);
      signer.setCertificates(certificates);
      signer.setSigningCertificate(signingCertificate);
      signer.setDetached(detached);
      signer.setCipherAlgorithm(cipherAlgorithm);
      signer.setGenerateTimestamp(generateSignatureTimestamp);
      signer.setDigestAlgorithm(digestAlgorithm);
      signer.setContentTypeOid(contentTypeOid);
      signer.setFormat(format);
      if (paddingMode == 0)
      {
         signer.setOaep(false);
         signer.setPss(false);
      }
      else if (paddingMode == 1)
      {
         signer.setOaep(true);
         signer.setPss(false);
      }
      else if (paddingMode == 2)
      {
         signer.setOaep(true);
         signer.setPss(true);
      }
      signer.setCertificateData(certificateData);
      signer.setValidateChain(this.validateChain);
      signer.setOaepRsaHashAlgorithm(getOaepRsaHashAlgorithm());
      signer.setOaepMgf1HashAlgorithm(getOaepMgf1HashAlgorithm());
      signer.setOaepParams(getOaepParams());
      signer.setWrapDigestInfo(wrapDigestInfo);
      signer.setInlineContent(this.inlineContent);
      signer.setContentEncoded(contentEncoded);
      signer.setCompress(this.compressBeforeSign);
      signer.setListener(this);
      signer.setRecipientInfoType(recipientInfoType);
      result = signer.build(activeInputStream, true, encodeBase64, true,
         (includeInternalHeaders ? contentHeaders : ""),
         pemOutput, 0);

      try
      {
         writeOutput(result, activeOutputStream, format, signer.getHeaders());
      }
      catch (IOException e)
      {
         throw new AmqpException(10220, "Unable to encrypt stream (" +
                                 AmqpException.describe(e, true) + ").");
      }
   }

   private void decryptStream() throws AmqpException
   {
      // Headers default to the caller's InputMessageHeaders and are replaced by the stream's own
      // when the stream begins with an S/MIME header block. isSmimeData must run first because it
      // swaps activeInputStream for a pushback stream that still holds the peeked bytes.
      String headers         = inputMessageHeaders;
      if (isSmimeData())
         headers = readHeaders(activeInputStream);

      // Guarantees at least one own key with data; the engine is then given the key at index 0.
      checkRecipients(certificates);

      if (shouldAbort())
         return;

      SmimeEngine engine = new SmimeEngine(this, lock, activeOutputStream);
      engine.setRandomFilling(useRandomFilling);
      engine.setStrict(true);
      engine.setRequireOaep(requireOaep);
      engine.setRequirePss(requirePss);
      engine.setCertificate((SecurityKey)certificates.get(0));
      engine.setRecipientCert(recipientCert);
      engine.setRecipientCertFile(this.recipientCertFile);
      engine.setListener(this);
      // The engine writes the decrypted content straight to activeOutputStream, which it received
      // in its constructor, so no writeOutput step follows.
      engine.process(headers, activeInputStream);
      // The engine's certificate list is checked after processing, so a run that leaves it without
      // key data fails with 10199 before the failure flag is examined.
      checkRecipients(engine.getCertificates());

      if (engine.isFailed())
         throw new AmqpException(10192, "Unable to decrypt message.");
   }

   /**
    * Unlike decrypt, the header default here is empty, so InputMessageHeaders is not used for
    * verification.
    */
   private void verifyStream() throws AmqpException
   {
      String headers = "";
      if (isSmimeData())
         headers = readHeaders(activeInputStream);

      if (shouldAbort())
         return;

      try
      {
         // Stored in the field rather than a local so addCertificateBytes can update it while the
         // engine runs; the finally block clears it even on failure.
         verifier = new SmimeEngine(this, lock, activeOutputStream);
         verifier.setVerifying(true);
         verifier.setRequireOaep(requireOaep);
         verifier.setRequirePss(requirePss);
         verifier.setCertificateList(results);
         verifier.setOriginalStream(originalInputStream);
         verifier.setListener(this);
         verifier.setEncodeBase64(encodeBase64);
         verifier.process(headers, activeInputStream);
         // Output headers, signature timestamp and results are copied out only when process
         // returns normally.
         outputMessageHeaders = verifier.getOutputHeaders();
         signatureTimestamp = verifier.getSignatureTimestamp();
         results = verifier.getResults();
      }
      catch (Exception e)
      {
         // Code 10201 is kept, and every other failure, including exceptions that are not
         // AmqpException, becomes 10196 with the original description appended.
         if (e instanceof AmqpException)
         {
            int err = ((AmqpException)e).getCode();
            if (err != 10201)
               err = 10196;
            throw new AmqpException(err, "Unable to verify signature: " + AmqpException.describe(e));
         }
         else
            throw new AmqpException(10196, "Unable to verify signature: " + AmqpException.describe(e));
      }
      finally
      {
         verifier = null;
      }
   }

   /**
    * Decrypts and verifies on one engine. Here the state check comes before checkRecipients, and
    * results are taken from the engine before the failure check, so they are updated even when
    * 10192 is thrown.
    */
   private void decryptAndVerifyStream()
   {
      String headers = "";
      if (isSmimeData())
         headers = readHeaders(activeInputStream);

      if (shouldAbort())
         return;

      checkRecipients(certificates);
      SmimeEngine engine = new SmimeEngine(this, lock, activeOutputStream);
      engine.setRandomFilling(useRandomFilling);
      engine.setStrict(true);
      engine.setVerifying(true);
      engine.setRequireOaep(requireOaep);
      engine.setRequirePss(requirePss);
      engine.setCertificate((SecurityKey)certificates.get(0));
      engine.setRecipientCert(recipientCert);
      engine.setRecipientCertFile(this.recipientCertFile);
      engine.setCertificateList(results);
      engine.setListener(this);
      engine.setEncodeBase64(encodeBase64);
      engine.process(headers, activeInputStream);
      checkRecipients(engine.getCertificates());
      results = engine.getResults();

      if (engine.isFailed())
         throw new AmqpException(10192, "Unable to decrypt message.");
   }

   /**
    * Needs no certificates and has no state check; the extractor receives this object and the
    * possibly rewrapped activeInputStream.
    */
   private void extractStream() throws AmqpException
   {
      String headers = "";
      if (isSmimeData())
         headers = readHeaders(activeInputStream);
      ContentExtractor extractor = new ContentExtractor(this);
      extractor.setUseAlgorithmOids(this.useAlgorithmOids);
      extractor.process(headers, activeInputStream);
   }

   /**
    * Decode-only mode needs no keys, so checkRecipients is not called; afterwards results hold
    * what the engine decoded.
    */
   private void decodeSignatureStream() throws AmqpException
   {
      String headers = inputMessageHeaders;
      if (isSmimeData())
         headers = readHeaders(activeInputStream);

      SmimeEngine engine = new SmimeEngine(this, lock, activeOutputStream);
      engine.setVerifying(true);
      engine.setListener(this);
      engine.setEncodeBase64(encodeBase64);
      engine.setDecodeOnly(true);
      engine.process(headers, activeInputStream);
      results = engine.getResults();
   }

   /**
    * True exactly when the inherited checkState reports false.
    */
   private boolean shouldAbort()
   {
      if (!checkState())
         return true;
      return false;
   }

   protected void openStreams()
   {
      if (shouldAbort() && operation != 7)
      {
      }

      // Applies only when output will go to OutputFile and overwrite is false, and it runs before
      // any stream is opened, so nothing needs closing on this error.
      if (this.outputStream == null && this.outputFile.length() > 0 && !overwrite &&
         (new File(this.outputFile)).exists())
      {
         throw new AmqpException(10289, "OutputFile already exists and Overwrite is False.");
      }

      // open the streams
      ownsOutputStream = ownsInputStream = false;
      // Both ownership flags are reset first, so a caller-supplied stream is never treated as
      // owned because of an earlier run.
      activeInputStream = this.inputStream;
      if (activeInputStream == null)
      {
         if (inputFile.length() > 0)
         {
            try
            {
               activeInputStream =
                  new BufferedInputStream(new FileInputStream(this.inputFile));
            }
            catch (FileNotFoundException e)
            {
               // A missing or unreadable input file surfaces as an AmqpException built from the
               // FileNotFoundException.
               throw new AmqpException(e);
            }
         }
         else
         {
            // byte source
            activeInputStream =
               new ByteArrayInputStream(inputData);
         }

         // when detached, the preset data becomes the input and the original stream is kept aside
         if (detached && presetData.length > 0)
         {
            // The swap only happens for inputs opened here, because this block is skipped when an
            // explicit input stream was set.
            originalInputStream = activeInputStream;
            activeInputStream = new ByteArrayInputStream(presetData);
         }
         ownsInputStream = true;
      }


      activeOutputStream = this.outputStream;
      if (activeOutputStream == null)
      {
         if (outputFile.length() > 0)
         {
            try
            {
               // FileOutputStream truncates an existing file, which is why the overwrite check
               // above runs before this point.
               activeOutputStream =
                  new BufferedOutputStream(new FileOutputStream(this.outputFile));
            }
            catch (FileNotFoundException e)
            {
               throw new AmqpException(e);
            }
         }
         else
         {
            // byte sink
            activeOutputStream = new ByteArrayOutputStream();
         }
         ownsOutputStream = true;
      }

      // prepare a log file if required
      prepareLogFile();
   }

   /**
    * closeStreams
    *
    * @exception AmqpException
    */
   protected void closeStreams()
         throws AmqpException
   {
      if (shouldAbort() && operation != 7)
      {
      }

      // Input is closed first, then byte-array output is copied into outputData, then the
      // set-aside detached input is closed, then the output. outputData changes only when this
      // object created the byte sink, and with a file or caller stream it keeps its earlier value.
      try
      {
         //close the streams if required
         if (ownsInputStream || closeInputAfterProcess)
         {
            activeInputStream.close();
            activeInputStream = null;
         }

         // get the data back
         if (ownsOutputStream && activeOutputStream instanceof ByteArrayOutputStream)
            outputData = ((ByteArrayOutputStream)activeOutputStream).toByteArray();

         if (originalInputStream != null)
         {
            originalInputStream.close();
            originalInputStream = null;
         }

         if (ownsOutputStream || closeOutputAfterProcess)
         {
            activeOutputStream.close();
            activeOutputStream = null;
         }
      }
      catch (IOException e)
      {
         // Close failures become AmqpException with code 0.
         throw new AmqpException(0, "Error writing data (" +
                                 AmqpException.describe(e, true) + ").");
      }
   }

   /**
    * Counts keys whose data is non-empty. Two keys with one empty still pass with a count of 1,
    * while an empty Vector, or one holding only empty keys, throws 10199.
    */
   protected void checkRecipients(Vector keys)
         throws AmqpException
   {
      // make sure that we have a key for at least one recipient
      int count = 0;
      for (int n=0; n < keys.size(); n++)
         if (((SecurityKey)keys.elementAt(n)).getData().length > 0)
            ++count;
      if (count == 0)
      {
         throw new AmqpException(10199, "An encryption certificate was not specified.");
      }
   }

   /**
    * Peeks at the start of activeInputStream without consuming it. A single read of up to 4096
    * bytes is searched for HEADER_END, and the part before it is tested with
    * SmimeEngine.matchesHeader. The bytes are then pushed back and activeInputStream is replaced
    * by the wrapper, so the next reader sees the stream from its first byte.
    */
   private boolean isSmimeData()
   {
      try
      {
         boolean isSmime = false;
         PushbackStream stream2 = new PushbackStream(activeInputStream);
         byte[] temp = new byte[4096];
         int bytesRead = stream2.read(temp);

         // If HEADER_END is not among the bytes this one read returned, the input counts as not
         // S/MIME and no headers are read from it.
         if (bytesRead > 0)
         {
            ByteArrayBuilder data = new ByteArrayBuilder(temp, 0, bytesRead);
            int headerEnd = data.indexOf(HEADER_END);
            if (headerEnd >= 0 && SmimeEngine.matchesHeader(data.slice(0, headerEnd), true))
               isSmime = true;

            stream2.unread(data.toByteArray());
         }
         activeInputStream = stream2;
         return isSmime;
      }
      catch (IOException e)
      {
         throw new AmqpException(0,
                                 "Error reading data:" + AmqpException.describe(e));
      }
   }

   /**
    * Consumes bytes up to and including the blank line that ends a header block, accepting LF LF
    * or LF CR LF. For "A: b\r\n\r\nbody" it stops after the second CRLF and leaves body unread in
    * the stream. The collected text is parsed and joined through HeaderList before being returned.
    */
   public static String readHeaders(InputStream from)
   {
      try
      {
         ByteArrayBuilder temp = new ByteArrayBuilder();
         int b, c;

         while ((b = from.read()) > -1)
         {
            temp.append((byte)b);
            if (b == '\n')
            {
               c = from.read();
               temp.append((byte)c);
               // After LF CR, any byte other than LF means the CR belonged to the text, so
               // scanning goes on.
               if (c == '\r')
               {
                  c = from.read();
                  temp.append((byte)c);
                  if (c != '\n')
                     continue;
               }

               if (c == '\n')
                  break;
            }
         }

         Vector vec = new Vector();
         HeaderList.parse(vec, temp.toString());
         return HeaderList.join(vec);
      }
      catch (IOException e)
      {
         throw new AmqpException(0, "Error reading data:" + AmqpException.describe(e));
      }
   }

   /**
    * New content headers are built only for SMIME output with internal headers. For PEM, DER, or
    * SMIME without internal headers, the method clears contentEncoded, returns, and leaves
    * contentHeaders as it was.
    */
   private void buildContentHeaders()
   {
      this.contentEncoded = false;
      if (this.format == 0 && !includeInternalHeaders)
         return;

      if (this.format == 1 || this.format == 2)
         return;

      Vector<MimeHeader> vec = new Vector<MimeHeader>();
      switch (this.operation)
      {
         case 1:
            // Encryption adds the default text headers only when the caller gave no input headers;
            // otherwise it adds nothing.
            if (this.inputMessageHeaders.length() == 0)
            {
               vec.add(new MimeHeader("Content-Type", "text/plain; charset=\"iso-8859-1\""));
               vec.add(new MimeHeader("Content-Transfer-Encoding", "8bit"));
            }
            break;
         case 2:
         case 3:
            String[] parts = null;
            // Only detached signing from a file, with no explicit stream, parses headers from that
            // file; parts[0] is used as the Content-Type and parts[1] as the
            // Content-Transfer-Encoding.
            if (this.detached && this.inputStream == null && !StringUtil.isEmpty(this.inputFile))
            { // parse headers from the file
               parts = MimePart.parseContentHeaders(this.inputFile);
            }

            // Detached content counts as already encoded when file headers were found,
            // InputContentTransferEncoding is set, or the input headers name a transfer encoding;
            // the builder receives this through setContentEncoded.
            if (this.detached &&
               (parts != null  ||
                !StringUtil.isEmpty(this.inputContentTransferEncoding) ||
                this.inputMessageHeaders.contains("Content-Transfer-Encoding")))
               this.contentEncoded = true;

            // With no input headers and no file headers, the result is Content-Type text/plain
            // with iso-8859-1 and Content-Transfer-Encoding 7bit. Input headers without a transfer
            // encoding get 8bit added. A Content-Type is added only when file headers supply one
            // and the input headers lack it.
            if (StringUtil.isEmpty(this.inputMessageHeaders))
            {
               vec.add(new MimeHeader("Content-Type", parts == null ? "text/plain; charset=\"iso-8859-1\"" : parts[0]));
               vec.add(new MimeHeader("Content-Transfer-Encoding", parts == null ? "7bit" : parts[1]));
            }
            else
            {
               if (!this.inputMessageHeaders.contains("Content-Transfer-Encoding"))
                  vec.add(new MimeHeader("Content-Transfer-Encoding", parts == null ? "8bit" : parts[1]));
               if (parts != null && !this.inputMessageHeaders.contains("Content-Type"))
                  vec.add(new MimeHeader("Content-Type", parts[0]));
            }
            break;
         default:
            break;
      }

      // An empty list leaves contentHeaders unchanged rather than clearing it.
      if (vec.size() > 0)
         this.contentHeaders = HeaderList.join(vec);
   }
}
