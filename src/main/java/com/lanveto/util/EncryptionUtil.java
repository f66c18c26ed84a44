package com.lanveto.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of recordings. The key lives in a key file (system property lanveto.keyFile,
 * default ~/.lanveto/encryption.key) and is created at random on first use.
 */
public class EncryptionUtil {
	public static final int IV_LENGTH = 16;
	private static EncryptionUtil defaultUtil;

	private final SecretKeySpec key;

	public EncryptionUtil(byte[] key) {
		this.key = new SecretKeySpec(key, "AES");
	}

	/** A file is encrypted when its name carries ".encrypted.", e.g. "12.encrypted.spx". */
	public static boolean isEncrypted(String path) {
		return new File(path).getName().contains(".encrypted.");
	}

	public static synchronized EncryptionUtil getDefault() {
		if (defaultUtil == null) try {
			File keyFile = new File(System.getProperty("lanveto.keyFile",
					System.getProperty("user.home") + File.separator + ".lanveto" + File.separator + "encryption.key"));
			if (!keyFile.exists()) {
				byte[] key = new byte[16];
				new SecureRandom().nextBytes(key);
				keyFile.getAbsoluteFile().getParentFile().mkdirs();
				Files.write(keyFile.toPath(), key);
			}
			defaultUtil = new EncryptionUtil(Files.readAllBytes(keyFile.toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException("Can't read or create the key file", e);
		}
		return defaultUtil;
	}

	/** A cipher in CTR mode, so a stream encrypts and decrypts byte by byte. */
	public Cipher getCipher(int mode, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, key, new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
