package GarviTia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

/**
 * Parses and builds MIME messages made of MimePart parts.
 */
public class MimeMessage extends ComponentBase {
  /**
   * Shared by all instances; it supplies the suffix of generated boundaries.
   */
  private static Random random = new Random();

  private ProcessingState state = null;
  /**
   * Zero means idle. lastAction keeps the last finished action, and loadAction the last load, so
   * readPartData knows which source to reopen.
   */
  private int currentAction = 0;
  private int lastAction = 0;
  private int loadAction = 0;
  private String boundaryValue = "boundary";
  private int maxParts = 100;
  private boolean dontQuoteBoundary = false;
  private boolean includeHeaders = false;
  private boolean allowBlankLineBeforeHeaders = false;
  /**
   * Pending header text that parsePartHeaders parses into the next part's headers.
   */
  private byte[] pendingHeaderBytes = EMPTY_BYTES;
  private byte[] dataBytes = EMPTY_BYTES;
  private long totalLength = 0;
  private int progressBase = 0;
  private boolean dontFoldHeaders = false;
  private boolean ignoreInvalidQPEncoding = false;
  private boolean writeLeadingCrlf = true;
  private String tempFilePath = "";
  private Vector parts = new Vector();
  private MimePart rootPart = null;
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private MimeEventListener listener = null;
  private boolean requireVersionHeader = false;
  private boolean autoJapaneseCharset = false;
  private boolean allowMissingBoundary = false;
  private boolean sanitizeFilename = false;
  private String alternateCharsetNames = "";

  /**
   * Constructs and initialize an empty MIME message.
   */
  public MimeMessage(Object listener, Object monitor) {
    super(monitor);
    
    if (listener instanceof MimeEventListener)
      this.listener = (MimeEventListener) listener;
    initDefaults();
  }

  /**
   *  Initialize default values.
   */
  private void initDefaults() {
    state = new ProcessingState(null, new Object());
    currentAction = 0;
    lastAction = 0;
    loadAction = 0;
    boundaryValue = "boundary";
    maxParts = 100;
    dontQuoteBoundary = false;
    includeHeaders = false;
    allowBlankLineBeforeHeaders = false;
    pendingHeaderBytes = EMPTY_BYTES;
    dataBytes = EMPTY_BYTES;
    totalLength = 0;
    progressBase = 0;
    dontFoldHeaders = false;
    ignoreInvalidQPEncoding = false;
    writeLeadingCrlf = true;
    tempFilePath = "";
    parts = new Vector();
    inputStream = null;
    outputStream = null;
    requireVersionHeader = false;
    autoJapaneseCharset = false;
    allowMissingBoundary = false;
    sanitizeFilename = false;

    // Create the root part
    rootPart = createRootPart();
  }
  /**
   * Resets the message to its default values.
   */
  public void reset() {
    initDefaults();
  }
  /**
   * Gets or sets a named configuration property.
   *
   * @param request A package of information on how to access and update the property.
   * @return The current value for a get request, otherwise an empty string.
   */
  @Override
  protected String getOrSetProperty(ParamRequest request) throws AmqpException {
    // Setters fall through and return an empty string. The offset and length properties answer
    // only gets; a set of them goes to the base class.
    if (request.isProperty("TempFilePath")) {
      if (request.isGet()) {
        return getTempFilePath();
      } else {
        setTempFilePath(request.getPathValue());
      }
    } else if (request.isProperty("MaxParts")) {
      if (request.isGet()) {
        return "" + getMaxParts();
      } else {
        setMaxParts(request.getIntValue());
      }
    } else if (request.isProperty("IncludeHeaders")) {
      if (request.isGet()) {
        return "" + includeHeaders;
      } else {
        includeHeaders = request.getBooleanValue();
      }
    } else if (request.isProperty("RequireVersionHeader")) {
      if (request.isGet()) {
        return "" + requireVersionHeader;
      } else {
        requireVersionHeader = request.getBooleanValue();
      }
    } else if (request.isProperty("DontFoldHeaders")) {
      if (request.isGet()) {
        return "" + isDontFoldHeaders();
      } else {
        setDontFoldHeaders(request.getBooleanValue());
      }
    } else if (request.isProperty("FoldHeaders")) {
      // FoldHeaders is the inverse view of DontFoldHeaders and shares its field.
      if (request.isGet()) {
        return "" + !isDontFoldHeaders();
      } else {
        setDontFoldHeaders(!request.getBooleanValue());
      }
    } else if (request.isProperty("DontQuoteBoundary")) {
      if (request.isGet()) {
        return "" + isDontQuoteBoundary();
      } else {
        setDontQuoteBoundary(request.getBooleanValue());
      }
    } else if (request.isProperty("AllowBlankLineBeforeHeaders")) {
      if (request.isGet()) {
        return "" + isAllowBlankLineBeforeHeaders();
      } else {
        setAllowBlankLineBeforeHeaders(request.getBooleanValue());
      }
    } else if (request.isProperty("IgnoreInvalidQPEncoding")) {
      if (request.isGet()) {
        return "" + ignoreInvalidQPEncoding;
      } else {
        ignoreInvalidQPEncoding = request.getBooleanValue();
      }
    } else if (request.isProperty("AutoJapaneseCharset")) {
      if (request.isGet()) {
        return "" + isAutoJapaneseCharset();
      } else {
        setAutoJapaneseCharset(request.getBooleanValue());
      }
    } else if (request.isProperty("AllowMissingBoundary")) {
      if (request.isGet()) {
        return "" + isAllowMissingBoundary();
      } else {
        setAllowMissingBoundary(request.getBooleanValue());
      }
    } else if (request.isProperty("SanitizeFilename")) {
      if (request.isGet()) {
        return "" + isSanitizeFilename();
      } else {
        setSanitizeFilename(request.getBooleanValue());
      }
    } else if (request.isProperty("AlternateCharsetNames")) {
      if (request.isGet()) {
        return alternateCharsetNames;
      } else {
        alternateCharsetNames = request.getStringValue();
      }
    } else if (request.isProperty("BodyOffset") && request.isGet()) {
      // An empty string means no root part.
      return (rootPart != null) ? "" + rootPart.bodyOffset : "";
    } else if (request.isProperty("PartsOffset") && request.isGet()) {
      MimePart part = getPart(request.getIndex());
      return (part != null) ? "" + part.partOffset : "";
    } else if (request.isProperty("PartsLength") && request.isGet()) {
      MimePart part = getPart(request.getIndex());
      return (part != null) ? "" + part.partLength : "";
    } else {
      return super.getOrSetProperty(request);
    }
    return "";
  }
  
