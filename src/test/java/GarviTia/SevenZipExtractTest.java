/*
 * Packs one fixed source tree with the 7zz tool under various method switches, then reads each
 * archive with SevenZipArchive and compares what it decodes with the original files. makeSource
 * builds the tree once per class, and sevenZip writes an archive per switch set and returns its
 * bytes. extract decodes folder by folder and splits each folder's output into files, so the
 * database must be read before it is called.
 */
package GarviTia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Lists and extracts archives that Debian's 7-Zip (7zz) makes.
 */
class SevenZipExtractTest
{
	@TempDir
	static Path dir;
	static Path source;

	@BeforeAll
	static void makeSource() throws Exception
	{
		source = Files.createDirectories(dir.resolve("src"));
		Files.createDirectories(source.resolve("sub"));
		Files.createDirectories(source.resolve("d"));
		StringBuilder text = new StringBuilder();
		// Twenty thousand numbered lines make a large, compressible file; the seeded random bytes
		// give a reproducible one that barely compresses.
		for (int i = 0; i < 20000; i++)
		{
			text.append("line ").append(i).append('\n');
		}
		Files.writeString(source.resolve("a.txt"), text);
		byte[] noise = new byte[30000];
		new Random(7).nextBytes(noise);
		Files.write(source.resolve("b.bin"), noise);
		Files.writeString(source.resolve("sub/c.txt"), "hi\n");
		// e.txt is empty and d is an empty directory, so the tree has six entries but only three
		// files with content.
		Files.write(source.resolve("e.txt"), new byte[0]);
	}

	static byte[] sevenZip(String switches) throws Exception
	{
		// Naming the archive by the switches' hash gives each switch set its own file.
		Path archive = dir.resolve(Math.abs(switches.hashCode()) + ".7z");
		// -bso0 and -bsp0 silence the tool's normal and progress output; with the source tree as
		// working directory, adding . stores relative names such as sub/c.txt.
		List<String> command = new ArrayList<>(List.of("7zz", "a", "-bso0", "-bsp0", archive.toString()));
		command.addAll(Arrays.asList(switches.split(" ")));
		command.add(".");
		Process process = new ProcessBuilder(command).directory(source.toFile()).inheritIO().start();
		assertEquals(0, process.waitFor());
		return Files.readAllBytes(archive);
	}

	/**
	 * Decodes every folder and cuts its output into the files' contents, checking each CRC.
	 */
	static Map<String, byte[]> extract(SevenZipArchive archive, ArchiveInput input, String password)
	{
		Map<String, byte[]> contents = new HashMap<>();
		for (Folder folder : archive.folders)
		{
			ByteOutputBuffer out = new ByteOutputBuffer("");
			SevenZipArchive.decodeFolder(folder, folder.folderPackStreams, password, input, out);
			byte[] data = out.toByteArray();
			int position = 0;
			// A folder's output is its files' contents laid end to end in fileIndexes order, so
			// position advances by each file's size.
			for (int index : folder.fileIndexes)
			{
				FileEntry file = archive.files.getItem(index);
				byte[] content = Arrays.copyOfRange(data, position, position += (int) file.size);
				Crc32 crc = new Crc32();
				crc.update(content, 0, content.length);
				assertTrue(file.hasCrc, file.name);
				assertEquals(file.crc, crc.getValue(), file.name);
				contents.put(file.name, content);
			}
		}
		return contents;
	}

	@ParameterizedTest
	@ValueSource(strings = { "-m0=LZMA2", "-m0=LZMA -mhc=off -ms=off", "-m0=BCJ -m1=LZMA", "-m0=Delta:4 -m1=LZMA2", "-m0=ARM64 -m1=LZMA2",
			"-m0=BZip2", "-m0=Deflate", "-m0=Deflate64", "-m0=Copy", "-psecret -mhe=on" })
	void extractsWhat7zzPacked(String switches) throws Exception
	{
		ArchiveInput input = new ArchiveInput(sevenZip(switches));
		SevenZipArchive archive = new SevenZipArchive(input, "secret");
		archive.readDatabase();
		// Only the switch set with -mhe encrypts the header.
		assertEquals(switches.contains("-mhe"), archive.encryptedHeader);

		Map<String, byte[]> contents = extract(archive, input, "secret");
		// The empty file has no stream, so only three names come out.
		assertEquals(3, contents.size());
		for (String name : List.of("a.txt", "b.bin", "sub/c.txt"))
		{
			assertArrayEquals(Files.readAllBytes(source.resolve(name)), contents.get(name), name);
		}
	}

	@Test
	void listsEmptyFileAndDirectories() throws Exception
	{
		SevenZipArchive archive = new SevenZipArchive(new ArchiveInput(sevenZip("-mx=1")), null);
		archive.readDatabase();
		Map<String, FileEntry> entries = new HashMap<>();
		for (int i = 0; i < archive.files.size(); i++)
		{
			entries.put(archive.files.getItem(i).name, archive.files.getItem(i));
		}
		assertEquals(6, entries.size());
		assertTrue(entries.get("d").isDir);
		assertTrue(entries.get("sub").isDir);
		FileEntry empty = entries.get("e.txt");
		assertFalse(empty.isDir || empty.hasStream());
		assertEquals(0, empty.size);
		FileEntry text = entries.get("a.txt");
		assertEquals(Files.size(source.resolve("a.txt")), text.size);
		assertEquals(Files.getLastModifiedTime(source.resolve("a.txt")).toMillis(), text.modifiedTime.getTime());
	}

	@Test
	void wrongPasswordFails() throws Exception
	{
		byte[] data = sevenZip("-psecret -mhe=on -m0=LZMA");
		// With an encrypted header, the wrong password already fails while reading the database,
		// and no password fails with 105.
		assertThrows(AmqpException.class, () -> new SevenZipArchive(new ArchiveInput(data), "wrong").readDatabase());
		AmqpException missing = assertThrows(AmqpException.class, () -> new SevenZipArchive(new ArchiveInput(data), null).readDatabase());
		assertEquals(105, missing.getCode());
	}

	@Test
	void ppmdIsUnsupported() throws Exception
	{
		ArchiveInput input = new ArchiveInput(sevenZip("-m0=PPMd"));
		SevenZipArchive archive = new SevenZipArchive(input, null);
		// Listing works for PPMd; only decoding the folder fails, with 250.
		archive.readDatabase();
		AmqpException unsupported = assertThrows(AmqpException.class, () -> extract(archive, input, null));
		assertEquals(250, unsupported.getCode());
	}
}
