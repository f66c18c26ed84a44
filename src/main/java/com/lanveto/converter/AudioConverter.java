/*
 * Converts recorded audio between formats using Xuggler, the Java Sound API and Xuggler's
 * command-line Converter. convertMediaFileToULawWav decodes the first audio stream of any
 * container Xuggler can open and writes it out as a mono 8 kHz mu-law WAV. The Speex methods pass
 * file names to Converter with libspeex as the audio codec and then delete the source. The
 * raw-to-WAV methods wrap a headerless file in an AudioInputStream and let AudioSystem write the
 * WAVE header. Output names come from input names by appending or replacing an extension, and the
 * static initializer runs AudioMixer.init before any of these methods can be used.
 */
package com.lanveto.converter;

import com.lanveto.recorder.CodecType;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaViewer;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.Converter;
import com.xuggle.xuggler.IAudioResampler;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

public class AudioConverter {
	/**
	 * Used for the debug timing messages and for playback errors.
	 */
	private static Logger logger = Logger.getLogger(AudioConverter.class);

	/** The error number that readPacket returns at the end of the file. */
	private static final int END_OF_FILE = -541478725;
	
	/** Initializes the audio mixer once for the whole process. */
	static {
		AudioMixer.init();
	}

	/**
	 * Converts one fixed file through the single-argument overload.
	 */
	public static void main(String[] args) throws Exception {
		convertMediaFileToULawWav(args.length > 0 ? args[0] : "C:/Program Files (x86)/Example Vendor/RecorderApp/tomcat/webapps/ROOT/100.spx");
	}
	
	/**
	 * Convert media file provided by input to uLaw WAV.
	 */
	
	public static void convertMediaFileToULawWav(String input, String output) throws Exception
	{
		// Two clocks: start times the whole conversion, while checkpoint is reset by each
		// debugTimingInfo call so that each step is timed on its own; AtomicLong serves as a
		// mutable holder that the helper can update.
		AtomicLong start = new AtomicLong(System.currentTimeMillis());
		AtomicLong checkpoint = new AtomicLong(System.currentTimeMillis());
		
		// Create a Xuggler container object
		IContainer container = IContainer.make();

		// Open up the container
		if (container.open(input, IContainer.Type.READ, null) < 0)
			throw new IllegalArgumentException("Could not open file: " + input);
		debugTimingInfo(checkpoint, "open media input");

		// query how many streams the call to open found
		int numStreams = container.getNumStreams();

		// and iterate through the streams to find the first audio stream
		int audioStreamId = -1;
		IStreamCoder audioCoder = null;
		// Only the first audio stream is used; later audio streams and all non-audio streams are
		// ignored.
		for (int i = 0; i < numStreams; i++) {
			// Find the stream object
			IStream stream = container.getStream(i);
			// Get the pre-configured decoder that can decode this stream;
			IStreamCoder coder = stream.getStreamCoder();
			if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
				audioStreamId = i;
				audioCoder = coder;
				break;
			}
		}
		if (audioStreamId == -1)
			throw new RuntimeException("Could not find audio stream in container: " + input);

		// Now we have found the audio stream in this file. Let's open up our
		// audio decoder so it can do work.
		if (audioCoder.open(null, null) < 0)
			throw new RuntimeException("Could not open audio decoder for container: " + input);
		debugTimingInfo(checkpoint, "detect and open first audio stream");

		// Create output file.
		IMediaWriter mWriter = ToolFactory.makeWriter(output);
		
		// Forces the WAV muxer whatever the output file's extension is.
		IContainerFormat containerFormat = IContainerFormat.make();
		containerFormat.setOutputFormat("wav", null, "audio/x-wav");
		mWriter.getContainer().setFormat(containerFormat);
				
		// uLaw samples at 8000 Hz, 8 bits per sample.
		int muLawSampleRate = 8000;
		// Stream 0 of the writer is mono mu-law at 8000 Hz; the bit rate is 8000 * 8 = 64000
		// bit/s, one byte per sample.
		mWriter.addAudioStream(0, 0, ICodec.ID.CODEC_ID_PCM_MULAW, 1, muLawSampleRate);
		mWriter.getContainer().getStream(0).getStreamCoder().setBitRate(muLawSampleRate * 8);
		
		// Need to resample audio going into the WAV file specifically.
		IAudioResampler resampler = null;
		// Whether to resample is decided once, from the first complete sample set, and the
		// decision is reused for the rest of the file; resampled sets are written from samplesOut.
		boolean skipResampling = false;
		debugTimingInfo(checkpoint, "initialize output container and codec");

		// Create a buffers for chunks of decoded samples.
		IAudioSamples samplesIn = IAudioSamples.make(256, audioCoder.getChannels());
		// The decode buffer holds 256 samples per input channel; the output buffer is mono to
		// match the writer's single channel.
		IAudioSamples samplesOut = IAudioSamples.make(256, 1);
		IPacket packet = IPacket.make();
		debugTimingInfo(checkpoint, "create native buffers for packets and samples");
		
