package com.lanveto.util;

import java.io.File;
import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

/**
 * A path that is either a local file or, when it begins "smb://", a file on an SMB share.
 */
public class FileX {
	private final String path;

	public FileX(String path) {
		this.path = path;
	}

	public boolean getIsSamba() {
		return path.startsWith("smb://");
	}

	public SmbFile getAsSmbFile() throws MalformedURLException {
		return new SmbFile(path);
	}

	public File getAsFile() {
		return new File(path);
	}
}
