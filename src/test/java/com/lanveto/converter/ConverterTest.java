/*
 * Builds its audio fixtures with javax.sound: a 440 Hz tone as 16-bit PCM, or as raw μ-law without
 * a header. It runs the mixer, encoder and converters on these files in a temporary folder.
 * Durations and codecs are read from the text that MediaContainerInfo.printInfo writes.
 * EncryptionUtil.getDefault creates a key file under ~/.lanveto if one is missing, unless
 * lanveto.keyFile names another.
 */
package com.lanveto.converter;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import javax.sound.sampled.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import com.lanveto.recorder.CodecType;
import com.lanveto.util.*;

public class ConverterTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Signed 16-bit little-endian mono 8000 Hz tone of the given length. */
	static byte[] tone(int millis) {
		// At 8000 samples a second and 2 bytes a sample, 1 ms takes 16 bytes, so 1000 ms gives
		// 16000 bytes and 8000 samples.
		byte[] pcm = new byte[millis * 16];
		for (int i = 0; i < pcm.length / 2; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm[2 * i] = (byte) s;
			// Low byte first, which makes the data little-endian, matching the false bigEndian
			// flag in toneStream.
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	static AudioInputStream toneStream(int millis) {
		byte[] pcm = tone(millis);
		return new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2);
	}

	File wav(String name, int millis) throws IOException {
		File file = new File(folder.getRoot(), name);
		AudioSystem.write(toneStream(millis), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	File ulaw(String name, int millis) throws Exception {
		File file = new File(folder.getRoot(), name);
		// Raw μ-law with one byte per sample and no header, so 1000 ms gives 8000 bytes.
		Files.write(file.toPath(), AudioSystem.getAudioInputStream(AudioFormat.Encoding.ULAW, toneStream(millis)).readAllBytes());
		return file;
	}

	static String info(String file) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MediaContainerInfo.printInfo(file, out);
		return out.toString();
	}

	static long duration(String file) {
		String info = info(file);
		// 15 is the length of the label "Duration (ms): "; the number runs from there to the end
		// of the line.
		int at = info.indexOf("Duration (ms): ") + 15;
		return Long.parseLong(info.substring(at, info.indexOf('\n', at)).trim());
	}

	@Test
	public void mixesFilesAndPatternsIntoPlainAndEncryptedWindows() throws Exception {
		String near = ulaw("near.ul", 2000).getPath();
		String far = ulaw("far.ul", 1000).getPath();
		// The far input is stored encrypted under a name containing ".encrypted.", the mark
		// EncryptionUtil.isEncrypted looks for.
		try (OutputStream out = new EncryptingFileOutputStream(folder.getRoot() + "/far.encrypted.ul", EncryptionUtil.getDefault())) {
			out.write(Files.readAllBytes(Paths.get(far)));
		}
		String dir = folder.getRoot().getPath();
		// Near starts at 0 ms and far at 500 ms, followed by silence at 2000 ms, a recorded pause
		// at 2500 ms and a pause tone at 3000 ms.
		List<AudioInput> inputs = new ArrayList<>(Arrays.asList(new AudioInput(near, 0),
				new AudioInput(dir + "/far.encrypted.ul", 500), new AudioInput(2000, AudioPatternType.SILENCE, 500),
				new AudioInput(2500, AudioPatternType.RECORDED_PAUSE, 500), new AudioInput(3000, AudioPatternType.PAUSE_TONE_150, 1000)));
		AudioOutput plain = new AudioOutput(dir, 1, 0, 3000, false);
		// The output with true encrypts its file, and the one with 1000 starts its window 1000 ms
		// later than the plain output.
		AudioOutput encrypted = new AudioOutput(dir, 2, 1000, 3000, true);
		assertTrue(AudioMixer.mixInputsAndEncodeAsSpeex(inputs, new ArrayList<>(Arrays.asList(plain, encrypted))));

		assertTrue(info(plain.getOutputFilename()).contains("CODEC_ID_SPEEX"));
		// The mix ends after the silence that extends it, at 2501 ms, and the last block holds only
		// what was mixed, in whole 20 ms Speex frames.
		assertEquals(2520, duration(plain.getOutputFilename()));
		assertTrue(encrypted.getOutputFilename().endsWith("2.encrypted.spx"));
		try {
			// The encrypted file can't be parsed as Speex, so printInfo is expected to throw.
			info(encrypted.getOutputFilename());
			fail("an encrypted output reads as plain Speex");
		} catch (RuntimeException expected) {
		}
		File decrypted = new File(dir, "2.spx");
		try (InputStream in = new DecryptingFileInputStream(encrypted.getOutputFilename(), EncryptionUtil.getDefault())) {
			Files.write(decrypted.toPath(), in.readAllBytes());
		}
		// This window starts 1000 ms later.
		assertEquals(1520, duration(decrypted.getPath()));
	}

	@Test
	public void mixerChecksItsArguments() {
		List<AudioOutput> outputs = new ArrayList<>(Arrays.asList(new AudioOutput(folder.getRoot().getPath(), 1, 0, 1000, false)));
		try {
			// An empty input list is refused with IllegalArgumentException rather than producing
			// an empty file.
			AudioMixer.mixInputsAndEncodeAsSpeex(new ArrayList<AudioInput>(), outputs);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void twoFileMixStopsWithTheShorterInput() throws Exception {
		String out = folder.getRoot() + "/two.spx";
		// Inputs of 2000 ms and 1000 ms; the result should last about as long as the shorter one.
		assertTrue(AudioMixer.mixInputsAndEncodeAsSpeex(ulaw("a.ul", 2000).getPath(), ulaw("b.ul", 1000).getPath(), CodecType.ULAW, out, true));
		long millis = duration(out);
		assertTrue(millis + " ms", millis >= 1000 && millis < 1200);
		// With true passed, the inputs are removed after mixing.
		assertFalse(new File(folder.getRoot(), "a.ul").exists());
	}

	@Test
	public void encodesWavAsSpeexAndReadsItBack() throws Exception {
		String spx = folder.getRoot() + "/tone.spx";
		assertTrue(new WavToSpeexEncoder(wav("tone.wav", 2000).getPath(), spx).encode());
		String info = info(spx);
		assertTrue(info, info.contains("CODEC_ID_SPEEX") && info.contains("sample rate: 8000") && info.contains("channels: 1"));
		// 2001 ms are mixed, in whole 20 ms frames; the detector adds 5 s for Speex's -5000 start time.
		assertEquals(2020, duration(spx));
		assertEquals(7020, new AudioFileDurationDetector(spx).getAudioDuration());
		// The move to a folder that is missing fails.
		assertFalse(new WavToSpeexEncoder(wav("t2.wav", 100).getPath(), folder.getRoot() + "/missing/t2.spx").encode());

		String ulawWav = folder.getRoot() + "/tone.ulaw.wav";
		AudioConverter.convertMediaFileToULawWav(spx, ulawWav);
		AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(ulawWav));
		assertEquals(AudioFormat.Encoding.ULAW, format.getFormat().getEncoding());
		// 2020 ms at 8 frames per ms, one byte per μ-law frame: 16160.
		assertEquals(16160, format.getFrameLength());

		// 0.5 s at 16 kHz stereo comes out as 0.5 s of 8 kHz mono, within 10 ms.
		File wide = new File(folder.getRoot(), "wide.wav");
		byte[] pcm = tone(2000);
		// The 32000 bytes of a 2000 ms mono tone, read as 16 kHz 16-bit stereo at 4 bytes a frame,
		// make 8000 frames, or 0.5 s.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(16000, 16, 2, true, false), pcm.length / 4), AudioFileFormat.Type.WAVE, wide);
		AudioConverter.convertMediaFileToULawWav(wide.getPath(), wide + ".ulaw.wav");
		int frames = AudioSystem.getAudioFileFormat(new File(wide + ".ulaw.wav")).getFrameLength();
		// 0.5 s at 8 kHz is 4000 frames, and 10 ms at 8 kHz is 80 frames.
		assertTrue(frames + " frames", Math.abs(frames - 4000) <= 80);
	}

	@Test
	public void convertsRawFilesToWavAndSpeex() throws Exception {
		String wav = AudioConverter.convertRawULawFileToWav(ulaw("raw.ul", 1000).getPath());
		// 1000 ms of μ-law at 8000 Hz is 8000 frames; the raw input is then deleted, as the next
		// check shows.
		assertEquals(8000, AudioSystem.getAudioFileFormat(new File(wav)).getFrameLength());
		assertFalse(new File(folder.getRoot(), "raw.ul").exists());
		// A missing input gives null rather than an exception.
		assertNull(AudioConverter.convertRawULawFileToWav(folder.getRoot() + "/missing.ul"));

		String spx = AudioConverter.convertULawWavToSpx(wav);
		assertEquals(1000, duration(spx));
		assertFalse(new File(wav).exists());

		File pcm = folder.newFile("voice.pcm");
		Files.write(pcm.toPath(), tone(1000));
		AudioConverter.convertPcmFileToWav(pcm.getPath());
		AudioFileFormat pcmWav = AudioSystem.getAudioFileFormat(new File(folder.getRoot(), "voice.wav"));
		assertEquals(16000f, pcmWav.getFormat().getSampleRate(), 0);
		// The 16000 bytes of tone(1000), read as 16 kHz 16-bit mono, make 8000 frames.
		assertEquals(8000, pcmWav.getFrameLength());
	}

	@Test
	public void playsAFileWithoutFailing() throws Exception {
		// Passes as long as playback throws nothing; nothing about the sound itself is checked.
		AudioConverter.playFile(ulaw("play.ul", 200).getPath(), CodecType.ULAW);
	}
}