  /**
   * When true, headers are written without line folding.
   */
  public boolean isDontFoldHeaders() {
    return dontFoldHeaders;
  }
  /**
   * When true, headers are written without line folding.
   */
  public void setDontFoldHeaders(boolean dontFoldHeaders) {
    this.dontFoldHeaders = dontFoldHeaders;
  }
  /**
   * Gets the AutoJapaneseCharset setting.
   */
  public boolean isAutoJapaneseCharset() {
    return autoJapaneseCharset;
  }
  /**
   * Sets the AutoJapaneseCharset setting.
   */
  public void setAutoJapaneseCharset(boolean autoJapaneseCharset) {
    this.autoJapaneseCharset = autoJapaneseCharset;
  }
  /**
   * When true, a part without a closing boundary is accepted as the last part.
   */
  public boolean isAllowMissingBoundary() {
    return allowMissingBoundary;
  }
  /**
   * When true, a part without a closing boundary is accepted as the last part.
   */
  public void setAllowMissingBoundary(boolean allowMissingBoundary) {
    this.allowMissingBoundary = allowMissingBoundary;
  }
  /**
   * Gets the SanitizeFilename setting.
   */
  public boolean isSanitizeFilename() {
    return sanitizeFilename;
  }
  /**
   * Sets the SanitizeFilename setting.
   */
  public void setSanitizeFilename(boolean sanitizeFilename) {
    this.sanitizeFilename = sanitizeFilename;
  }
  /**
   *  Sets the max number of parts found in the message. -1 is infinite. 
   */
  public void setMaxParts(int maxParts) {
    // Shrinking the limit drops the trailing parts already held. Example: 5 parts with a limit of
    // 3 keep parts 0 to 2. -1 keeps all.
    this.maxParts = maxParts;
    if ((parts.size() > maxParts) && (maxParts != -1))
      parts.setSize(maxParts);
  }
  /**
   *  Gets the max number of parts found in the message. -1 is infinite. 
   */
  public int getMaxParts() {
    return maxParts;
  }
  /**
   *  Clears all parts from the message. 
   */
  public void clearParts() {
    parts.clear();
    // The root part is replaced too, so root headers, boundary and data are lost.
    rootPart = createRootPart();
  }
  /**
   *  Gets a part as a binary byte array.
   */
  public byte[] getPartBytes(int index) throws AmqpException {
    return getPart(index).getBodyBytes();
  }
  /**
   *  Same as getPartBody.
   */
  public String getPartText(int index) throws AmqpException {
    return getPartBody(index);
  }
  /**
   * Writes the part to the supplied stream.
   */
  public void writePartTo(int index, OutputStream out) throws AmqpException {
    getPart(index).writeTo(out);
  }
  /**
   * Parses the message from the mime file.
   */
  public void loadFromFile() throws AmqpException {
    runAction(1);
  }
  /**
   * Parses the message from a binary byte array.
   */
  public void loadFromBytes() throws AmqpException {
    runAction(2);
  }
  /**
   * Parses the message from a stream.
   */
  public void loadFromStream(InputStream inputStream) throws AmqpException {
    try {
      // A stream must support mark, or accept a backward skip. Probing with skip(1) and then
      // skip(-1) leaves the position where it was.
      if (!inputStream.markSupported()) {
        if (inputStream.skip(1) != 1 || inputStream.skip(-1) != -1)
          throw new AmqpException(290, "InputStream must have seeking enabled.");
      }
    }
    catch (IOException x) {
      throw new AmqpException(x, 290, "InputStream must have seeking enabled.");
    }
    
    // Kept for readPartData, which reads this stream again. The caller keeps ownership, and no
    // load path closes it.
    this.inputStream = inputStream;
    runAction(6);
  }
  /**
   * Creates a MIME file from this object.
   */
  public void saveToFile() throws AmqpException {
    runAction(3);
  }
  /**
   * Creates a MIME-encoded binary byte array from this object.
   */
  public void saveToBytes() throws AmqpException {
    runAction(4);
  }
  /**
   * Writes the message to the supplied stream.
   */
  public void saveToStream(OutputStream outputStream) throws AmqpException {
    this.outputStream = outputStream;
    runAction(7);
  }
  /**
   * Clears the parts of the object in memory.
   */
  public void resetParts() throws AmqpException {
    runAction(5);
  }
  /**
   * Set the path to save temporary files in.
   *
   * @param path The path to store temporary files to.
   */
  public void setTempFilePath(String path) {
    this.tempFilePath = StringUtil.normalizePath(path);
  }
  /**
   * Get the path to save temporary files in.
   *
   * @return The path to store temporary files to.
   */
  public String getTempFilePath() {
    return this.tempFilePath;
  }
  /**
   * Gets the boundary.
   */
  public String getBoundary() {
    // The boundary lives on the root part, so clearParts discards it.
    return rootPart.getBoundary();
  }
  /**
   * Sets the boundary.
   */
  public void setBoundary(String value) throws AmqpException {
    rootPart.setBoundary(value);
  }
  /**
   * Gets the root's content type.
   */
  public String getContentType() {
    return rootPart.getContentType();
  }
  /**
   * Sets the root's content type.
   */
  public void setContentType(String value) throws AmqpException {
    if (value.equals(rootPart.getContentType()))
      return;
    
    rootPart.setContentType(value);
  }
  /**
   * Gets the root's content subtype.
   */
  public String getContentSubtype() {
    return rootPart.getTransferEncoding();
  }
  /**
   * Sets the root's content subtype.
   */
  public void setContentSubtype(String value) throws AmqpException {
    if (value.equals(rootPart.getTransferEncoding()))
      return;
    
    rootPart.setTransferEncoding(value);
  }
  /**
   * Gets the root's data (or file path) bytes.
   */
  public byte[] getRootBytes() {
    // After a file or byte load the root body is decoded from the source on every call. dataBytes
    // still names the source, so repeated calls work even though root data is overwritten. Any
    // read failure yields an empty array.
    if ((lastAction == 2) || (lastAction == 1)) {
      try {
        readPartData(rootPart, false);
        return rootPart.data;
      } catch (AmqpException x) {
        return EMPTY_BYTES;
      }
    }
    
    return rootPart.data;
  }
  /**
   * Sets the content of the root part.
   */
  public void setRootBytes(byte[] value) throws AmqpException {
    // Null is stored as an empty array so later reads never see null.
    if (value != null)
      rootPart.data = value;
    else
      rootPart.data = EMPTY_BYTES;
  }
  /**
   * Gets the root's MIME headers.
   */
  public Vector getRootHeaders() {
    return rootPart.getHeaders();
  }
  /**
   * Sets the root's MIME headers.
   */
  public void setRootHeaders(Vector value) {
    rootPart.setHeaders(value);
  }
  /**
   * Gets the root's file name.
   */
  public String getRootFileName() {
    return rootPart.getLocation();
  }
  /**
   * Sets the root's file name.
   */
  public void setRootFileName(String value) {
    rootPart.setLocation(value);
  }
  /**
   * Gets the DontQuoteBoundary setting.
   */
  public boolean isDontQuoteBoundary() {
    return dontQuoteBoundary;
  }
  /**
   * Sets the DontQuoteBoundary setting.
   */
  public void setDontQuoteBoundary(boolean dontQuoteBoundary) {
    this.dontQuoteBoundary = dontQuoteBoundary;
  }
  /**
   * Allows a blank line between a boundary and the part headers.
   */
  public boolean isAllowBlankLineBeforeHeaders() {
    return allowBlankLineBeforeHeaders;
  }
  /**
   * Allows a blank line between a boundary and the part headers.
   */
  public void setAllowBlankLineBeforeHeaders(boolean allowBlankLineBeforeHeaders) {
    this.allowBlankLineBeforeHeaders = allowBlankLineBeforeHeaders;
  }
  /**
   * Gets the parts collection.
   */
  public Vector getParts() {
    return parts;
  }
  /**
   * Gets a single MIME part by its index.
   */
  public MimePart getPart(int index) throws AmqpException {
    if ((index < 0) || (index >= parts.size()))
      throw new AmqpException(202, "MIMEPart index was outside the bounds of the array.");
    
    return (MimePart) parts.get(index);
  }
  /**
   * Sets a part name.
   */
  public void setPartName(int index, String name) throws AmqpException {
    getPart(index).setName(name);
  }
  /**
   * Sets a part content type.
   */
  public void setPartContentType(int index, String contentType) throws AmqpException {
    getPart(index).setContentType(contentType);
  }
  /**
   * Sets a part encoding.
   */
  public void setPartEncoding(int index, String encoding) throws AmqpException {
    getPart(index).setTransferEncoding(encoding);
  }
  /**
   * Sets a part file name.
   */
  public void setPartFileName(int index, String fileName) throws AmqpException {
    getPart(index).setFileName(fileName);
  }
  /**
   * Sets a part length.
   */
  public void setPartLength(int index, int length) throws AmqpException {
    getPart(index).setLength(length);
  }
  /**
   * Read the raw data for the part from the corresponding source stream.
   * 
   * @param part The MIME part to read data into.
   * @param readToFile Whether to retrieve the data in a file instead.
   * @exception AmqpException if the data could not be read.
   */
  public void readPartData(MimePart part, boolean readToFile) throws AmqpException {
    // Parsing records only offsets, so the body is read again from the source named by loadAction.
    InputStream source = null;
    int originalStreamPosition = 0;
    boolean closeSource = true;
    
    try {
      switch (loadAction) {
        case 1: // LoadFromFile
          // Open the MIME file for streaming access
          try {
            String path;
            if (lineFolder.getCharset().length() > 0)
              path = PathUtil.decodeWithCharset(dataBytes, lineFolder.getCharset());
            else
              path = StringUtil.bytesToString(dataBytes);
            source = new BufferedInputStream(new FileInputStream(path));
          } catch (IOException e) {
            throw new AmqpException(303, "Could not open file \"" + StringUtil.bytesToString(this.rootPart.data) + "\".");
          }
          break;
        case 2: // LoadFromBytes
          source = new ByteArrayInputStream(dataBytes);
          break;
        case 6: // LoadFromStream
          source = inputStream;
          try {
            // Remembers the position so the finally block can put the caller's stream back.
            if (inputStream.markSupported())
              inputStream.mark(inputStream.available() + 1);
            else
              originalStreamPosition = inputStream.available(); // Save position for reset
          } catch (IOException ex) {
            // ignore
          }
          // The caller's stream is left open
          closeSource = false;
          break;
      }
      // Limits reading to the part's body range. The caller's stream is not closed through this
      // wrapper.
      state.input = new SegmentInputStream(source, part.bodyOffset, part.bodyLength, closeSource);
      // Stream the segment data to a temp file or to memory
      File tempFile = null;
      if (readToFile) {
        try {
          tempFile = TempFileFactory.create(tempFilePath);
          state.output = new BufferedOutputStream(new FileOutputStream(tempFile));
        } catch (IOException e) {
          throw new AmqpException(306, "Could not create temporary file.");
        }
      } else {
        state.output = new ByteArrayOutputStream();
      }
      
      try {
        switch (part.getEncodingType()) {
          case 1:
            state.decodeQuotedPrintable(ignoreInvalidQPEncoding);
            break;
          case 2:
            state.decodeBase64();
            break;
            case 5:
              // An empty uuencoded body has no header to read, so nothing is decoded.
              if (part.bodyLength > 0) {
                state.readUuencodeHeader();
                state.decodeUuencode();
              }
              break;
          default:
            // Other encodings are copied unchanged.
            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = state.input.read(buffer)) > 0) {
              state.output.write(buffer, 0, bytesRead);
            }
            break;
        }
      } catch (IOException e) {
        throw new AmqpException(304, "Could not write to file.");
      }
      
