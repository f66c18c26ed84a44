/*
 * Reads the first IV_LENGTH bytes of the file as the IV, then wraps the rest of the file in a
 * CipherInputStream built with that IV. Reads therefore return plaintext starting at the byte
 * after the IV.
 */
package com.lanveto.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads a file written by EncryptingFileOutputStream, decrypted.
 */
public class DecryptingFileInputStream extends FilterInputStream {

	public DecryptingFileInputStream(String path, EncryptionUtil encryption) throws FileNotFoundException {
		// The filtered stream can exist only after the IV has been read, so null is passed here
		// and the inherited in field is assigned at the end.
		super(null);
		FileInputStream file = new FileInputStream(path);
		byte[] iv = new byte[EncryptionUtil.IV_LENGTH];
		try {
			new DataInputStream(file).readFully(iv);
		} catch (IOException e) {
			throw new UncheckedIOException("No IV in " + path, e);
		}
		in = new CipherInputStream(file, encryption.getCipher(Cipher.DECRYPT_MODE, iv));
	}
}
