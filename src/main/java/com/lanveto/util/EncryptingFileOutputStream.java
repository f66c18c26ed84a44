package com.lanveto.util;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Writes a file encrypted: a random IV, then the data in AES.
 */
public class EncryptingFileOutputStream extends FilterOutputStream {

	public EncryptingFileOutputStream(String path, EncryptionUtil encryption) throws IOException {
		super(null);
		byte[] iv = new byte[EncryptionUtil.IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		FileOutputStream file = new FileOutputStream(path);
		file.write(iv);
		out = new CipherOutputStream(file, encryption.getCipher(Cipher.ENCRYPT_MODE, iv));
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
