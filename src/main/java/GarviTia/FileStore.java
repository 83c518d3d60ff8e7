package GarviTia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Defines methods for the addressing, retrieving, and updating of file data stored in the provider.
 */
public interface FileStore {
	 
	/**
	 * Gets an input stream for the specified file on the data provider.
	 * @param fullPath The full path of the file to open.
	 * @param fileName The name of the file.
	 * @param binary Whether the stream should be opened in binary mode.
	 * @return The input stream used for the file data.
	 * @exception IOException Thrown by stream open.
	 * @exception SqlException Thrown by provider.
	 */
	InputStream openInputStream(String fullPath, String fileName, boolean binary) throws IOException, SqlException;
	/**
	 * Gets an output stream to use for adding data to the specified file on the provider.
	 * @param fullPath The full path of the file to open.
	 * @param fileName The name of the file.
	 * @param binary Whether the stream should be opened in binary mode.
	 * @return The output stream used for the file.
	 * @exception IOException Thrown by stream open.
	 * @exception SqlException Thrown by provider.
	 */
	OutputStream openOutputStream(String fullPath, String fileName, boolean binary) throws IOException, SqlException;
	/**
	 * Copies a file to the provider file system. 
	 * @param fullPath The path of the source file.
	 * @param destinationPath The destination path on the provider.
	 * @exception IOException Thrown by the copy operation.
	 * @exception SqlException Thrown by provider.
	 */
	void copyFile(String fullPath, String destinationPath) throws IOException, SqlException;
	/**
	 * Deletes a file on the provider file system.
	 * @param fileName The full path of the file to delete.
	 * @exception IOException Thrown by delete operation.
	 * @exception SqlException Thrown by provider.
	 */
	void deleteFile(String fileName) throws IOException, SqlException;

	/**
	 * Creates a folder on the provider file system.
	 * @param path The full path of the folder to create.
	 * @exception IOException Thrown by folder creation.
	 * @exception SqlException Thrown by provider.
	 */
	void createFolder(String path) throws IOException, SqlException;

	/**
	 * Returns the listing for a given directory, or information about a single file.
	 * @param fullPath The path to list.
	 * @return The file list string.
	 * @exception IOException Thrown by the listing.
	 * @exception SqlException Thrown by provider.
	 */
	String listFiles(String fullPath) throws IOException, SqlException;

	/**
	* Returns the total size of the files at the given path.
	* @param fullPath The path to measure.
	* @return The total size.
	* @exception IOException Thrown by a file read.
	* @exception SqlException Thrown by provider.
	 */
	long getTotalSize(String fullPath) throws IOException, SqlException;

	/**
	 * The text of the file in the encoding. share is the sharing the file is opened with; Java
	 * always opens files shared, so it changes nothing.
	 */
	static String readText(Charset encoding, String path, int share) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), encoding);
	}

	/** Writes the text to the file in the encoding, appended or in place of what it held. */
	static void writeText(Charset encoding, String value, String path, int share, boolean append) throws IOException {
		Files.write(Paths.get(path), value.getBytes(encoding), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
	}
}
