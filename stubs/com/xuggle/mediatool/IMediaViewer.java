/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): plays the audio an IMediaReader decodes
 * through javax.sound.sampled. It stands in for a sound device too: where the machine has none, the
 * samples are dropped after one warning.
 */
package com.xuggle.mediatool;

import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import com.xuggle.xuggler.IAudioSamples;

public class IMediaViewer implements IMediaListener {
	public enum Mode {
		AUDIO_ONLY
	}

	private SourceDataLine line;
	private boolean noDevice;

	IMediaViewer(Mode mode) {
	}

	@Override
	public void onAudioSamples(IMediaReader reader, int streamIndex, IAudioSamples samples) {
		if (line == null && !noDevice) {
			try {
				AudioFormat format = new AudioFormat(samples.getSampleRate(), 16, samples.getChannels(), true,
						ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
				line = AudioSystem.getSourceDataLine(format);
				line.open(format);
				line.start();
			} catch (Exception e) {
				noDevice = true;
				System.err.println("No sound device to play on: " + e);
			}
		}
		if (line != null) {
			byte[] bytes = new byte[samples.getByteBuffer().remaining()];
			samples.getByteBuffer().get(bytes);
			line.write(bytes, 0, bytes.length);
		}
	}

	@Override
	public void onClose(IMediaReader reader) {
		if (line != null) {
			line.drain();
			line.close();
		}
	}
}
