/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): an FFmpeg error number and its text.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

public class IError {
	private final int errorNumber;

	IError(int errorNumber) {
		this.errorNumber = errorNumber;
	}

	public static IError make(int errorNumber) {
		return new IError(errorNumber);
	}

	public int getErrorNumber() {
		return errorNumber;
	}

	@Override
	public String toString() {
		byte[] text = new byte[256];
		avutil.av_strerror(errorNumber, text, text.length);
		return new String(text).trim();
	}
}
