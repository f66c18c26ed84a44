/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): converts 16-bit samples between sample
 * rates and channel counts with libswresample.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;

public class IAudioResampler {
	private final SwrContext swr = new SwrContext(null);
	private final int outputChannels;
	private final int outputRate;

	private IAudioResampler(int outputChannels, int inputChannels, int outputRate, int inputRate) {
		this.outputChannels = outputChannels;
		this.outputRate = outputRate;
		swr_alloc_set_opts2(swr, layout(outputChannels), AV_SAMPLE_FMT_S16, outputRate, layout(inputChannels),
				AV_SAMPLE_FMT_S16, inputRate, 0, null);
		if (swr_init(swr) < 0)
			throw new IllegalArgumentException("Can't resample " + inputRate + " Hz to " + outputRate + " Hz");
	}

	static AVChannelLayout layout(int channels) {
		AVChannelLayout layout = new AVChannelLayout();
		av_channel_layout_default(layout, channels);
		return layout;
	}

	public static IAudioResampler make(int outputChannels, int inputChannels, int outputRate, int inputRate) {
		return new IAudioResampler(outputChannels, inputChannels, outputRate, inputRate);
	}

	/** Returns the number of samples now in outputSamples, or a negative error. */
	public int resample(IAudioSamples outputSamples, IAudioSamples inputSamples, long numSamples) {
		outputSamples.set(0, false);
		int room = swr_get_out_samples(swr, (int) numSamples);
		BytePointer out = outputSamples.reserve(room, outputChannels, outputRate);
		BytePointer in = new BytePointer(inputSamples.getByteBuffer());
		int converted = swr_convert(swr, out, room, in, (int) numSamples);
		if (converted >= 0)
			outputSamples.set(converted, true);
		return converted;
	}
}
