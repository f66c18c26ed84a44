/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): media types and the codec ids the
 * project names, each holding FFmpeg's own number.
 */
package com.xuggle.xuggler;

import static org.bytedeco.ffmpeg.global.avcodec.*;

public class ICodec {
	/** In the order of FFmpeg's AVMediaType, which starts at -1. */
	public enum Type {
		CODEC_TYPE_UNKNOWN, CODEC_TYPE_VIDEO, CODEC_TYPE_AUDIO, CODEC_TYPE_DATA, CODEC_TYPE_SUBTITLE,
		CODEC_TYPE_ATTACHMENT;

		static Type of(int mediaType) {
			return mediaType + 1 < values().length ? values()[mediaType + 1] : CODEC_TYPE_UNKNOWN;
		}
	}

	public enum ID {
		CODEC_ID_NONE(AV_CODEC_ID_NONE), CODEC_ID_MPEG4(AV_CODEC_ID_MPEG4),
		CODEC_ID_PCM_S16LE(AV_CODEC_ID_PCM_S16LE), CODEC_ID_PCM_MULAW(AV_CODEC_ID_PCM_MULAW),
		CODEC_ID_PCM_ALAW(AV_CODEC_ID_PCM_ALAW), CODEC_ID_ADPCM_G722(AV_CODEC_ID_ADPCM_G722),
		CODEC_ID_G729(AV_CODEC_ID_G729), CODEC_ID_SPEEX(AV_CODEC_ID_SPEEX);

		private final int id;

		ID(int id) {
			this.id = id;
		}

		/** FFmpeg's number for the codec. */
		public int swigValue() {
			return id;
		}

		static ID of(int id) {
			for (ID codec : values())
				if (codec.id == id)
					return codec;
			return CODEC_ID_NONE;
		}
	}
}
