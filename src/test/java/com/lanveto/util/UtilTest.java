/*
 * These tests check three utilities. WriteableInputStream hands out the bytes written to it and
 * reports end of stream once writing is closed. RandomAccessFileX overwrites bytes at seek
 * positions, on a local file and on an SMB share; both of those tests use the writeAtPositions
 * helper. Encrypting and decrypting file streams round-trip data.
 */
package com.lanveto.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writeableInputStreamReadsWhatIsWrittenUntilClosed() throws IOException {
		WriteableInputStream in = new WriteableInputStream();
		byte[] bytes = { 1, -1 };
		// An empty write must add no byte and must not end the stream, because only closeWriting
		// ends it.
		in.write(new byte[0]);
		in.write(bytes);
		// Changing the array after the write checks that the stream kept its own copy, so the
		// first read still gives 1.
		bytes[0] = 9;
		in.closeWriting();
		assertEquals(1, in.read());
		// The byte -1 reads as 255 because read returns an unsigned value, which leaves -1 free to
		// mean end of stream.
		assertEquals(255, in.read());
		assertEquals(-1, in.read());
		// Once the stream has ended, every later read keeps giving -1.
		assertEquals(-1, in.read());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WriteableInputStream.wrapOutputStream(out).write(new byte[] { 4, 5 });
		assertArrayEquals(new byte[] { 4, 5 }, out.toByteArray());
	}

	/**
	 * The file starts as "RIFF0000". Seeking to 4 and writing 'a' and 'b' overwrites bytes 4 and
	 * 5, and writeByte then overwrites byte 6. That leaves "RIFFabc0", still 8 bytes long.
	 */
	static void writeAtPositions(FileX file) {
		RandomAccessFileX raf = new RandomAccessFileX(file, "rw");
		raf.writeBytes("RIFF0000");
		raf.seek(4);
		raf.write(new byte[] { 'a', 'b' });
		raf.writeByte('c');
		assertEquals(8, raf.length());
		raf.close();
	}

	@Test
	public void randomAccessFileWritesAtPositions() throws IOException {
		File file = new File(folder.getRoot(), "r.bin");
		writeAtPositions(new FileX(file.getPath()));
		assertEquals("RIFFabc0", new String(Files.readAllBytes(file.toPath())));
	}

	/** Needs the samba share of README (stubs/samba/smb.conf), which .ci/run starts. */
	@Test
	public void randomAccessFileWritesAtPositionsOnAnSmbShare() throws IOException {
		// The share is the local one unless the lanveto.smbShare system property names another.
		FileX file = new FileX(System.getProperty("lanveto.smbShare", "smb://127.0.0.1/lanveto/") + "r.bin");
		assertTrue(file.getIsSamba());
		writeAtPositions(file);
		try (InputStream in = file.getAsSmbFile().getInputStream()) {
			assertEquals("RIFFabc0", new String(in.readAllBytes()));
		}
	}

	@Test
	public void encryptedFileRoundTrip() throws IOException {
		String path = folder.getRoot() + "/1.encrypted.ul";
		// Whether a file counts as encrypted is judged from its name alone: ".encrypted.ul"
		// counts, and a plain ".ul" does not.
		assertTrue(EncryptionUtil.isEncrypted(path));
		assertFalse(EncryptionUtil.isEncrypted(folder.getRoot() + "/1.ul"));
		byte[] data = "some audio bytes".getBytes();
		try (OutputStream out = new EncryptingFileOutputStream(path, EncryptionUtil.getDefault())) {
			out.write(data);
		}
		// The file on disk must not hold the plaintext word.
		assertFalse(new String(Files.readAllBytes(new File(path).toPath())).contains("audio"));
		try (InputStream in = new DecryptingFileInputStream(path, EncryptionUtil.getDefault())) {
			assertArrayEquals(data, in.readAllBytes());
		}
		try {
			// A missing file must fail when the stream is constructed, not on the first read.
			new DecryptingFileInputStream(folder.getRoot() + "/missing.encrypted.ul", EncryptionUtil.getDefault());
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
