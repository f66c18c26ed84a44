package com.lanveto.util;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads a file written by EncryptingFileOutputStream, decrypted.
 */
public class DecryptingFileInputStream extends FilterInputStream {

	public DecryptingFileInputStream(String path, EncryptionUtil encryption) throws IOException {
		super(null);
		FileInputStream file = new FileInputStream(path);
		byte[] iv = new byte[EncryptionUtil.IV_LENGTH];
		new DataInputStream(file).readFully(iv);
		in = new CipherInputStream(file, encryption.getCipher(Cipher.DECRYPT_MODE, iv));
	}
}
