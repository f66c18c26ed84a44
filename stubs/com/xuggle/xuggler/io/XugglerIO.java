/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): names an OutputStream by a URL that
 * ToolFactory.makeWriter takes, so the writer writes into that stream.
 */
package com.xuggle.xuggler.io;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class XugglerIO {
	private static final String PROTOCOL = "xugglerio:";
	private static final AtomicLong nextId = new AtomicLong();
	private static final Map<String, OutputStream> outputs = new ConcurrentHashMap<String, OutputStream>();

	public static String map(OutputStream output) {
		String url = PROTOCOL + nextId.incrementAndGet();
		outputs.put(url, output);
		return url;
	}

	/** The stream mapped to url, now unmapped, or null if url names none. */
	public static OutputStream unmap(String url) {
		return url.startsWith(PROTOCOL) ? outputs.remove(url) : null;
	}
}
