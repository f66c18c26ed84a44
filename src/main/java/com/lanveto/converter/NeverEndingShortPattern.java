/*
 * Produces an endless series of 16-bit samples, either by cycling through a fixed array or by
 * computing a sine wave one sample per call. The constructor used sets fromBuffer, which fixes the
 * branch next() takes. Each instance keeps its own position.
 */
package com.lanveto.converter;

/**
 * Either repeats a list of shorts or delivers continuous shorts that form a sinus wave infinitely.
 */
public class NeverEndingShortPattern {
    private short[] buffer;
    private int index;
    boolean fromBuffer;
    private double amplitude;
    private double epsilon;
    private double progress;


    public NeverEndingShortPattern(short[] patternToRepeat) {
        buffer = patternToRepeat;
        index = 0;
        fromBuffer = true;
    }

    /**
     * Generates sinus tones with the specified frequency and volume (0 <= v <= 1) at the given sample rate.
     *
     * @param frequency              frequency in Hz
     * @param sampleRate             samples per second
     * @param volume                 0 <= v <= 1
     */
    public NeverEndingShortPattern(int frequency, int sampleRate, double volume) {
        // Phase step per sample in radians; 150 Hz at 8000 samples per second gives about 0.1178.
        epsilon = Math.PI * 2 * frequency / sampleRate;
        amplitude = Short.MAX_VALUE * volume;
        fromBuffer = false;
    }

    /**
     * Either repeats a list of shorts or delivers continuous shorts that form a sinus wave infinitely.
     *
     * @return next short in the infinite series
     */
    public short next() {
        if (fromBuffer) {
            // Wraps before reading, so after the last element the next call returns element zero.
            if (index >= buffer.length) {
                index = 0;
            }

            return buffer[index++];
        } else {
            int sample = (short) (amplitude * Math.sin(progress));
            sample = Math.max(Short.MIN_VALUE, sample);
            sample = Math.min(Short.MAX_VALUE, sample);
            // Phase keeps growing; since sine is periodic, the output repeats every cycle.
            progress += epsilon;
            return (short) sample;
        }
    }

}
