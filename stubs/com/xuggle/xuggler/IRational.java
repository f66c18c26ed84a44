/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): a fraction such as a time base.
 */
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVRational;

public class IRational {
	private final int numerator;
	private final int denominator;

	IRational(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	IRational(AVRational rational) {
		this(rational.num(), rational.den());
	}

	public int getNumerator() {
		return numerator;
	}

	public int getDenominator() {
		return denominator;
	}

	public double getDouble() {
		return denominator == 0 ? 0 : (double) numerator / denominator;
	}
}
