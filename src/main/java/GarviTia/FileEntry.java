/*
 * Holds the parsed properties of one 7z entry as public fields and derives two values from them:
 * whether the entry has data, and Java dates from stored FILETIME values.
 */
package GarviTia;

import java.util.Date;

/**
 * A file or directory of a 7z archive.
 */
class FileEntry
{
	public int index;
	public String name;
	public boolean encrypted;
	public boolean isDir;
	public boolean hasCrc;
	public boolean hasAttributes;
	public Date creationTime;
	public Date accessTime;
	public Date modifiedTime;
	public int attributes;
	public int crc;
	public long size;
	public long startPos;

	/**
	 * Directories and empty files have no data in a folder.
	 */
	public boolean hasStream()
	{
		// Answers false for a size of zero or a negative size, whatever isDir says.
		return size > 0;
	}

	/**
	 * Converts a Windows FILETIME (100 ns ticks since 1601-01-01 UTC); 0, a time not stored, gives null.
	 */
	public static Date fromFileTime(long fileTime)
	{
		// Integer division by 10000 turns ticks into whole milliseconds and drops the rest, and
		// the subtraction moves the origin from 1601 to Date's 1970 origin, so a fileTime of 10000
		// gives one millisecond after the 1601 origin.
		return fileTime == 0 ? null : new Date(fileTime / 10000 - 11644473600000L);
	}
}
