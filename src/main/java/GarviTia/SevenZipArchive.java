/*
 * Parses the header database of a 7z archive from an ArchiveInput. readDatabase checks the 32-byte
 * start header and loads the next header into an in-memory buffer, first decoding it through a
 * folder when it is stored encoded. It then walks the header's property ids to fill the public
 * folders, files and packStreams lists. Every low-level reader goes through readByte, which serves
 * bytes from the current buffer and falls back to the stream once that buffer is used up, so
 * buffer, bufferPos and bufferLimit are a cursor shared by all reader methods. The static
 * prepareCoders and decodeFolder build coder instances and run a folder's decoding for callers
 * that pair them with getPackStream after readDatabase.
 */
package GarviTia;

import java.io.IOException;

class SevenZipArchive
{
	/**
	 * Filled from bytes 6 and 7 of the start header by readSignatureHeader; nothing else in this
	 * class reads them.
	 */
	private byte majorVersion;
	private byte minorVersion;

	// is byte 0-5 of SignatureHeader
	private byte[] signature = { '7', 'z', (byte) 0xBC, (byte) 0xAF, '\'', 0x1C };

	/**
	 * Source of every read until a header buffer is set. getPackStream and readEncodedHeader also
	 * address absolute positions in it.
	 */
	private ArchiveInput stream;
	/**
	 * Current in-memory header bytes; while non-null and non-empty, readByte reads from here
	 * instead of the stream.
	 */
	private byte[] buffer = null;
	/**
	 * Index of the next byte to return from buffer; reset to 0 by setBuffer and when readByte
	 * drops the buffer.
	 */
	private int bufferPos = 0;
	/**
	 * Reading stops at this index even if buffer is longer; once bufferPos reaches it, readByte
	 * clears the buffer.
	 */
	private int bufferLimit = 0;

	/**
	 * Used for coders that need a password when the encoded header is decoded in
	 * readEncodedHeader.
	 */
	private String password = null;

	/**
	 * The three lists start empty and are filled only by readDatabase.
	 */
	public FolderList folders;
	public FileEntryList files;
	public PackStreamList packStreams;
    /**
     * Set by readDatabase when the first header id is not the plain-header id, meaning the header
     * was decoded through a folder.
     */
    public boolean packedHeader = false;
    /**
     * Set from the header folder's isEncrypted in readEncodedHeader; reset to false on the
     * plain-header path.
     */
    public boolean encryptedHeader = false;
	
