/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): names an FFmpeg demuxer to read with or
 * a muxer to write with.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.global.avformat;

public class IContainerFormat {
	AVInputFormat inputFormat;
	AVOutputFormat outputFormat;

	public static IContainerFormat make() {
		return new IContainerFormat();
	}

	public int setInputFormat(String shortName) {
		inputFormat = avformat.av_find_input_format(shortName);
		return inputFormat == null ? -1 : 0;
	}

	public int setOutputFormat(String shortName, String url, String mimeType) {
		outputFormat = avformat.av_guess_format(shortName, url, mimeType);
		return outputFormat == null ? -1 : 0;
	}

	public String getInputFormatShortName() {
		return inputFormat == null ? null : inputFormat.name().getString();
	}

	public String getOutputFormatShortName() {
		return outputFormat == null ? null : outputFormat.name().getString();
	}
}
