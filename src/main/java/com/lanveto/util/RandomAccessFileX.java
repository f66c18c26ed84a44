/*
 * Wraps either a local random access file or a Samba one behind one set of methods, chosen once in
 * the constructor from the FileX. Every method branches on the isSamba flag to the matching
 * handle. Every I/O failure is logged as a warning and swallowed, so callers never see an
 * exception.
 */
package com.lanveto.util;

import java.io.DataOutput;
import java.io.RandomAccessFile;

import jcifs.smb.SmbRandomAccessFile;

import org.apache.log4j.Logger;

// Wrapper class for random access files. An easier interface that works for Samba files as well.
public class RandomAccessFileX {
	private static Logger logger = Logger.getLogger(RandomAccessFileX.class);
	private RandomAccessFile file;
	private SmbRandomAccessFile smbFile;
	/**
	 * Decides which of the two handles is in use; the other one stays null.
	 */
	private boolean isSamba;
	
	/**
	 * If opening fails, the exception is only logged and both handles stay null, so later calls
	 * fail inside their own catch blocks and are just logged, length returns 0 and getDataOutput
	 * returns null.
	 */
	public RandomAccessFileX(FileX fileX, String mode) {
		try {
			if (fileX.getIsSamba()) {
				this.isSamba = true;
				this.smbFile = new SmbRandomAccessFile(fileX.getAsSmbFile(), mode);
			} else {
				this.isSamba = false;
				this.file = new RandomAccessFile(fileX.getAsFile(), mode);
			}
		} catch (Exception e) {
			logger.warn("Could not create new file.", e);
		}
	}
	
	public DataOutput getDataOutput() {
		if (isSamba) {
			return this.smbFile;
		} else {
			return this.file;
		}
	}
	
	public void seek(int position) {
		try {
			if (isSamba) {
				smbFile.seek(position);
			} else {
				file.seek(position);
			}
		} catch (Exception e) {
			logger.warn("Could not seek in random access file.", e);
		}
	}
	
	/**
	 * Returns 0 on failure, which looks the same as an empty file.
	 */
	public long length() {
		try {
			if (isSamba) {
				return smbFile.length();
			} else {
				return file.length();
			}
		} catch (Exception e) {
			logger.warn("Could not get length in random access file.", e);
		}
		
		return 0;
	}
	
	public void close() {
		try {
			if (isSamba) {
				smbFile.close();
			} else {
				file.close();
			}
		} catch (Exception e) {
			logger.warn("Could not close random access file.", e);
		}
	}
	
	public void write(byte[] buffer, int offset, int length) {
		try {
			if (isSamba) {
				smbFile.write(buffer, offset, length);
			} else {
				file.write(buffer, offset, length);
			}
		} catch (Exception e) {
			logger.warn("Could not write in random access file.", e);
		}
	}
	
	public void writeByte(int i) {
		try {
			if (isSamba) {
				smbFile.writeByte(i);
			} else {
				file.writeByte(i);
			}
		} catch (Exception e) {
			logger.warn("Could not write byte in random access file.", e);
		}
	}
	
	public void write(byte[] bytes) {
		try {
			if (isSamba) {
				smbFile.write(bytes);
			} else {
				file.write(bytes);
			}
		} catch (Exception e) {
			logger.warn("Could not write in random access file.", e);
		}
	}
	
	/**
	 * RandomAccessFile.writeBytes writes only the low byte of each char, so "A" writes the single
	 * byte 0x41.
	 */
	public void writeBytes(String bytes) {
		try {
			if (isSamba) {
				smbFile.writeBytes(bytes);
			} else {
				file.writeBytes(bytes);
			}
		} catch (Exception e) {
			logger.warn("Could not write bytes in random access file.", e);
		}
	}
}