	/**
	 * Reads nothing; readDatabase must be called before the lists hold anything.
	 */
	public SevenZipArchive(ArchiveInput stream, String password)
	{
		folders = new FolderList();
		files = new FileEntryList();
		packStreams = new PackStreamList();
		this.password = password;
		this.stream = stream;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * Offsets stored by readDatabase are absolute in the stream (they start at 32), so the range
	 * can be taken straight from streamInfo.
	 */
	public RangeInputStream getPackStream(PackStreamInfo streamInfo)
	{
		return new RangeInputStream(stream, streamInfo.offset, streamInfo.size);
	}

	/**
	 * An IOException from close is rethrown wrapped in AmqpException.
	 */
	public void closeStream()
	{
		try
		{
			stream.close();
		}
		catch (IOException exception)
		{
			throw new AmqpException(exception);
		}
	}

	public void setStream(ArchiveInput stream)
	{
		this.stream = stream;
	}

	/**
	 * Same as closeStream, but does nothing when no stream was ever set.
	 */
	public void closeIfOpen()
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException exception)
			{
				throw new AmqpException(exception);
			}
		}
	}

	/**
	 * The decoder is configured before init and closed after decode, so a password must be in
	 * place before init runs.
	 */
	public static void decodeFolder(Folder folder, PackStreamList packStreams, String password, ArchiveInput oriStream, OutputSink oriSink)
	{
		FolderDecoder decoder = new FolderDecoder();
		decoder.setPassword(password);
		decoder.init();
		decoder.decode(folder, packStreams, oriStream, oriSink);
		decoder.close();
	}

	/**
	 * Rebuilds folder.coderInstances in coderInfos order, one Coder per CoderInfo. In flight mode,
	 * or with no provider, only the password argument is used and no key is cached. Otherwise the
	 * provider supplies the password for packStreamIndex and, for encrypted coders, a cached key
	 * for that password. A key is derived and stored back only when the provider returned none.
	 * Trace: no flight mode, provider returns "pw" and a null key, so deriveKey runs and
	 * storeKey("pw", key) caches it for the next call.
	 */
	public static void prepareCoders(Folder folder, int packStreamIndex, PasswordProvider passwordProvider, boolean flightMode, String password)
	{
		folder.coderInstances.clear();
		for (int i = 0; i < folder.coderInfos.size(); i++)
		{
			CoderInfo coderInfo = folder.coderInfos.get(i);
			Coder coder = Coder.create(coderInfo, false);
			// Coder.create yields null for method ids it does not know, which is reported as error
			// 250 with the id.
			if (coder == null)
			{
				throw new AmqpException(250, "Unsupported method: " + coderInfo.methodId);
			}

			if (coder.needsPassword())
			{
				String passwd = password;
				byte[] key = null;
				if (!flightMode && passwordProvider != null)
				{
					passwd = passwordProvider.getPassword(packStreamIndex);
				}

				// Both null and empty passwords count as missing, giving error 105 rather than
				// trying to decode with no key.
				if (passwd != null && passwd.length() > 0)
				{
					coder.setPassword(passwd);
					if (coder instanceof EncryptedCoder)
					{
						EncryptedCoder encryptedCoder = (EncryptedCoder) coder;
						if (!flightMode && passwordProvider != null)
						{
							key = passwordProvider.getKey(passwd);
						}

						if (key != null && key.length > 0)
						{
							encryptedCoder.setKey(key);
						}
						else
						{
							try
							{
								encryptedCoder.deriveKey();
							}
							catch (DecryptionException ex)
							{
								throw new AmqpException(ex);
							}
							if (!flightMode && passwordProvider != null)
							{
								passwordProvider.storeKey(passwd, encryptedCoder.getKey());
							}
						}
					} // End encrypted coder

				} // end password ok

				else
				{
					throw new AmqpException(105, "A password is required, but was not supplied.");
				}
			}
			folder.coderInstances.add(coder);
		}
	}

	/**
	 * Fresh Crc32 per call, so results never depend on earlier updates.
	 */
	private static int computeCrc(byte[] data, int offset, int length)
	{
		Crc32 crc = new Crc32();
		crc.update(data, offset, length);
		return crc.getValue();
	}

	private static int computeCrcOfAll(byte[] data)
	{
		return computeCrc(data, 0, data.length);
	}

	/**
	 * Reads the 32-byte start header: 6 signature bytes, 2 version bytes, a 4-byte CRC, then an
	 * 8-byte next-header offset, an 8-byte next-header size and a 4-byte next-header CRC, all
	 * little-endian. It ends with the next header loaded into buffer, so readDatabase's following
	 * reads come from it.
	 */
	private void readSignatureHeader()
	{
		byte[] startHeader = new byte[32];
		// This runs before any buffer is set, so the 32 bytes come straight from the stream at its
		// current position.
		if (readFully(startHeader, 0, startHeader.length) != startHeader.length)
		{
			throw new AmqpException("Stream length is too short");
		}

		int pos = 0;
		for (int i = 0; i < signature.length; i++)
		{
			if (startHeader[pos] != signature[pos])
			{
				throw new AmqpException("Invalid signature");
			}
			pos++;
		}

		majorVersion = startHeader[pos++];
		minorVersion = startHeader[pos++];
		int startHeaderCRC = readUInt32(startHeader, pos);
		pos += 4;

		long nextHeaderOffset = readUInt64(startHeader, pos);
		pos += 8;
		long nextHeaderSize = readUInt64(startHeader, pos);
		pos += 8;
		int nextHeaderCRC = readUInt32(startHeader, pos);
		pos += 4;

		// When all four fields are zero the start header was never filled in, so the next header
		// is searched for instead of validated.
		if (startHeaderCRC == 0 && nextHeaderOffset == 0 && nextHeaderSize == 0 && nextHeaderCRC == 0)
		{
			// start header not filled in: search the tail of the stream for the next header
			try
			{
				// Only the last 500 bytes, or fewer for a short stream, are scanned backwards for
				// either marker pair; the nearest match to the end wins.
				long streamSize = stream.length() - stream.position();
				int searchLimit = 500;
				if (streamSize < searchLimit)
				{
					searchLimit = (int) streamSize;
				}
				byte[] data = new byte[searchLimit];
				stream.seek(stream.length() - data.length);
				stream.read(data, 0, data.length);
				int i;
				for (i = data.length - 2; i >= 0; i--)
				{
					if (data[i] == 0x17 && data[i + 1] == 0x06 || data[i] == 0x01 && data[i + 1] == 0x04)
					{
						break;
					}
				}

				if (i < 0)
				{
					// A stream of exactly 32 bytes with no marker returns without setting a
					// buffer.
					if (stream.length() == 32)
					{
						return;
					}
					throwFormatErrorWithMessage("Cannot find next header.");
				}
				// Trace: length 1000 and position 32 give streamSize 968; the 500 bytes read start
				// at 500, and a match at i=480 gives size 20 and offset 948. The later seek to
				// 32+948 then lands on byte 980, the match itself.
				nextHeaderSize = (data.length - i);
				nextHeaderOffset = streamSize - nextHeaderSize;
				nextHeaderCRC = computeCrc(data, i, (int) nextHeaderSize);
			}
			catch (IOException e)
			{
				throw new AmqpException(e);
			}
		}
		else
		{
			// The start CRC covers only bytes 12 to 31, the offset, size and next CRC, not the
			// signature or version.
			if (computeCrc(startHeader, 12, 20) != startHeaderCRC)
			{
				throwFormatErrorWithMessage("Header invalid");
			}
		}

		try
		{
			// The next-header offset counts from the end of the 32-byte start header, not from the
			// start of the stream.
			stream.seek(startHeader.length + nextHeaderOffset);
			if (nextHeaderSize < 0 || nextHeaderSize > stream.length() - stream.position())
			{
				throwFormatErrorWithMessage("Next header size invalid");
			}
		}
		catch (IOException e)
		{
			throw new AmqpException(e);
		}

		// The header is read into a single array, so sizes beyond int range are refused.
		if (nextHeaderSize > Integer.MAX_VALUE)
		{
			throw new AmqpException("The header size is:" + nextHeaderSize + ",This version does not support huge array.");
		}

		byte[] header = new byte[(int) nextHeaderSize];
		readFully(header, 0, (int) nextHeaderSize);
		if (computeCrcOfAll(header) != nextHeaderCRC)
		{
			throwFormatErrorWithMessage("Next header invalid");
		}
		// From here on readByte serves the next header from memory.
		setBuffer(header, (int) nextHeaderSize);
	}

	/**
	 * Replaces the current buffer and restarts reading at index 0; limit bounds how much of it
	 * readByte will return.
	 */
	private void setBuffer(byte[] buffer, int limit)
	{
		bufferPos = 0;
		bufferLimit = limit;
		this.buffer = buffer;
	}

	/**
	 * Order matters: signature header, optional encoded-header replacement, optional archive
	 * properties and additional streams, main streams info, then files info, each gated by the
	 * next property id read. Pack stream offsets are then laid out back to back from 32, and files
	 * are distributed over folders.
	 */
	public void readDatabase() throws AmqpException
	{
		LongList unpackSizes;
		BitVector unpackCRCsDefined;
		IntList unpackCRCs;
		LongList packSizes;
		BitVector packCRCsDefined;
		IntList packCRCs;
		IntList numUnpackStreamsInFolders;

		readSignatureHeader();
		int nid = readIntNumber();

		// A first id of -1 ends parsing with all lists still empty.
		if (nid == -1)
		{
			return;
		}

		ExternalDataList externalData = new ExternalDataList();

		if (nid != 1)
		{
			// header is stored encoded
			packedHeader = true;
			// readEncodedHeader swaps the buffer for the decoded header; the readIntNumber after
			// it consumes that header's leading id so the next read starts at its properties.
			readEncodedHeader(32l, 0l, externalData);
			readIntNumber();
		}
		else
		{
			packedHeader = false;
			encryptedHeader = false;
		}

		nid = readIntNumber();
		if (nid == 2)
		{
			skipArchiveProperties();
			nid = readIntNumber();
		}
		if (nid == 3)
		{
			readEncodedHeader(0l, 0l, externalData);
			nid = readIntNumber();
		}
		unpackSizes = new LongList();
		unpackCRCsDefined = new BitVector();
		unpackCRCs = new IntList();
		packSizes = new LongList();
		packCRCsDefined = new BitVector();
		packCRCs = new IntList();

		numUnpackStreamsInFolders = new IntList();

		if (nid == 4)
		{
			readStreamsInfo(externalData, 0l, packSizes, packCRCsDefined, packCRCs, folders, numUnpackStreamsInFolders, unpackSizes, unpackCRCsDefined,
					unpackCRCs);
			// Pack streams are assumed to follow each other directly after the start header.
			// Example: sizes 100 and 50 give offsets 32 and 132.
			long dataOffset = 32l;
			for (int i = 0; i < packSizes.size(); i++)
			{
				PackStreamInfo packStreamInfo = new PackStreamInfo();
				packStreamInfo.offset = dataOffset;
				packStreamInfo.size = packSizes.get(i);
				packStreamInfo.crc = packCRCs.get(i);
				dataOffset += packStreamInfo.size;
				packStreams.add(packStreamInfo);
			}

			// Folders take consecutive pack streams in order. Example: folder 0 with two packed
			// streams gets entries 0 and 1, and folder 1 with one gets entry 2.
			for (int i = 0, packIndex = 0; i < folders.size(); i++)
			{
				Folder folder = folders.get(i);
				folder.numUnpackStreams = numUnpackStreamsInFolders.get(i);
				folder.folderPackStreams = new PackStreamList();
				for (int j = 0; j < folder.packedStreams.size(); j++)
				{
					folder.folderPackStreams.add(packStreams.get(packIndex + j));
				}
				packIndex += folder.packedStreams.size();
			}
			nid = readIntNumber();
		}
		IntList folderProperties = new IntList();
		// An id of 0 here means the header has no files section.
		if (nid == 0)
		{
			return;
		}
		if (nid != 5)
		{
			throwFormatError();
		}

		// folderProperties collects the ids seen, starting with 6 and 10 when those lists are
		// non-empty; readFilesInfo adds to it.
		if (!packSizes.isEmpty())
		{
			folderProperties.add(6);
		}
		if (!unpackCRCs.isEmpty())
		{
			folderProperties.add(10);
		}

		readFilesInfo(files, folderProperties, unpackSizes, unpackCRCs, unpackCRCsDefined, externalData);

		// assign files to folders
		int filesIndex = 0;
		Folder folder = null;
		// Each folder claims numUnpackStreams files that have a stream, in file order. Files
		// without a stream get an index and the current folder's encryption flag but no slot.
		// Example: a folder with 2 streams and files A (stream), B (no stream), C (stream) gets
		// fileIndexes 0 and 2.
		for (int i = 0; i < folders.size() && filesIndex < files.size(); i++)
		{
			folder = folders.get(i);
			int j = 0;
			while (j < folder.numUnpackStreams && filesIndex < files.size())
			{
				FileEntry xfile = files.getItem(filesIndex);
				xfile.index = filesIndex;
				xfile.encrypted = folder.isEncrypted();
				if (!xfile.hasStream())
				{
					// files without a stream do not count towards the folder's streams
					filesIndex++;
					continue;
				}
				folder.fileIndexes.add(filesIndex);
				j++;
				filesIndex++;
			}
		}
	}

	/**
	 * Each nonzero id is handed to skipProperty, which consumes nothing, so the loop relies on the
	 * next read being another id or 0.
	 */
	private void skipArchiveProperties()
	{
		while (true)
		{
			int nid = readIntNumber();
			if (nid == 0)
			{
				break;
			}
			skipProperty();
		}
	}

	/**
	 * A zero flag byte keeps reading from the current source. Otherwise the data at the given
	 * index becomes the new buffer; index 0 and indexes past the list are rejected.
	 */
	private void readExternalData(ExternalDataList externalData)
	{
		boolean defined = readByte() != 0;
		if (defined)
		{
			int index = readCount();
			if (index <= 0 || index >= externalData.size())
			{
				throwFormatErrorWithMessage("Read External part data error");
			}
			setBuffer(externalData.get(index), externalData.get(index).length);
		}
	}

	/**
	 * Reads the file list: creates numFilesIn entries, applies each property block by id until id
	 * 0, then fills sizes and CRCs from the unpack lists.
	 */
	private void readFilesInfo(FileEntryList files, IntList folderProperties, LongList unpackSizes, IntList unpackCRCs, BitVector unpackCRCsDefined,
			ExternalDataList externalData)
	{
		files.clear();
		int numFilesIn = readCount();
		// Each file needs at least one bit of header data beyond what the unpack sizes cover,
		// which caps the count before any entries are allocated.
		if ((long) numFilesIn > unpackSizes.size() + 8 * remainingBytes())
		{
			throwFormatError();
		}

		for (int i = 0; i < numFilesIn; i++)
		{
			files.add(new FileEntry());
		}

		folderProperties.add(9);
		BitVector emptyStreams = new BitVector();
		setBits(emptyStreams, numFilesIn, false);

		BitVector emptyFiles = new BitVector();
		BitVector antiFiles = new BitVector();
		int numEmptyStreams = 0;

		while (true)
		{
			int tid = readIntNumber();
			if (tid == 0)
			{
				break;
			}

			// Every property carries a byte size, checked against what is left. Handled ids parse
			// their own content, and only unhandled ones are skipped by that size.
			long size = readNumber();
			if (size < 0 || size > remainingBytes())
			{
				throwFormatError();
			}

			boolean addIntoFolder = true;
			boolean success = true;
			// Ids above 0x40000000 are never interpreted and are skipped by size.
			if (tid > 0x40000000)
			{
				success = false;
			}
			else
			{
				switch (tid)
				{
				case 14: // empty streams
				{
					addIntoFolder = true;
					readBitVector(numFilesIn, emptyStreams);
					for (int i = 0; i < emptyStreams.size(); i++)
					{
						if (emptyStreams.get(i))
						{
							numEmptyStreams++;
						}
					}
					// Empty-file and anti bits are indexed only over empty-stream files, so both
					// vectors are sized to that count.
					setBits(emptyFiles, numEmptyStreams, false);
					setBits(antiFiles, numEmptyStreams, false);
					break;
				}
				case 15: // empty files
				{
					addIntoFolder = true;
					readBitVector(numEmptyStreams, emptyFiles);
					break;
				}
				case 16: // anti items
				{
					addIntoFolder = true;
					readBitVector(numEmptyStreams, antiFiles);
					break;
				}
				case 17: // names
				{
					addIntoFolder = true;
					readExternalData(externalData);
					for (int i = 0; i < files.size(); i++)
					{
						FileEntry file = files.getItem(i);
						// Names are read one after another for every file, from the external
						// buffer if readExternalData switched to one.
						file.name = this.readName();
					}
					break;
				}
				case 18: // creation times
				{
					addIntoFolder = true;
					LongList fileTimes = new LongList();
					readNumbers(externalData, fileTimes, numFilesIn);
					for (int i = 0; i < numFilesIn; i++)
					{
						files.getItem(i).creationTime = FileEntry.fromFileTime(fileTimes.get(i));
					}
					break;
				}
				case 19: // access times
				{
					addIntoFolder = true;
					LongList fileTimes = new LongList();
					readNumbers(externalData, fileTimes, numFilesIn);
					for (int i = 0; i < numFilesIn; i++)
					{
						files.getItem(i).accessTime = FileEntry.fromFileTime(fileTimes.get(i));
					}
					break;
				}
				case 20: // modification times
				{
					addIntoFolder = true;
					LongList fileTimes = new LongList();
					readNumbers(externalData, fileTimes, numFilesIn);
					for (int i = 0; i < numFilesIn; i++)
					{
						files.getItem(i).modifiedTime = FileEntry.fromFileTime(fileTimes.get(i));
					}
					break;
				}
				case 21: // attributes
				{
					addIntoFolder = true;
					BitVector attrAllDefined = new BitVector();
					readOptionalBitVector(files.size(), attrAllDefined);
					readExternalData(externalData);
					for (int i = 0; i < numFilesIn; i++)
					{
						FileEntry file = files.getItem(i);
						file.hasAttributes = attrAllDefined.get(i);
						if (file.hasAttributes)
						{
							// Attributes are a 4-byte little-endian value, so the CRC reader is
							// reused for them.
							file.attributes = readCrc();
						}
					}
					break;
				}
				case 24: // start positions
				{
					addIntoFolder = true;
					LongList startPos = new LongList();
					readNumbers(externalData, startPos, numFilesIn);
					for (int i = 0; i < numFilesIn; i++)
					{
						files.getItem(i).startPos = startPos.get(i);
					}
					break;
				}
				case 25: // padding, must be zero
				{
					addIntoFolder = false;
					// Padding is consumed byte by byte, and any nonzero byte is a format error.
					for (long i = 0; i < size; i++)
					{
						if (readByte() != 0)
						{
							throwFormatError();
						}
					}
					break;
				}

				default:
				{
					addIntoFolder = false;
					success = false;
					break;
				}
				}
			}

			if (success)
			{
				if (addIntoFolder)
				{
					folderProperties.add(tid);
				}
			}
			else
			{
				// Unknown properties are stepped over by their declared size, so later properties
				// still line up.
				skipBytes(size);
			}
		}

		int emptyFileIndex = 0;
		int nonEmptyFileIndex = 0;
		int nextFolderPackStreamIndex = 0;

		int emptyStreamCounter = 0;
		for (int i = 0; i < numEmptyStreams; i++)
		{
			if (antiFiles.get(i))
			{
				emptyStreamCounter++;
			}
		}

		// Files with a stream take sizes and CRCs in order from the unpack lists; empty-stream
		// files get size 0 and no CRC. Example: emptyStreams 0,1,0 and emptyFiles 0 give file 0
		// unpackSizes[0], file 1 a directory, and file 2 unpackSizes[1].
		for (int i = 0; i < numFilesIn; i++)
		{
			FileEntry file = files.getItem(i);
			if (!emptyStreams.get(i))
			{
				file.isDir = false;
				file.size = unpackSizes.get(nextFolderPackStreamIndex);
				file.crc = unpackCRCs.get(nextFolderPackStreamIndex);
				file.hasCrc = unpackCRCsDefined.get(nextFolderPackStreamIndex);
				nextFolderPackStreamIndex++;
			}
			else
			{
				// An empty-stream file is a directory unless its empty-file bit is set.
				file.isDir = !emptyFiles.get(emptyFileIndex);
				boolean isAnti = antiFiles.get(emptyFileIndex);
				emptyFileIndex++;
				file.size = 0;
				file.hasCrc = false;
			}
		}
	}

	private void throwFormatError() throws AmqpException
	{
		throw new AmqpException("Format invalid");
	}

	private void throwFormatErrorWithMessage(String message) throws AmqpException
	{
		throw new AmqpException("Format invalid:" + message);
	}

	/**
	 * Dispatches the pack info, unpack info and substreams sections until id 0. It returns the
	 * pack position from pack info, or 0 when that section is absent; ids over 0x40000000 or
	 * unknown ids fail.
	 */
	private long readStreamsInfo(ExternalDataList externalData, long dataOffset, LongList packSizes, BitVector packCRCsDefined, IntList packCRCs,
			FolderList folders, IntList numUnpackStreamsInFolders, LongList unpackSizes, BitVector unpackCRCsDefined, IntList unpackCRCs)
	{
		long packPos = 0;
		while (true)
		{
			int nid = readIntNumber();
			if (nid > 0x40000000)
			{
				throwFormatError();
			}
			switch (nid)
			{
			case 0:
			{
				return packPos;
			}
			case 6:
			{
				packPos = readPackInfo(dataOffset, packSizes, packCRCsDefined, packCRCs);
				break;
			}
			case 7:
			{
				readUnpackInfo(externalData, folders);
				break;
			}
			case 8:
			{
				readSubStreamsInfo(folders, numUnpackStreamsInFolders, unpackSizes, unpackCRCsDefined, unpackCRCs);
				break;
			}
			default:
			{
				throwFormatError();
			}
			}
		}
	}

	/**
	 * Fills per-folder substream counts, the size of each unpacked stream and the CRC of each
	 * unpacked stream, in folder order.
	 */
	private void readSubStreamsInfo(FolderList folders, IntList numUnpackStreamsInFolders, LongList unpackSizes, BitVector unpackCRCsDefined,
			IntList unpackCRCs)
	{
		numUnpackStreamsInFolders.clear();
		int nid;
		while (true)
		{
			nid = readIntNumber();

			// The counts block has one count per folder; after it the loop keeps reading ids until
			// it meets sizes (9), digests (10) or the end (0).
			if (nid == 13)
			{
				for (int i = 0; i < folders.size(); i++)
				{
					numUnpackStreamsInFolders.add(readCount());
				}
				continue;
			}
			else if (nid == 10 || nid == 9 || nid == 0)
			{
				break;
			}
			skipProperty();
		}

		// Without a counts block every folder holds exactly one unpacked stream.
		if (numUnpackStreamsInFolders.isEmpty())
		{
			for (int i = 0; i < folders.size(); i++)
			{
				numUnpackStreamsInFolders.add(1);
			}
		}

		for (int i = 0; i < numUnpackStreamsInFolders.size(); i++)
		{
			int numSubStreams = numUnpackStreamsInFolders.get(i);
			if (numSubStreams == 0)
			{
				continue;
			}
			long sum = 0;
			// For n substreams only n-1 sizes are stored; the last is the folder's unpack size
			// minus their sum. Example: unpack size 100, three substreams, sizes 30 and 50, giving
			// a last size of 20.
			for (int j = 1; j < numSubStreams; j++)
			{
				if (nid == 9)
				{
					long size = readNumber();
					unpackSizes.add(size);
					sum += size;
				}
			}
			unpackSizes.add(folders.get(i).getUnpackSize() - sum);
		}

		if (nid == 9)
		{
			nid = readIntNumber();
		}

		int numDigests = 0;
		int numDigestsTotal = 0;
		for (int i = 0; i < folders.size(); i++)
		{
			int numSubStreams = numUnpackStreamsInFolders.get(i);
			// A folder with one substream and its own CRC reuses that CRC, so only the other
			// folders' substreams need stored digests. Example: counts 1 (with CRC) and 3 give
			// numDigests 3 and numDigestsTotal 4.
			if (numSubStreams != 1 || !folders.get(i).hasCrc)
			{
				numDigests += numSubStreams;
			}
			numDigestsTotal += numSubStreams;
		}
		while (true)
		{
			if (nid == 10)
			{
				BitVector digestsDefined = new BitVector();
				IntList digests = new IntList();
				readDigests(numDigests, digestsDefined, digests);
				int digestIndex = 0;
				for (int i = 0; i < folders.size(); i++)
				{
					int numSubStreams = numUnpackStreamsInFolders.get(i);
					Folder folder = folders.get(i);
					if (numSubStreams == 1 && folder.hasCrc)
					{
						unpackCRCsDefined.add(true);
						unpackCRCs.add(folder.crc);
					}
					else
					{
						for (int j = 0; j < numSubStreams; j++, digestIndex++)
						{
							unpackCRCsDefined.add(digestsDefined.get(digestIndex));
							unpackCRCs.add(digests.get(digestIndex));
						}
					}
				}
			}
			else if (nid == 0)
			{
				// When no CRC was defined at all, the lists are padded to one false/zero entry per
				// unpacked stream so later index lookups stay in range.
				if (!unpackCRCsDefined.any())
				{
					setBits(unpackCRCsDefined, numDigestsTotal, false);
					unpackCRCs.clear();
					for (int i = 0; i < numDigestsTotal; i++)
					{
						unpackCRCs.add(0);
					}
				}
				return;
			}
			else
			{
				skipProperty();
			}
			nid = readIntNumber();
		}
	}

	/**
	 * Reads the pack position, the packed stream count, the sizes after id 9, and optional digests
	 * after id 10, up to id 0. If no digest is defined, one zero CRC per stream is added.
	 */
	private long readPackInfo(long dataOffset, LongList packSizes, BitVector packCRCsDefined, IntList packCRCs)
	{
		long packPos = readNumber();
		int numPackedStreams = readCount();
		// Each stream needs at least a byte of size data, which bounds the count against what
		// remains.
		if (numPackedStreams > remainingBytes())
		{
			throwFormatError();
		}
		skipUntil(9);
		packSizes.clear();
		for (int i = 0; i < numPackedStreams; i++)
		{
			packSizes.add(readNumber());
		}
		while (true)
		{
			int nid = readIntNumber();
			if (nid == 0)
			{
				break;
			}
			if (nid == 10)
			{
				readDigests(numPackedStreams, packCRCsDefined, packCRCs);
			}
			else
			{
				skipProperty();
			}
		}
		if (!packCRCsDefined.any())
		{
			setBits(packCRCsDefined, numPackedStreams, false);
			packCRCs.clear();
			for (int i = 0; i < numPackedStreams; i++)
			{
				packCRCs.add(0);
			}
		}
		return packPos;
	}

	/**
	 * Reads the folder definitions after id 11, one size per coder output stream after id 12, and
	 * optional per-folder CRCs after id 10.
	 */
	private void readUnpackInfo(ExternalDataList externalData, FolderList folders)
	{
		skipUntil(11);
		int numFolders = readCount();
		// with external
		readExternalData(externalData);
		folders.clear();
		for (int i = 0; i < numFolders; i++)
		{
			Folder folder = new Folder();
			folders.add(folder);
			readFolder(folder);
		}
		skipUntil(12);
		for (int i = 0; i < numFolders; i++)
		{
			Folder folder = folders.get(i);
			int numOutStreams = folder.getNumOutStreams();
			// getNumOutStreams sets how many sizes belong to each folder, and the sizes follow
			// each other in folder order.
			for (int j = 0; j < numOutStreams; j++)
			{
				folder.unpackSizes.add(readNumber());
			}
		}
		readUnpackInfoInner: while (true)
		{
			int id = readIntNumber();
			switch (id)
			{
			case 0:
			{
				break readUnpackInfoInner;
			}
			case 10:
			{
				BitVector crcsDefined = new BitVector();
				IntList crcs = new IntList();
				readDigests(numFolders, crcsDefined, crcs);
				for (int i = 0; i < numFolders; i++)
				{
					Folder folder = folders.get(i);
					folder.hasCrc = crcsDefined.get(i);
					folder.crc = crcs.get(i);
				}
				break;
			}
			default:
			{
				skipProperty();
				break;
			}
			}
		}
	}

	/**
	 * Parses a streams info describing where the packed header lives, reads that data into memory
	 * and decodes it through the first folder. The decoded bytes become the new buffer. startPos
	 * is where pack positions are counted from; readDatabase passes 32.
	 */
	private long readEncodedHeader(long startPos, long dataOffset, ExternalDataList externalData) throws AmqpException
	{
		LongList packSizes = new LongList();
		BitVector packCRCsDefined = new BitVector();
		IntList packCRCs = new IntList();
		FolderList folders = new FolderList();

		// The counts, sizes and CRC lists for unpacked streams are throwaway; only the folder and
		// the pack data are used here.
		long packPos = readStreamsInfo(null, dataOffset, packSizes, packCRCsDefined, packCRCs, folders, new IntList(), new LongList(), new BitVector(),
				new IntList());
		Folder folder = folders.get(0);

		PackStreamList dataVector = new PackStreamList();
		// Offsets here start at 0 because the packed bytes are copied into tmpArray and decoded
		// from that array, not from the archive stream.
		long dataOffsetInner = 0l;
		for (int i = 0; i < packSizes.size(); i++)
		{
			PackStreamInfo packStreamInfo = new PackStreamInfo();
			packStreamInfo.offset = dataOffsetInner;
			packStreamInfo.size = packSizes.get(i);
			packStreamInfo.crc = packCRCs.get(i);
			dataOffsetInner += packStreamInfo.size;
			dataVector.add(packStreamInfo);
		}

		this.encryptedHeader = folder.isEncrypted();
		folder.numUnpackStreams = 1;

		long packSize = packSizes.get(0);
		try
		{
			// The pack must be non-negative, fit in an int array, and end inside the stream
			// counted from startPos + packPos.
			if (packPos < 0 || packSize < 0 || packSize > Integer.MAX_VALUE || packSize > this.stream.length() - (startPos + packPos))
			{
				throwFormatErrorWithMessage("Pack size invalid");
			}
		}
		catch (IOException e)
		{
			throw new AmqpException(e);
		}

		byte[] tmpArray = new byte[(int) packSize];
		RangeInputStream inputStream = new RangeInputStream(this.stream, startPos + packPos, packSize);

		inputStream.read(tmpArray, 0, tmpArray.length);
		ArchiveInput headerStream = null;
		try
		{
			headerStream = new ArchiveInput(tmpArray);
		}
		catch (IOException e)
		{
			throw new AmqpException(e);
		}

		// Flight mode with no provider makes prepareCoders use only this archive's password.
		prepareCoders(folder, 0, null, true, password);
		ByteOutputBuffer outputStream = new ByteOutputBuffer("");
		decodeFolder(folder, dataVector, "", headerStream, outputStream);

		byte[] decompressedHeader = outputStream.toByteArray();

		// The decoded header is checked against the folder CRC only when one was stored.
		if (folder.hasCrc)
		{
			Crc32 crc = new Crc32();
			crc.reset();
			crc.update(decompressedHeader, 0, (int) outputStream.size());
			if ((crc.getValue() & 0xFFFFFFFF) != (folder.crc & 0xFFFFFFFF))
			{
				throw new AmqpException(253, "Decompressed header CRC failed.");
			}
		}
		setBuffer(decompressedHeader, decompressedHeader.length);
		return packPos;
	}

	/**
	 * Each coder entry starts with a flag byte: the low 4 bits are the id length, 0x10 means
	 * explicit in/out stream counts follow, 0x20 means a properties block follows, and 0x80 is
	 * refused.
	 */
	private void readFolder(Folder folder)
	{
		int numCoders = readCount();

		folder.coderInfos.clear();

		int numInStreamsTotal = 0;
		int numOutStreamsTotal = 0;

		for (int i = 0; i < numCoders; i++)
		{
			int mainByte = readByte();
			// IDVal holds up to 15 bytes, the most the 4-bit length can give, so readFully always
			// fits; lengths over 8 are rejected next because the id must fit a long.
			int idSize = (mainByte & 0xF);
			byte[] IDVal = new byte[15];
			readFully(IDVal, 0, idSize);
			if (idSize > 8)
			{
				throwFormatError();
			}
			// method id is stored big-endian
			long id = 0;
			for (int j = 0; j < idSize; j++)
			{
				// The first id byte is the most significant. Example: bytes 0x12 0x34 give 0x1234.
				id |= (IDVal[idSize - 1 - j] & 0xFFL) << (8 * j);
			}
			CoderInfo coder = CoderInfo.forId(id);
			folder.coderInfos.add(coder);
			if ((mainByte & 0x10) != 0)
			{
				coder.numInStreams = readCount();
				coder.numOutStreams = readCount();
			}
			else
			{
				coder.numInStreams = 1;
				coder.numOutStreams = 1;
			}
			if ((mainByte & 0x20) != 0)
			{
				int propertiesSize = readCount();
				if (propertiesSize > remainingBytes())
				{
					throwFormatError();
				}
				coder.properties = new byte[propertiesSize];
				readFully(coder.properties, 0, propertiesSize);
			}
			if ((mainByte & 0x80) != 0)
			{
				throwFormatError();
			}
			numInStreamsTotal += coder.numInStreams;
			numOutStreamsTotal += coder.numOutStreams;
		}

		// All output streams but one are bound to an input stream, leaving one folder output.
		int numBindPairs = numOutStreamsTotal - 1;

		folder.bindPairs.clear();

		for (int i = 0; i < numBindPairs; i++)
		{
			BindPair bindPair = new BindPair();
			bindPair.inIndex = readCount();
			bindPair.outIndex = readCount();
			folder.bindPairs.add(bindPair);
		}

		if (numInStreamsTotal < numBindPairs)
		{
			throwFormatError();
		}

		// Inputs left without a bind pair are fed from pack streams. Example: 4 inputs and 2
		// outputs give 1 bind pair and 3 packed streams, whose indexes are read explicitly.
		int numPackedStreams = numInStreamsTotal - numBindPairs;

		folder.packedStreams.clear();
		// With a single packed stream its index is not stored; it is the first input with no bind
		// pair, and a folder with none fails.
		if (numPackedStreams == 1)
		{
			int i;
			for (i = 0; i < numInStreamsTotal; i++)
			{
				if (folder.findBindPairForInStream(i) < 0)
				{
					folder.packedStreams.add(i);
					break;
				}
			}
			if (folder.packedStreams.size() != 1)
			{
				throwFormatError();
			}
		}
		else
		{
			for (int i = 0; i < numPackedStreams; i++)
			{
				folder.packedStreams.add(readCount());
			}
		}
	}

	/**
	 * Clears the vector first, so the result always holds exactly numItems copies of value.
	 */
	private static void setBits(BitVector bitVector, int numItems, boolean value)
	{
		bitVector.clear();
		for (int i = 0; i < numItems; i++)
		{
			bitVector.add(value);
		}
	}

	/**
	 * Little-endian: byte at offset is the low byte.
	 */
	private static int readUInt16(byte[] buffer, int offset)
	{
		int res = 0;
		for (int i = 0; i < 2; i++)
		{
			res |= ((buffer[offset + i]) & 0xFF) << (8 * i);
		}
		return res;
	}

	private static int readUInt32(byte[] buffer, int offset)
	{
		int res = 0;
		for (int i = 0; i < 4; i++)
		{
			res |= ((buffer[offset + i]) & 0xFF) << (8 * i);
		}
		return res;
	}

	/**
	 * The low word is masked as a long so its sign bit is not extended; any sign extension of the
	 * high word is shifted out.
	 */
	private static long readUInt64(byte[] buffer, int offset)
	{
		return ((long) (readUInt32(buffer, offset + 4) & 0xFFFFFFFF) << 32) | (readUInt32(buffer, offset) & 0xFFFFFFFFL);
	}

	/**
	 * Items whose defined bit is clear get 0; defined ones take an 8-byte little-endian value,
	 * read after any switch to external data.
	 */
	private void readNumbers(ExternalDataList externalData, LongList values, int numItems)
	{
		BitVector defined = new BitVector();
		readOptionalBitVector(numItems, defined);
		readExternalData(externalData);
		for (int i = 0; i < numItems; i++)
		{
			long v = 0;
			if (defined.get(i))
			{
				v = readLong();
			}
			values.add(v);
		}
	}

	/**
	 * Bits are taken most significant first, starting a new byte every 8 items. Example: byte 0xA0
	 * with 3 items gives true, false, true.
	 */
	private void readBitVector(int numItems, BitVector bitVector)
	{
		bitVector.clear();
		int b = 0, mask = 0;
		for (int i = 0; i < numItems; i++)
		{
			if (mask == 0)
			{
				b = readByte();
				mask = 0x80;
			}
			bitVector.add((b & mask) != 0);
			mask >>= 1;
		}
	}

	/**
	 * Items whose defined bit is clear get CRC 0, so the list always has numItems entries aligned
	 * with the bit vector.
	 */
	private void readDigests(int numItems, BitVector bitVector, IntList digestUInt32s)
	{
		readOptionalBitVector(numItems, bitVector);
		digestUInt32s.clear();
		for (int i = 0; i < numItems; i++)
		{
			int value = 0;
			if (bitVector.get(i))
			{
				value = readCrc();
			}
			digestUInt32s.add(value);
		}
	}

	/**
	 * Each non-matching id is followed by exactly one discarded byte before the next id is read;
	 * reaching id 0 first is a format error.
	 */
	private void skipUntil(int propertyToFind)
	{
		while (true)
		{
			int propertyID = readIntNumber();
			if (propertyID == propertyToFind)
			{
				return;
			}
			if (propertyID == 0)
			{
				throwFormatError();
			}
			readByte();
		}

	};

	private void skipProperty()
	{
		// intentionally does nothing
	};

	/**
	 * Goes through readByte so the buffer-to-stream handoff still applies part way through.
	 */
	private void skipBytes(long size)
	{
		for (long l = 0; l < size; l++)
		{
			readByte();
		}
	}

	/**
	 * A zero leading byte means an explicit bit vector follows; any other value marks all items as
	 * defined without reading further.
	 */
	private void readOptionalBitVector(int numItems, BitVector bitVector)
	{
		boolean allAreDefined = readByte() == 0;
		if (allAreDefined)
		{
			readBitVector(numItems, bitVector);
		}
		else
		{
			bitVector.clear();
			for (int i = 0; i < numItems; i++)
			{
				bitVector.add(true);
			}
		}
	}

	/**
	 * Reads 2-byte little-endian units up to a zero unit, one char each, so surrogate pairs pass
	 * through as two chars.
	 */
	private String readName()
	{
		StringBuffer buffer = new StringBuffer();
		byte[] oneChar = new byte[2];
		while (true)
		{
			readFully(oneChar, 0, oneChar.length);
			int value = readUInt16(oneChar, 0);
			if (value == 0)
			{
				break;
			}
			buffer.append((char) value);
		}
		return buffer.toString();
	}

	/**
	 * Values above int range are truncated by the cast; readCount is the checked variant.
	 */
	private int readIntNumber()
	{
		return (int) readNumber();
	}

	private int readCount()
	{

		// A value with the top bit set is negative as a long and is rejected here along with
		// anything above Integer.MAX_VALUE.
		long count = readNumber();
		if (count < 0 || count > Integer.MAX_VALUE)
		{
			throwFormatError();
		}
		return (int) count;
	}

	/**
	 * Counts what the current source still holds: the buffer up to its limit, or the stream from
	 * its position to its end.
	 */
	private long remainingBytes()
	{
		if ((buffer != null) && (buffer.length > 0))
		{
			return bufferLimit - bufferPos;
		}
		try
		{
			return stream.length() - stream.position();
		}
		catch (IOException exception)
		{
			throw new AmqpException(exception);
		}
	}

	/**
	 * The leading 1-bits of the first byte give how many little-endian bytes follow; the first
	 * byte's remaining low bits become the top part. Example: 0x81 then 0x20 gives 0x20 from the
	 * extra byte plus (0x81 & 0x3F) << 8, that is 0x120. A first byte of 0xFF takes eight extra
	 * bytes and adds no high part.
	 */
	private long readNumber()
	{
		int firstByte = readByte();
		int mask = 0x80;
		long value = 0;
		for (int i = 0; i < 8; i++)
		{
			if ((firstByte & mask) == 0)
			{
				long highPart = firstByte & (mask - 1);
				value += (highPart << (8 * i));
				break;
			}
			value |= ((long) readByte() << (8 * i));
			mask >>= 1;
		}
		return value;
	}

	private int readCrc()
	{
		byte[] b = new byte[4];
		readFully(b, 0, 4);
		return readUInt32(b, 0);
	}

	private long readLong()
	{
		byte[] b = new byte[8];
		readFully(b, 0, 8);
		return readUInt64(b, 0);
	}

	/**
	 * Read bytes to array
	 * 
	 * @param b
	 *            buffer
	 * @param offset
	 *            offset
	 * @param length
	 *            length
	 * @return count of bytes
	 * @throws AmqpException
	 *             for input IO exception
	 */
	private int readFully(byte[] b, int offset, int length) throws AmqpException
	{
		// Stops at the end of b rather than failing, and the count tells how many bytes were
		// stored.
		int count = 0;
		for (int i = 0; i < length; i++)
		{
			if (offset + i >= b.length)
			{
				break;
			}
			b[offset + i] = (byte) readByte();
			count++;
		}
		return count;
	}

	/**
	 * Read byte from the header buffer, or from the stream when no buffer is set
	 * 
	 * @return integer value
	 * @throws AmqpException
	 *             for input IO exception
	 */
	private int readByte() throws AmqpException
	{
		// With no buffer the byte comes from the stream, masked to 0..255.
		if ((buffer == null) || (buffer.length <= 0))
		{
			try
			{
				return stream.read() & 0xFF;
			}
			catch (IOException exception)
			{
				throw new AmqpException(exception);
			}
		}
		byte readByte = buffer[bufferPos];
		bufferPos++;
		// Once the last byte up to the limit is taken, the buffer is dropped, so the next read
		// comes from the stream.
		if (bufferPos >= buffer.length || bufferPos >= bufferLimit)
		{
			buffer = null;
			bufferPos = 0;
			bufferLimit = 0;
		}
		return (readByte) & 0xFF;
	}
}
