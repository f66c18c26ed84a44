/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): the decoder of a stream read, over
 * libavcodec, whose frames libswresample turns into interleaved 16-bit samples; or the settings of
 * a stream a writer will encode.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swresample.*;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVCodecParameters;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swresample.SwrContext;

public class IStreamCoder {
	private final AVStream stream;
	private AVCodecContext context;
	private AVFrame frame;
	private SwrContext swr;
	private ICodec.ID codecId;
	private int channels;
	private int sampleRate;
	private int bitRate;
	private int width;
	private int height;

	/** The decoder of a stream read. */
	IStreamCoder(AVStream stream) {
		this.stream = stream;
	}

	/** What a writer will encode. */
	public IStreamCoder(ICodec.ID codecId, int channels, int sampleRate, int width, int height) {
		this.stream = null;
		this.codecId = codecId;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.width = width;
		this.height = height;
	}

	private AVCodecParameters parameters() {
		return stream.codecpar();
	}

	public ICodec.Type getCodecType() {
		return ICodec.Type.of(parameters().codec_type());
	}

	public ICodec.ID getCodecID() {
		return stream == null ? codecId : ICodec.ID.of(parameters().codec_id());
	}

	/** Opens the decoder with the sample rate and channels set before, if any. */
	public int open(IMetaData options, IMetaData unsetOptions) {
		AVCodec codec = avcodec_find_decoder(parameters().codec_id());
		if (codec == null)
			return AVERROR_DECODER_NOT_FOUND();
		context = avcodec_alloc_context3(codec);
		avcodec_parameters_to_context(context, parameters());
		if (sampleRate > 0)
			context.sample_rate(sampleRate);
		if (channels > 0)
			av_channel_layout_default(context.ch_layout(), channels);
		context.pkt_timebase(stream.time_base());
		frame = av_frame_alloc();
		// The options and unsetOptions arguments are ignored and no dictionary reaches
		// avcodec_open2, unlike Xuggler, which applies the given options to the coder and hands
		// back in unsetOptions those it could not set.
		return avcodec_open2(context, codec, (org.bytedeco.ffmpeg.avutil.AVDictionary) null);
	}

	public int close() {
		if (context != null)
			avcodec_free_context(context);
		if (frame != null)
			av_frame_free(frame);
		if (swr != null)
			swr_free(swr);
		context = null;
		frame = null;
		swr = null;
		return 0;
	}

	public int getChannels() {
		if (context != null)
			return context.ch_layout().nb_channels();
		return stream == null || channels > 0 ? channels : parameters().ch_layout().nb_channels();
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public int getSampleRate() {
		if (context != null)
			return context.sample_rate();
		return stream == null || sampleRate > 0 ? sampleRate : parameters().sample_rate();
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getAudioFrameSize() {
		return context != null ? context.frame_size() : parameters().frame_size();
	}

	public int getBitRate() {
		return stream == null ? bitRate : (int) parameters().bit_rate();
	}

	public void setBitRate(int bitRate) {
		this.bitRate = bitRate;
	}

	public IRational getTimeBase() {
		if (getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO)
			return new IRational(1, getSampleRate());
		return new IRational(stream.time_base());
	}

	public IAudioSamples.Format getSampleFormat() {
		return IAudioSamples.Format.values()[parameters().format() + 1];
	}

	public int getWidth() {
		return stream == null ? width : parameters().width();
	}

	public int getHeight() {
		return stream == null ? height : parameters().height();
	}

	public String getPixelType() {
		return parameters().format() < 0 ? "NONE" : av_get_pix_fmt_name(parameters().format()).getString();
	}

	public IRational getFrameRate() {
		return new IRational(stream.avg_frame_rate());
	}

	/**
	 * Decodes the packet given at offset 0 into samples, all its frames one after the other, and
	 * returns the bytes used: the whole packet, or a negative error. The samples are complete once
	 * they hold any.
	 */
	public int decodeAudio(IAudioSamples samples, IPacket packet, int offset) {
		samples.set(0, false);
		if (offset >= packet.getSize())
			return AVERROR_EOF;
		int result = avcodec_send_packet(context, packet.packet);
		if (result < 0)
			return result;
		int numSamples = 0;
		while (avcodec_receive_frame(context, frame) >= 0) {
			if (swr == null) {
				swr = new SwrContext(null);
				swr_alloc_set_opts2(swr, IAudioResampler.layout(frame.ch_layout().nb_channels()), AV_SAMPLE_FMT_S16,
						frame.sample_rate(), frame.ch_layout(), frame.format(), frame.sample_rate(), 0, null);
				if ((result = swr_init(swr)) < 0)
					return result;
			}
			org.bytedeco.javacpp.PointerPointer<?> out = new org.bytedeco.javacpp.PointerPointer<>(1).put(0,
					samples.reserve(frame.nb_samples(), frame.ch_layout().nb_channels(), frame.sample_rate()));
			result = swr_convert(swr, out, frame.nb_samples(), frame.extended_data(), frame.nb_samples());
			if (result < 0)
				return result;
			samples.set(numSamples += result, true);
		}
		return packet.getSize();
	}
}
