/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): the stand-in writes no log of its own,
 * so the levels switched off here are only held; FFmpeg's own logging is set by
 * com.xuggle.xuggler.Global.
 */
package com.xuggle.ferry;

import java.util.EnumSet;
import java.util.Set;

public class Logger {
	public enum Level {
		LEVEL_ERROR, LEVEL_WARN, LEVEL_INFO, LEVEL_DEBUG, LEVEL_TRACE
	}

	private static final Set<Level> logging = EnumSet.allOf(Level.class);

	public static synchronized boolean setGlobalIsLogging(Level level, boolean isLogging) {
		return isLogging ? logging.add(level) : logging.remove(level);
	}
}
