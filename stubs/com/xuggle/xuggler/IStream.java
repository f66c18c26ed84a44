/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): one AVStream of a container read, or a
 * stream a writer will encode.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVStream;

public class IStream {
	final AVStream stream;
	private final IStreamCoder coder;

	IStream(AVStream stream, IStreamCoder coder) {
		this.stream = stream;
		this.coder = coder;
	}

	public IStreamCoder getStreamCoder() {
		return coder;
	}

	public long getDuration() {
		return stream.duration();
	}

	public IRational getTimeBase() {
		return new IRational(stream.time_base());
	}
}