      // Store the result on the part
      if (readToFile) {
        part.setBodyFile(tempFile.getAbsolutePath());
      } else {
        part.data = ((ByteArrayOutputStream) state.output).toByteArray();
      }
    }
    finally {
      // The caller's stream is never closed here.
      if (state.input != null && (6 != loadAction)) { // don't close stream
        try {
          state.input.close();
        } catch (IOException ex) {
          // Ignore
        }
      }
      if (state.output != null) {
        try {
          state.output.close();
        } catch (IOException ex) {
          // Ignore
        }
      }
      // Restore the caller's stream position
      if (6 == loadAction && inputStream != null) {
        try {
          if (inputStream.markSupported())
            inputStream.reset();
          else
            inputStream.skip(inputStream.available() - originalStreamPosition);
        } catch (IOException ex) {
          // ignore
        }
      }
      // Clears the shared state so the next read or write starts fresh.
      state.input = null;
      state.output = null;
    }
  }
  /**
   * Gets a part body, as a string.
   */
  public String getPartBody(int index) throws AmqpException {
    return getPart(index).getBodyFile();
  }
  /**
   * Sets a part body from a string.
   */
  public void setPartBody(int index, String value) throws AmqpException {
    getPart(index).setBodyFile(value);
  }
  /**
   * Sets a part body from bytes.
   */
  public void setPartBytes(int index, byte[] value) throws AmqpException {
    getPart(index).setBodyBytes(value);
  }
  /**
   * Sets a part data file path.
   */
  public void setPartLocation(int index, String value) throws AmqpException {
    getPart(index).setLocation(value);
  }
  /**
   * Gets the length of the part.
   */
  public int getPartLength(int index) {
    return getPart(index).getLength();
  }
  
  /**
   * Records offsets and lengths of the root and of each part; bodies are read later on demand.
   */
  void parseMessage(InputStream inputStream, long totalBytes) throws AmqpException {
    byte[] lineData = null;
    
    // Wrap the input for progress reporting and line reading.
    ProgressInputStream inStream = new ProgressInputStream(inputStream, totalBytes, 0, 100, this, lock);
    LineReader lineReader = new LineReader(inStream, lineEnd);
    
    // Save the initial stream position, if seeking is supported
    if (inputStream.markSupported()) {
      try {
        inputStream.mark(inputStream.available() + 1);
      } catch (IOException x) {
        throw new AmqpException(x);
      }
    }
    
    // Without preset header bytes, start with the first line
    if (pendingHeaderBytes.length == 0) {
      ByteArrayBuilder temp = new ByteArrayBuilder();
      temp.put(lineReader.readLine());
      temp.append(crlf);
      pendingHeaderBytes = temp.toByteArray();
    }
    
    // Parse root part headers
    parsePartHeaders(rootPart);
    
    // Check if the MIME version is valid
    if (requireVersionHeader) {
      // Parse version (ignore any comments)
      Vector headerArray = rootPart.getHeaders();
      String version = "";
      for (int i = 0; i < headerArray.size(); i++) {
        MimeHeader header = (MimeHeader) headerArray.elementAt(i);
        if (header.hasName("MIME-Version")) {
          version = RegexUtil.replaceAll(header.getValue(), "(\\([^\\)]*\\))", "").trim();
          break;
        }
      }
      // Comments are removed first. Example: "1.0 (generated)" becomes "1.0" and is accepted.
      if (!version.equals("1.0")) // Only accept version 1.0
        throw new AmqpException(281, "Unknown MIME Version.");
    }
    
    // Record where the root body starts.
    rootPart.bodyOffset = lineReader.getPosition();
    rootPart.partOffset = lineReader.getPosition();
    
    // Parse all subsections (if boundary exists)
    if (getBoundary().length() != 0) {
      // Go to the first boundary
      lineReader.setMarkerMode(true);
      lineReader.scanTo(StringUtil.encode("--" + getBoundary()));
      lineReader.setCodec(lineFolder);
      
      // Length of the root body before the first boundary
      rootPart.bodyLength = (lineReader.getPosition() - rootPart.bodyOffset) - (getBoundary().length() + 2);
      
      // Parse all sub-sections
      String marker = "--" + getBoundary();
      // Adds 2 for the CRLF before the marker, which belongs to neither body. Example: "--abc"
      // gives 7.
      int markerCRLFLength = marker.length() + 2;
      // -1 means no limit. Parsing stops silently once the limit is reached.
      while ((maxParts == -1) || (parts.size() < maxParts)) {
        // Move to the next line.
        lineReader.setMarkerMode(false);
        // Skips the rest of the boundary line.
        lineReader.scanTo(lineEnd);
        
        // If the line starts with "--", this was the closing boundary.
        long lineStartPosition = lineReader.getPosition();
        lineData = lineReader.readLine();
        // The line read here is already consumed. Prefixing CRLF sends a header line to the CRLF
        // branch below, which keeps it as pending header text.
        if ((lineData.length == 0) && isAllowBlankLineBeforeHeaders()) {
          // Read the next line, if there is another line after it
          lineData = lineReader.readLine();
          if (lineData.length > 0 && !ByteArrayBuilder.startsWith(lineData, StringUtil.encode("--")) &&
              !ByteArrayBuilder.startsWith(lineData, crlf)) {
            ByteArrayBuilder lineDataBA = new ByteArrayBuilder(crlf);
            lineDataBA.append(lineData);
            lineData = lineDataBA.toByteArray();
          }
        }
        if (ByteArrayBuilder.startsWith(lineData, StringUtil.encode("--")))
          break;
        
        // Parse the headers of the next sub-section
        MimePart mimePart = createPart();
        
        if (ByteArrayBuilder.startsWith(lineData, crlf)) {
          // The line starts with a CRLF: keep the rest as header bytes
          ByteArrayBuilder temp = new ByteArrayBuilder();
          temp.put(lineData, 2, lineData.length - 2);
          temp.append(crlf);
          // The part start moves past the two CRLF bytes.
          lineStartPosition += 2;
          pendingHeaderBytes = temp.toByteArray();
        } else {
          pendingHeaderBytes = EMPTY_BYTES;
        }
        parsePartHeaders(mimePart);
        
        // Save the position information
        mimePart.partOffset = lineStartPosition;
        mimePart.bodyOffset = lineReader.getPosition();
        
        // Parse the body of the sub-section
        lineReader.setMarkerMode(true);
        lineReader.scanTo(StringUtil.toBytes(marker));
        // Without a closing marker the part runs to the end of input when allowed; otherwise
        // parsing fails with 282.
        if (!lineReader.isFound()) {
          if (isAllowMissingBoundary()) {
            // Missing boundary... this is probably the end
            mimePart.bodyLength = lineReader.getPosition() - mimePart.bodyOffset;
            mimePart.partLength = lineReader.getPosition() - mimePart.partOffset;
            addPart(mimePart);
            break;
          } else {
            throw new AmqpException(282, "No MIME-boundary found.");
          }
        }
        // Both lengths stop before the CRLF and marker.
        mimePart.bodyLength = (lineReader.getPosition() - mimePart.bodyOffset) - markerCRLFLength;
        mimePart.partLength = (lineReader.getPosition() - mimePart.partOffset) - markerCRLFLength;
        addPart(mimePart);
      }
    } else {
      // Treat this as a single part then
      rootPart.bodyLength = totalBytes - rootPart.bodyOffset;
      rootPart.partLength = totalBytes - rootPart.partOffset;
      this.parts.add(rootPart);
    }
    
    // Reset input stream position, if supported
    try {
      if (inputStream.markSupported())
        inputStream.reset();
      else
        inputStream.skip(-lineReader.getBytesRead());
    } catch (IOException x) {
      throw new AmqpException(x);
    }
  }

  /**
   *  Creates the root part.
   */
  protected MimePart createRootPart() {
    return new MimePart(false, this);
  }

  /**
   *  Creates a sub-part.
   */
  protected MimePart createPart() {
    return new MimePart(false, this);
  }
  /**
   *  Builds the MIME header text of a part.
   *  For the root part, also ensures a boundary, a content type and a MIME-Version header.
   * @param part The part to build headers for.
   */
  private String buildPartHeaders(MimePart part) throws AmqpException {
    // A root with no boundary gets "boundary" plus a random suffix. This persists on the root, so
    // later saves reuse it.
    if ((part == rootPart) && (getBoundary().length() == 0))
      setBoundary(boundaryValue + StringUtil.sanitize(StringUtil.transform(1, StringUtil.formatNumber(random.nextInt()))) );
    // An empty root content type defaults to multipart/mixed.
    if ((part == rootPart) && (part.getContentType().equals("")))
      part.setContentType("multipart/mixed");
    
    StringBuffer buf = new StringBuffer();
    
    // Write the extra MIME headers
    Vector headers = part.getHeaders();

    // Add default root headers
    if (part == rootPart) {
      Vector v = part.getHeaders();
      // Inserted first and stored on the part, so it is added only once across saves.
      if (!HeaderList.contains(v, "MIME-Version")) {
        v.insertElementAt(new MimeHeader("MIME-Version", "1.0"), 0);
      }
    }
    
    for (int i = 0; i < headers.size(); i++) {
      MimeHeader header = (MimeHeader) headers.elementAt(i);
      String name = header.getName() + ": ";
      // Folds at 70 characters. Integer.MAX_VALUE keeps each header on one line.
      if (!dontFoldHeaders)
        buf.append(lineFolder.fold(name, header.getValue(), 70));
      else
        buf.append(lineFolder.fold(name, header.getValue(), Integer.MAX_VALUE));
      buf.append("\r\n");
    }
    return buf.toString();
  }
  /**
   *  Parses the pending header bytes into the headers of a part.
   */
  private void parsePartHeaders(MimePart part) {
    // Consumes the pending header text: unfolds values, raises a header event per header, then
    // stores them on the part.
    String headerText = lineFolder.decode(pendingHeaderBytes);
    Vector headerList = new Vector();
    HeaderList.parse(headerList, headerText);
    
    // Unfold the headers
    for (int i = 0; i < headerList.size(); i++) {
      MimeHeader header = (MimeHeader) headerList.elementAt(i);
      header.setValue(lineFolder.unfold(header.getValue()));
    }
    
    // Get the part index for the event (-1 for the root part)
    int index = parts.size();
    if (part == rootPart)
      index = -1;
    
    for (int i = 0; i < headerList.size(); i++) {
      MimeHeader header = (MimeHeader) headerList.elementAt(i);
      notifyEvent(index, header.getName(), StringUtil.encode(header.getValue()));
    }
    
    // Store the headers on the part
    part.loadHeaders(headerList, true, (part == rootPart));
    
    // Support for alternateCharsetNames
    String charset = part.getCharset();
    // Format is "charset:replacement" pairs separated by ";", matched case-insensitively. Example:
    // "shift_jis:windows-31j" turns Shift_JIS into windows-31j. If several pairs match, the last
    // one wins.
    if (alternateCharsetNames.length() > 0 &&
        charset.length() > 0 &&
        alternateCharsetNames.toLowerCase().contains(charset.toLowerCase() + ":")) {
      String[] names = StringUtil.split(alternateCharsetNames, ";", true);
      for (int i = 0; i < names.length; i++) {
        if (names[i].toLowerCase().startsWith(charset.toLowerCase() + ":")) {
          part.setCharset(StringUtil.substring(names[i], charset.length() + 1));
        }
      }
    }
  }
  /**
   *  Writes the body of the part at the given index to a stream.
   */
  private void writePart(OutputStream out, int index) throws AmqpException {
    writePartData(out, getPart(index));
  }
  /**
   *  Writes the body of a part to a stream, encoding it as needed.
   */
  private void writePartData(OutputStream out, MimePart part) throws AmqpException {
    // The source is chosen in order: the part's stream, then its body file, then its data.
    InputStream in = null;
    try {
      // Stream the part to the return string
      if (part.getInputStream() != null) {
        in = part.getInputStream();
      } else if (!StringUtil.isEmpty(part.getBodyFile())) {
        try {
          in = new BufferedInputStream(new FileInputStream(part.getBodyFile()));
        } catch (IOException e) {
          throw new AmqpException(4, "Could not open file \"" + part.getBodyFile() + "\" for read.");
        }
      } else {
        // Write from body
        in = new ByteArrayInputStream(part.data);
      }
      
      // The progress of writing is proportional to the part's length, relative to the total length. 
      int partLength = part.getLength();
      // This part's share of 100 percent. Example: 250 of 1001 gives 24. Truncation can leave the
      // total just under 100.
      int reservedProgressValue = (int) ((partLength * 100L) / totalLength);
      state.input = new ProgressInputStream(in, partLength, progressBase, progressBase + reservedProgressValue, this, lock);
      state.output = out;
      // Advanced before writing so the next part's range starts after this one.
      progressBase += reservedProgressValue;
      
      try {
        switch (part.getEncodingType()) {
          case 1:
            state.encodeQuotedPrintable();
            break;
          case 2:
            state.encodeBase64();
            break;
          default:
            byte[] buffer = new byte[20000];
            int bytesRead;
            while ((bytesRead = state.input.read(buffer)) > 0) {
              state.output.write(buffer, 0, bytesRead);
            }
            break;
        }
      } catch (IOException e) {
        throw new AmqpException(304, "Could not write to file.");
      }
    }
    finally {
      // Closes the part's source, including a stream the part supplied. The output stays open for
      // the caller.
      if (state.input != null) {
        try {
          state.input.close();
        } catch (IOException ex) {
          // Ignore
        }
      }
      state.input = null;
      state.output = null;
    }
  }
  void setWriteLeadingCrlf(boolean writeLeadingCrlf) {
    this.writeLeadingCrlf = writeLeadingCrlf;
  }
  /**
   * Writes bytes to an output stream.
   */
  private static void writeBytes(OutputStream stream, byte[] buf) throws AmqpException {
    writeBytesRange(stream, buf, 0, buf.length);
  }
  /**
   * Writes bytes to an output stream.
   */
  private static void writeBytesRange(OutputStream stream, byte[] buf, int start, int length) throws AmqpException {
    // Any failure, not only IOException, is reported as 304.
    try {
      stream.write(buf, start, length);
    } catch (Exception e) {
      throw new AmqpException(e, 304, "Could not write to file.");
    }
  }
  /**
   *  Writes the root MIME part to a stream.
   */
  private void writeMessage(OutputStream out) throws AmqpException {
    // Write the root headers
    String rootHeaders = buildPartHeaders(rootPart);
    // Root headers are built even when not written, so the boundary and content type defaults are
    // always applied.
    if (includeHeaders)
      writeBytes(out, StringUtil.toBytes(rootHeaders));
    
    // Write all the sub-parts
    if (parts.size() > 0) {
      // Write a leading CRLF unless disabled.
      if (writeLeadingCrlf)
        writeBytes(out, crlf);
      
      byte[] marker = StringUtil.toBytes("--" + getBoundary());
      writeBytes(out, marker);
      progressBase = 0;
      // Starting at 1 keeps the progress division from ever dividing by zero.
      totalLength = 1; // Make sure total length is larger than 0
      for (int i = 0; i < parts.size(); i++) {
        totalLength += getPartLength(i);
      }
      for (int i = 0; i < parts.size(); i++) {
        MimePart part = getPart(i);
        writeBytes(out, crlf);
        writeBytes(out, StringUtil.toBytes(buildPartHeaders(part)));
        writeBytes(out, crlf);
        writePart(out, i);
        writeBytes(out, crlf);
        writeBytes(out, marker);
      }
      // Closes the final marker, giving "--abc--" followed by CRLF.
      writeBytes(out, StringUtil.toBytes("--\r\n"));
    }
  }

  /**
   * Performs the specified mime action.
   */
  public void runAction(int action) throws AmqpException {
    // Codes: 1 load file, 2 load bytes, 3 save file, 4 save bytes, 5 reset parts, 6 load stream, 7
    // save stream.
    performAction(action);
  }

  /**
   * Performs the specified mime action.
   */
  private void performAction(int action) throws AmqpException {
    InputStream inStream = null;
    OutputStream outStream = null;
    
    // Serialize action calls
    synchronized (lock) {
      // A second concurrent call fails with 284 rather than waiting.
      if (this.currentAction != 0)
        throw new AmqpException(284, "Busy performing current action.");
      this.currentAction = action;
    }

    try {
      switch (action) {
        case 1: // LoadFromFile
          // clearParts replaces the root part. The source path or bytes are saved first and put
          // back, so later reads can reopen the source.
          dataBytes = rootPart.data;
          
          // Prepare the initial header bytes and the file path
          String pathname;
          if (lineFolder.getCharset().length() > 0) {
            // Read from the root part before clearParts replaces it.
            pendingHeaderBytes = PathUtil.encodeWithCharset(getRootFileName(), lineFolder.getCharset());
            pathname = PathUtil.decodeWithCharset(dataBytes, lineFolder.getCharset());
          } else {
            pendingHeaderBytes = PathUtil.encodeDefault(getRootFileName());
            pathname = StringUtil.bytesToString(dataBytes);
          }
          // Open the MIME file
          inStream = new BufferedInputStream(new FileInputStream(pathname));

          clearParts();

          // Save original bytes
          rootPart.data = dataBytes;

          // Do the actual parsing on the input stream
          parseMessage(inStream, new File(pathname).length());
          break;
        case 2: // LoadFromBytes
          dataBytes = rootPart.data;
          
          // Prepare the initial header bytes
          if (lineFolder.getCharset().length() > 0) {
            pendingHeaderBytes = PathUtil.encodeWithCharset(getRootFileName(), lineFolder.getCharset());
          } else {
            pendingHeaderBytes = PathUtil.encodeDefault(getRootFileName());
          }
          // Read from the message bytes
          inStream = new ByteArrayInputStream(rootPart.data);

          clearParts();

          // Save original bytes
          rootPart.data = dataBytes;

          // Do the actual parsing on the input stream
          parseMessage(inStream, dataBytes.length);
          break;
        case 3: // SaveToFile
          // The parts are read first, as the output file may be the source they are read from.
          for (Object part : parts) ((MimePart) part).getBodyBytes();
          // Open the output file
          outStream = new BufferedOutputStream(new FileOutputStream(StringUtil.bytesToString(rootPart.data)));
          writeMessage(outStream);
          break;
        case 4: // SaveToBytes
          outStream = new ByteArrayOutputStream();
          writeMessage(outStream);
          // Root data is replaced by the encoded message.
          rootPart.data = ((ByteArrayOutputStream) outStream).toByteArray();
          break;
        case 5: // ResetParts
          clearParts();
          break;
        case 6: // LoadFromStream
          dataBytes = rootPart.data;
          
          // Prepare the initial header bytes
          if (lineFolder.getCharset().length() > 0) {
            pendingHeaderBytes = PathUtil.encodeWithCharset(getRootFileName(), lineFolder.getCharset());
          } else {
            pendingHeaderBytes = PathUtil.encodeDefault(getRootFileName());
          }
          // Read from the supplied stream
          inStream = inputStream;

          clearParts();

          // Save original bytes
          rootPart.data = dataBytes;

          // Do the actual parsing on the input stream
          parseMessage(inStream, inStream.available());
          break;
        case 7: // SaveToStream
          // Write to the supplied stream
          outStream = outputStream;
          writeMessage(outStream);
          break;
      }
    } catch (IOException e) {
      throw new AmqpException(303, "Could not open file.");
    } finally {
      
      // Close the in stream, unless it is the caller's stream
      if (inStream != null && (6 != currentAction)) { // don't close stream
        try {
          inStream.close();
        } catch (IOException ex) {
          // Ignore
        }
      }
      
      // Close the out stream
      if (outStream != null) {
        try {
          outStream.close();
        } catch (IOException ex) {
          // Ignore
        }
      }

      // Runs even on failure, so the object never stays busy. loadAction then drives readPartData.
      lastAction = currentAction;
      if (currentAction == 1 || currentAction == 2 || currentAction == 6)
        loadAction = currentAction;
      currentAction = 0;
    }
  }
  /**
   * Notifies the event listener from an event.
   */
  public void notifyEvent(int mimePartIndex, String headerName, byte[] headerValueData) {
    if (listener != null) {
      listener.onHeader(mimePartIndex, headerName, headerValueData);
    }
  }
  /**
   * Notifies the event listener from a progress event.
   */
  public void notifyProgress(int percentComplete) {
    if (listener != null) {
      listener.onProgress(percentComplete);
    }
  }
  /**
   *  Adds a part to the Mime Part collection.
   */
  public void addPart(MimePart part) {
    parts.add(part);
  }
}
