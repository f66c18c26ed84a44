/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): sets FFmpeg's log level.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avutil;

public class Global {
	public static void setFFmpegLoggingLevel(int level) {
		avutil.av_log_set_level(level);
	}
}
