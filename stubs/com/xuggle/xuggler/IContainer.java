/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): a container read with libavformat from
 * a file or an InputStream, or the streams and format a writer will write.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;

public class IContainer {
	public enum Type {
		READ
	}

	private static final int IO_BUFFER_SIZE = 32768;
	private static final Map<Long, InputStream> inputs = new ConcurrentHashMap<Long, InputStream>();
	/** One callback for all streams, as JavaCPP makes few of each; opaque tells the stream. */
	private static final Read_packet_Pointer_BytePointer_int READ_INPUT = new Read_packet_Pointer_BytePointer_int() {
		@Override
		public int call(Pointer opaque, BytePointer buffer, int size) {
			try {
				byte[] bytes = new byte[size];
				int read = inputs.get(opaque.address()).read(bytes, 0, size);
				if (read <= 0)
					return AVERROR_EOF;
				buffer.put(bytes, 0, read);
				return read;
			} catch (IOException e) {
				return AVERROR_EOF;
			}
		}
	};

	private AVFormatContext context;
	private IntPointer opaque;
	private IContainerFormat format = IContainerFormat.make();
	private final List<IStream> streams = new ArrayList<IStream>();

	public static IContainer make() {
		return new IContainer();
	}

	public int open(String url, Type type, IContainerFormat format) {
		return open(url, type, format, false, true, null, null);
	}

	/** Options such as sample_rate and channels go to the demuxer. */
	public int open(String url, Type type, IContainerFormat format, boolean streamsCanBeAddedDynamically,
			boolean queryStreamMetaData, IMetaData options, IMetaData unsetOptions) {
		// This stub ignores type, streamsCanBeAddedDynamically, queryStreamMetaData and
		// unsetOptions, and it always probes stream info, unlike Xuggler, which skips that query
		// when queryStreamMetaData is false.
		context = avformat_alloc_context();
		return open(url, format, options);
	}

	public int open(InputStream input, IContainerFormat format) {
		context = avformat_alloc_context();
		opaque = new IntPointer(1);
		inputs.put(opaque.address(), input);
		context.pb(avio_alloc_context(new BytePointer(av_malloc(IO_BUFFER_SIZE)), IO_BUFFER_SIZE, 0, opaque,
				READ_INPUT, null, null));
		return open((String) null, format, null);
	}

	private int open(String url, IContainerFormat format, IMetaData options) {
		AVDictionary dictionary = options == null ? null : options.toDictionary();
		int result = avformat_open_input(context, url, format == null ? null : format.inputFormat, dictionary);
		if (dictionary != null)
			av_dict_free(dictionary);
		if (result < 0 || (result = avformat_find_stream_info(context, (AVDictionary) null)) < 0)
			return result;
		this.format = IContainerFormat.make();
		this.format.inputFormat = context.iformat();
		for (int i = 0; i < context.nb_streams(); i++)
			streams.add(new IStream(context.streams(i), new IStreamCoder(context.streams(i))));
		return 0;
	}

	public int getNumStreams() {
		return streams.size();
	}

	public IStream getStream(long index) {
		return streams.get((int) index);
	}

	/** A writer's stream, added by addAudioStream or addVideoStream. */
	public void addStream(IStreamCoder coder) {
		streams.add(new IStream(null, coder));
	}

	public int readNextPacket(IPacket packet) {
		avcodec.av_packet_unref(packet.packet);
		return av_read_frame(context, packet.packet);
	}

	public int close() {
		for (IStream stream : streams)
			if (stream.stream != null)
				stream.getStreamCoder().close();
		boolean opened = context != null && !context.isNull();
		AVIOContext pb = opened ? context.pb() : null;
		if (opened)
			avformat_close_input(context);
		if (opaque != null) {
			inputs.remove(opaque.address());
			if (pb != null) {
				av_free(pb.buffer());
				avio_context_free(pb);
			}
		}
		context = null;
		return 0;
	}

	public long getDuration() {
		return context.duration();
	}

	public long getFileSize() {
		return context.pb() == null ? -1 : avio_size(context.pb());
	}

	public long getBitRate() {
		return context.bit_rate();
	}

	public long getStartTime() {
		return context.start_time();
	}

	public IContainerFormat getContainerFormat() {
		return format;
	}

	public int setFormat(IContainerFormat format) {
		this.format = format;
		return 0;
	}
}
