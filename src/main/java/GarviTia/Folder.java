/*
 * Holds one folder's coder layout as parsed lists and answers questions about it: whether any
 * coder is the encrypted one, how many output streams the coders have, which bind pair feeds a
 * given input stream, and which output stream is the final result.
 */
package GarviTia;

import java.util.ArrayList;
import java.util.List;

/**
 * A 7z folder: coders joined by bind pairs, the packed streams they read and the sizes they write.
 */
class Folder
{
	public List<Coder> coderInstances = new ArrayList<>();
	public List<CoderInfo> coderInfos = new ArrayList<>();
	public List<BindPair> bindPairs = new ArrayList<>();
	public IntList packedStreams = new IntList();
	public IntList fileIndexes = new IntList();
	public LongList unpackSizes = new LongList();
	public PackStreamList folderPackStreams;
	public int numUnpackStreams;
	public boolean hasCrc;
	public int crc;

	public boolean isEncrypted()
	{
		for (CoderInfo coderInfo : coderInfos)
		{
			if (coderInfo.methodId == EncryptedCoder.METHOD_ID)
			{
				return true;
			}
		}
		return false;
	}

	public int getNumOutStreams()
	{
		int count = 0;
		for (CoderInfo coderInfo : coderInfos)
		{
			count += coderInfo.numOutStreams;
		}
		return count;
	}

	public int findBindPairForInStream(int inStreamIndex)
	{
		for (int i = 0; i < bindPairs.size(); i++)
		{
			if (bindPairs.get(i).inIndex == inStreamIndex)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The output stream that no bind pair consumes: the folder's result.
	 */
	public int findMainOutStream()
	{
		// Each unpackSizes entry is one output stream; the first that no bind pair names as its
		// outIndex wins. Example: sizes [10, 20] with one pair of outIndex 1 give 0; when every
		// stream is bound the result is -1.
		for (int i = 0; i < unpackSizes.size(); i++)
		{
			int j = 0;
			while (j < bindPairs.size() && bindPairs.get(j).outIndex != i)
			{
				j++;
			}
			if (j == bindPairs.size())
			{
				return i;
			}
		}
		return -1;
	}

	public long getUnpackSize()
	{
		int mainStream = findMainOutStream();
		return mainStream < 0 ? 0 : unpackSizes.get(mainStream);
	}
}
