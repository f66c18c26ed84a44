/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): reads a container a packet at a time,
 * decodes its audio and hands the samples to its listeners. At the end it closes the container it
 * opened itself and tells its listeners.
 */
package com.xuggle.mediatool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

public class IMediaReader {
	private final String url;
	private final IContainer container;
	private boolean opened;
	private final List<IMediaListener> listeners = new ArrayList<IMediaListener>();
	private final IPacket packet = IPacket.make();
	private final IAudioSamples samples = IAudioSamples.make(1024, 1);
	private final Set<IStreamCoder> decoders = new HashSet<IStreamCoder>();

	IMediaReader(String url) {
		this.url = url;
		this.container = IContainer.make();
	}

	IMediaReader(IContainer container) {
		this.url = null;
		this.container = container;
		this.opened = true;
	}

	public IContainer getContainer() {
		if (!opened) {
			if (container.open(url, IContainer.Type.READ, null) < 0)
				throw new IllegalArgumentException("Could not open: " + url);
			opened = true;
		}
		return container;
	}

	public boolean addListener(IMediaListener listener) {
		return listeners.add(listener);
	}

	/** Returns null when a packet was read, otherwise the error that ended reading. */
	public IError readPacket() {
		int result = getContainer().readNextPacket(packet);
		if (result >= 0) {
			IStreamCoder coder = container.getStream(packet.getStreamIndex()).getStreamCoder();
			if (coder.getCodecType() != ICodec.Type.CODEC_TYPE_AUDIO)
				return null;
			if (!decoders.contains(coder) && (result = coder.open(null, null)) >= 0)
				decoders.add(coder);
			if (result >= 0 && (result = coder.decodeAudio(samples, packet, 0)) >= 0) {
				if (samples.isComplete())
					for (IMediaListener listener : listeners)
						listener.onAudioSamples(this, packet.getStreamIndex(), samples);
				return null;
			}
		}
		for (IMediaListener listener : listeners)
			listener.onClose(this);
		if (url != null)
			container.close();
		return IError.make(result);
	}
}
