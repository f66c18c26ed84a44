/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): makes the readers, writers and viewers.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;

public class ToolFactory {
	/** url may be a file or a stream mapped by XugglerIO. */
	public static IMediaWriter makeWriter(String url) {
		return new IMediaWriter(url);
	}

	public static IMediaWriter makeWriter(String url, IMediaReader reader) {
		return new IMediaWriter(url);
	}

	public static IMediaReader makeReader(String url) {
		return new IMediaReader(url);
	}

	public static IMediaReader makeReader(IContainer container) {
		return new IMediaReader(container);
	}

	public static IMediaViewer makeViewer(IMediaViewer.Mode mode) {
		return new IMediaViewer(mode);
	}
}
