/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): one AVPacket read from a container.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;

public class IPacket {
	final AVPacket packet = avcodec.av_packet_alloc();

	public static IPacket make() {
		return new IPacket();
	}

	public int getStreamIndex() {
		return packet.stream_index();
	}

	public int getSize() {
		return packet.size();
	}
}
