/*
 * Supplies endless 16-bit sample patterns used as fill audio. Each constant picks one of three
 * sources: a raw little-endian PCM resource on the classpath, a generated sine tone, or a single
 * zero sample. getNewBytePattern chooses by checking the resource path first and the tone volume
 * second. It returns a fresh NeverEndingShortPattern on every call, so callers never share a read
 * position. Two flags per constant tell callers whether the pattern replaces other audio and
 * whether it extends the recording.
 */
package com.lanveto.converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.log4j.Logger;

public enum AudioPatternType {
    SILENCE("", false, true),
    RECORDED_PAUSE("audio/shortPause.s16le", true, false),
    /**
     * 150 Hz at 8000 samples per second gives about 53.3 samples per cycle, at 5% of full scale,
     * so the peak is roughly 1638.
     */
    PAUSE_TONE_150(150, 8000, 0.05, true, false);


    private static final Logger logger = Logger.getLogger(AudioPatternType.class);


    /**
     * Defaults to empty so tone constants, whose constructor never sets it, fail the length check
     * in getNewBytePattern.
     */
    private String classpathResource = "";
    private final boolean patternOverwritesAllOtherAudio;
    private int frequency;
    private int sampleRate;
    private double volume;
    private final boolean patternExtendsRecording;

    AudioPatternType(String audioFileOnClasspath, boolean patternOverwritesAllOtherAudio, boolean patternExtendsRecording) {
        classpathResource = audioFileOnClasspath;
        this.patternOverwritesAllOtherAudio = patternOverwritesAllOtherAudio;
        this.patternExtendsRecording = patternExtendsRecording;
    }

    /**
     * Generates repeating sinus tones with the specified frequency and volume (0 <= v <= 1) at the given sample rate.
     *
     * @param frequency               frequency in Hz
     * @param sampleRate              samples per second
     * @param volume                  0 <= v <= 1
     * @param patternExtendsRecording flag whether the pattern extends the recording
     */
    AudioPatternType(int frequency, int sampleRate, double volume, boolean patternOverwritesAllOtherAudio, boolean patternExtendsRecording) {
        this.frequency = frequency;
        this.sampleRate = sampleRate;
        this.volume = volume;
        this.patternOverwritesAllOtherAudio = patternOverwritesAllOtherAudio;
        this.patternExtendsRecording = patternExtendsRecording;
    }

    public NeverEndingShortPattern getNewBytePattern() {
        // SILENCE has an empty path and volume 0.0, so it reaches the last branch and yields a
        // one-sample zero pattern repeated forever.
        if (classpathResource.length() > 0) {
            return new NeverEndingShortPattern(getShortArrayFromClasspathResource(classpathResource));
        } else if (volume > .0) {
            return new NeverEndingShortPattern(frequency, sampleRate, volume);
        } else {
            return new NeverEndingShortPattern(new short[]{0});
        }
    }

    private static short[] getShortArrayFromClasspathResource(String classpathResource) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (InputStream stream = AudioInput.class.getResourceAsStream(classpathResource)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = stream.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            logger.error("Couldn't read bytes from classpath resource.", e);
        }
        byte[] byteArray = out.toByteArray();
        // An odd trailing byte is dropped by the integer division, so a 1025-byte resource yields
        // 512 samples.
        short[] signedShorts = new short[byteArray.length / 2];
        ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(signedShorts);
        return signedShorts;
    }

    public boolean isPatternOverwritesAllOtherAudio() {
        return patternOverwritesAllOtherAudio;
    }

    public boolean isPatternExtendsRecording() {
        return patternExtendsRecording;
    }
}
