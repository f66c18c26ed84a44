/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): encodes audio samples or images into a
 * file or a mapped OutputStream with JavaCV's FFmpegFrameRecorder, which is started with the
 * streams and format set on the container once the first media comes. Timestamps follow the
 * samples and frames given; the format, if not set, follows the file's extension. Made with a
 * reader, it takes the reader's audio, in the format's own audio codec, and closes with it.
 */
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.io.XugglerIO;

public class IMediaWriter implements IMediaListener {
	private final String url;
	private final IContainer container = IContainer.make();
	private FFmpegFrameRecorder recorder;
	private final Java2DFrameConverter converter = new Java2DFrameConverter();

	IMediaWriter(String url) {
		this.url = url;
	}

	public IContainer getContainer() {
		return container;
	}

	public int addAudioStream(int inputIndex, int streamId, ICodec.ID codecId, int channelCount, int sampleRate) {
		container.addStream(new IStreamCoder(codecId, channelCount, sampleRate, 0, 0));
		return container.getNumStreams() - 1;
	}

	public int addVideoStream(int inputIndex, int streamId, ICodec.ID codecId, int width, int height) {
		container.addStream(new IStreamCoder(codecId, 0, 0, width, height));
		return container.getNumStreams() - 1;
	}

	private FFmpegFrameRecorder recorder() throws FrameRecorder.Exception {
		if (recorder == null) {
			IStreamCoder coder = container.getStream(0).getStreamCoder();
			OutputStream output = XugglerIO.unmap(url);
			recorder = output == null
					? new FFmpegFrameRecorder(url, coder.getWidth(), coder.getHeight(), coder.getChannels())
					: new FFmpegFrameRecorder(output, coder.getWidth(), coder.getHeight(), coder.getChannels());
			String format = container.getContainerFormat().getOutputFormatShortName();
			if (format != null)
				recorder.setFormat(format);
			ICodec.ID codec = coder.getCodecID();
			if (codec != null && coder.getWidth() > 0)
				recorder.setVideoCodec(codec.swigValue());
			else if (codec != null)
				recorder.setAudioCodec(codec.swigValue());
			recorder.setSampleRate(coder.getSampleRate());
			if (coder.getBitRate() > 0)
				recorder.setAudioBitrate(coder.getBitRate());
			recorder.start();
		}
		return recorder;
	}

	private void recordSamples(int sampleRate, int channels, ShortBuffer samples) {
		try {
			recorder().recordSamples(sampleRate, channels, samples);
		} catch (FrameRecorder.Exception e) {
			throw new RuntimeException("Could not encode audio into " + url, e);
		}
	}

	/**
	 * This stub ignores streamIndex and sends all audio to the one recorder set up from stream 0,
	 * unlike Xuggler, which encodes into the stream given.
	 */
	public void encodeAudio(int streamIndex, IAudioSamples samples) {
		recordSamples(samples.getSampleRate(), samples.getChannels(), samples.getByteBuffer().asShortBuffer());
	}

	/**
	 * This stub ignores timeStamp and timeUnit, unlike Xuggler, which uses them to time the
	 * samples.
	 */
	public void encodeAudio(int streamIndex, short[] samples, long timeStamp, TimeUnit timeUnit) {
		IStreamCoder coder = container.getStream(streamIndex).getStreamCoder();
		recordSamples(coder.getSampleRate(), coder.getChannels(), ShortBuffer.wrap(samples));
	}

	public void encodeVideo(int streamIndex, BufferedImage image, long timeStamp, TimeUnit timeUnit) {
		try {
			recorder().setTimestamp(timeUnit.toMicros(timeStamp));
			recorder.record(converter.convert(image));
		} catch (FrameRecorder.Exception e) {
			throw new RuntimeException("Could not encode video into " + url, e);
		}
	}

	@Override
	public void onAudioSamples(IMediaReader reader, int streamIndex, IAudioSamples samples) {
		if (container.getNumStreams() == 0) {
			IStreamCoder input = reader.getContainer().getStream(streamIndex).getStreamCoder();
			addAudioStream(streamIndex, streamIndex, null, input.getChannels(), input.getSampleRate());
		}
		encodeAudio(0, samples);
	}

	@Override
	public void onClose(IMediaReader reader) {
		close();
	}

	public void close() {
		try {
			recorder().close();
		} catch (FrameRecorder.Exception e) {
			throw new RuntimeException("Could not close " + url, e);
		}
	}
}