		// A stream may have audio data (packets) interstitial with video data.
		// For decoding and playing back we want only the audio stream.
		while (container.readNextPacket(packet) >= 0) {
			// Ignore packets not part of the audio stream returned by open.
			if (packet.getStreamIndex() == audioStreamId) {
				// decodeAudio returns how many bytes it consumed, so offset advances until the
				// whole packet is used; for example, a 320-byte packet consumed 160 bytes at a
				// time takes two passes.
				int offset = 0;
				// There may be more than 1 sample per packet, so we should consume the whole packet.
				while (offset < packet.getSize()) {
					// Decode audio
					int bytesDecoded = audioCoder.decodeAudio(samplesIn, packet, offset);
					// A negative count is an error code and aborts the conversion before the
					// writer or coders are closed.
					if (bytesDecoded < 0)
						throw new RuntimeException("Error decoding audio in: " + input);
					offset += bytesDecoded;
					// The first complete sample set decides whether a resampler is
					// created; it is only needed when the sample rate differs from uLaw's or
					// the source is not mono.
					if (samplesIn.isComplete()) {
						if (!skipResampling)
						{
							if (resampler == null) {
								// Resampling never needed past the first audio packet details.
								int sampleRate = samplesIn.getSampleRate();
								// Example: a 16000 Hz source builds a resampler from 16000 Hz and
								// the input channel count to 8000 Hz mono, while an 8000 Hz mono
								// source sets skipResampling and no resampler is made.
								if (sampleRate != muLawSampleRate || audioCoder.getChannels() != 1) {
									resampler = IAudioResampler.make(1, audioCoder.getChannels(), muLawSampleRate, sampleRate);
									resampler.resample(samplesOut, samplesIn, samplesIn.getNumSamples());
								} else {
									skipResampling = true;
								}
							} else {
								resampler.resample(samplesOut, samplesIn, samplesIn.getNumSamples());
							}
						}
						// The decoded set, resampled if needed, goes to the writer's stream 0.
						mWriter.encodeAudio(0, resampler == null ? samplesIn : samplesOut);
					}
				}

				// Keep decoding until we are finished
			}
			// Some other packet we don't care about.
		}
		debugTimingInfo(checkpoint, "transcode all of the audio data");

		// Closes the wav file and flushes the contents to disk.
		mWriter.close();
		
		// Notice how we close the audio coder first and the container last, otherwise bad stuff can happen!
		if (audioCoder != null) {
			audioCoder.close();
			audioCoder = null;
		}
		if (container != null) {
			container.close();
			container = null;
		}
		debugTimingInfo(checkpoint, "finalize wav and close resources");
		
