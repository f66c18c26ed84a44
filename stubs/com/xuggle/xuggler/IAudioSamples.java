/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): interleaved signed 16-bit samples in
 * native byte order, as FFmpeg decodes them, held in native memory that grows as needed.
 */
package com.xuggle.xuggler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bytedeco.javacpp.BytePointer;

public class IAudioSamples {
	/** FFmpeg's sample formats in the order of AVSampleFormat, which starts at -1. */
	public enum Format {
		FMT_NONE, FMT_U8, FMT_S16, FMT_S32, FMT_FLT, FMT_DBL, FMT_U8P, FMT_S16P, FMT_S32P, FMT_FLTP,
		FMT_DBLP, FMT_S64, FMT_S64P
	}

	private BytePointer data;
	private int channels;
	private int sampleRate;
	private int numSamples;
	private boolean complete;

	private IAudioSamples(long numSamples, long channels) {
		this.channels = (int) channels;
		data = new BytePointer(Math.max(1, numSamples * channels * 2));
	}

	public static IAudioSamples make(long numSamples, long channels) {
		return new IAudioSamples(numSamples, channels);
	}

	public static IAudioSamples make(long numSamples, long channels, Format format) {
		return new IAudioSamples(numSamples, channels);
	}

	public boolean isComplete() {
		return complete;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public long getNumSamples() {
		return numSamples;
	}

	/** A view of the samples: what is put into it changes the samples. */
	public ByteBuffer getByteBuffer() {
		return data.getPointer(0).limit(numSamples * channels * 2).asByteBuffer().order(ByteOrder.nativeOrder());
	}

	/** Makes room for numSamples more samples after the ones held and points there. */
	BytePointer reserve(int numSamples, int channels, int sampleRate) {
		int used = this.numSamples * this.channels * 2;
		int needed = used + numSamples * channels * 2;
		if (data.capacity() < needed) {
			BytePointer larger = new BytePointer(needed);
			larger.put(data.getPointer(0).limit(used));
			data = larger;
		}
		this.channels = channels;
		this.sampleRate = sampleRate;
		return data.getPointer(used);
	}

	void set(int numSamples, boolean complete) {
		this.numSamples = numSamples;
		this.complete = complete;
	}
}
