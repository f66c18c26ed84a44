/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): what an IMediaReader hands its decoded
 * audio to, and tells when it closes.
 */
package com.xuggle.mediatool;

import com.xuggle.xuggler.IAudioSamples;

public interface IMediaListener {
	void onAudioSamples(IMediaReader reader, int streamIndex, IAudioSamples samples);

	void onClose(IMediaReader reader);
}
