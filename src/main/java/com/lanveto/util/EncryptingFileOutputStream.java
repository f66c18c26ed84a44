/*
 * Writes a fresh random IV in the clear at the start of the file, then routes every later write
 * through a CipherOutputStream keyed with that IV. This gives the layout that
 * DecryptingFileInputStream reads back.
 */
package com.lanveto.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Writes a file encrypted: a random IV, then the data in AES.
 */
public class EncryptingFileOutputStream extends FilterOutputStream {

	public EncryptingFileOutputStream(String path, EncryptionUtil encryption) throws FileNotFoundException {
		// The cipher stream needs the IV to be written first, so the inherited out field is set
		// only once that is done.
		super(null);
		byte[] iv = new byte[EncryptionUtil.IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		FileOutputStream file = new FileOutputStream(path);
		try {
			file.write(iv);
		} catch (IOException e) {
			throw new UncheckedIOException("Can't write to " + path, e);
		}
		out = new CipherOutputStream(file, encryption.getCipher(Cipher.ENCRYPT_MODE, iv));
	}

	/**
	 * Passes whole arrays straight through, where FilterOutputStream's own version writes them one
	 * byte at a time.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