		// Uses the start clock, so this message covers the whole call.
		debugTimingInfo(start, "convert audio input to wav file");
	}
	
	/**
	 * Append .wav to the name of the audio/video input and convert the file 
	 * to a wav file.
	 * 
	 * @return a wav file at the same location as the input with .wav appended
	 */
	
	public static String convertMediaFileToULawWav(String filename) throws Exception
	{
		// Example: 'call.spx' becomes 'call.spx.wav'; the input file is kept.
		String newFile = filename + ".wav";
		convertMediaFileToULawWav(filename, newFile);		
		return newFile;
	}

	/**
	 * Logs the milliseconds since the checkpoint and resets it; with debug off, nothing is logged
	 * and the checkpoint stays unchanged.
	 */
	private static void debugTimingInfo(AtomicLong checkpoint, String task)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Elasped time to " + task + ": " + (System.currentTimeMillis() - checkpoint.get()) + "ms");
			checkpoint.set(System.currentTimeMillis());
		}
	}
	
	/**
	 * The reader pushes each packet to the writer it feeds; readPacket returns null while reading
	 * succeeds, so the empty loop runs until end of file or an error. String.replace swaps every
	 * occurrence of the WAV extension text in the path, and the source WAV is deleted afterwards
	 * only if it was read to its end.
	 */
	public static String convertWavFileToSpx(String filename) {
		IMediaReader reader = ToolFactory.makeReader(filename);
		String newFile = filename
				.replace(CodecType.WAV.getFileExtension(), ".spx");
		IMediaWriter writer = ToolFactory.makeWriter(newFile, reader);
		reader.addListener(writer);
		IError error = null;
		while ((error = reader.readPacket()) == null)
			;
		File file = new File(filename);
		// Any error other than the end of the file keeps the source.
		if (error.getErrorNumber() == END_OF_FILE)
			file.delete();
		return newFile;
	}

	/**
	 * Runs Xuggler's Converter as if from the command line with -acodec libspeex, and deletes the
	 * source only after run returns; a ParseException skips both the run and the delete, yet the
	 * new name is still returned.
	 */
	public static String convertRawG722FileToSpx(String filename) {
		String newFile = filename.replace(CodecType.G722.getFileExtension(),
				".spx");
		Converter c = new Converter();
		try {
			CommandLine cmd = c.parseOptions(c.defineOptions(), new String[] {
					"-acodec", "libspeex", filename, newFile });
			c.run(cmd);
			File file = new File(filename);
			file.delete();
		} catch (ParseException e) {
		}
		return newFile;
	}

	public static String convertRawULawFileToSpx(String filename) {
		String newFile = filename.replace(CodecType.ULAW.getFileExtension(),
				".spx");
		Converter c = new Converter();
		try {
			CommandLine cmd = c.parseOptions(c.defineOptions(), new String[] {
					"-iasamplerate", "8000", "-acodec", "libspeex", filename, newFile });
			c.run(cmd);
			File file = new File(filename);
			file.delete();
		} catch (ParseException e) {
		}
		return newFile;
	}

	/**
	 * Replaces every '.wav' in the path, then converts the same way as the raw methods.
	 */
	public static String convertULawWavToSpx(String filename) {
		String newFile = filename.replace(".wav", ".spx");
		Converter c = new Converter();
		try {
			CommandLine cmd = c.parseOptions(c.defineOptions(), new String[] {
					"-acodec", "libspeex", filename, newFile });
			c.run(cmd);
			File file = new File(filename);
			file.delete();
		} catch (ParseException e) {
		}
		return newFile;
	}

	/**
	 * Returns null if the file is missing or an IOException occurs; on success the raw file is
	 * deleted.
	 */
	public static String convertRawULawFileToWav(String filename) {
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}

		String newFile = filename.replace(CodecType.ULAW.getFileExtension(),
				".wav");
		try {
			long fileSize = file.length();
			// 160-byte frames at 50 per second make 8000 bytes per second; numFrames truncates, so
			// an 8,100-byte file gives 50 frames (one second) and its last 100 bytes are not
			// written.
			int frameSize = 160;
			long numFrames = fileSize / frameSize;

			AudioFormat audioFormat = new AudioFormat(
					AudioFormat.Encoding.ULAW,
					8000, 8, 1, frameSize, 50, true);
			AudioInputStream audioInputStream = new AudioInputStream(
					new FileInputStream(file), audioFormat, numFrames);
			AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE,
					new File(newFile));
			// The stream is closed before the delete so that the file handle is released.
			audioInputStream.close();
			file.delete();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return newFile;
	}

	/**
	 * Synchronized and static, so only one playback runs at a time across the class.
	 */
	public static synchronized void playFile(String filename, CodecType codec) {

		IContainer container = IContainer.make();
		int result;
		// Mu-law and A-law are opened with sample_rate 8000 and channels 1 passed as input
		// parameters, since raw data in these formats has no header to state them; other codecs
		// open with the codec's input format alone.
		if (!codec.equals(CodecType.ULAW) && !codec.equals(CodecType.ALAW))
			result = container.open(filename, IContainer.Type.READ, codec.getInputFormat());
		else {
			IMetaData inputParams = IMetaData.make();
			inputParams.setValue("sample_rate", "8000");
			inputParams.setValue("channels", "1");
			result = container.open(filename, IContainer.Type.READ,
					codec.getInputFormat(), false, true, inputParams,
					IMetaData.make());
		}
		if (result < 0)
			throw new IllegalArgumentException("Could not open file: " + filename);
		MediaContainerInfo.printInfo(container);
		IMediaReader reader = ToolFactory.makeReader(container);
		reader.addListener(ToolFactory.makeViewer(IMediaViewer.Mode.AUDIO_ONLY));
		IError error = null;
		// readPacket returns null for each successful packet and an IError at the end or on
		// failure, which stops the loop.
		while ((error = reader.readPacket()) == null)
			;
		// The end of the file is not logged; any other error is logged before the container is
		// closed.
		if (error != null && error.getErrorNumber() != END_OF_FILE)
			logger.error("Error reading or writing. [" + error.getErrorNumber()
					+ "] Error: " + error);
		container.close();
	}

	/**
	 * Input is read as 16-bit signed little-endian mono at 16000 Hz in 160-byte frames; the output
	 * replaces the last three characters of the absolute path with 'wav', e.g. 'a.pcm' becomes
	 * 'a.wav', and the input is kept.
	 */
	public static void convertPcmFileToWav(String filename) {
		File file = new File(filename);
		if (!file.exists()) {
			return;
		}

		try {
			long fileSize = file.length();
			int frameSize = 160;
			long numFrames = fileSize / frameSize;

			AudioFormat audioFormat = new AudioFormat(
					AudioFormat.Encoding.PCM_SIGNED, 16000, 16, 1, frameSize,
					50, false);
			AudioInputStream audioInputStream = new AudioInputStream(
					new FileInputStream(file), audioFormat, numFrames);
			AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE,
					new File(file.getAbsolutePath().substring(0,
							file.getAbsolutePath().length() - 3) + "wav"));
			audioInputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
