/*
 * Reports an audio file's duration in milliseconds from the container duration that Xuggler reads,
 * falling back to an estimate from file size if opening or reading throws. getAudioDuration closes
 * the container it makes before it returns.
 */
package com.lanveto.converter;

import com.xuggle.xuggler.IContainer;

import java.io.File;

public class AudioFileDurationDetector
{
	private String filename;
	
	// milliseconds of audio per byte of file, used when the container metadata can't be read
	private static double SPX_LENGTH_MULTIPLIER = 0.511433636574;
	private static double VMP_LENGTH_MULTIPLIER = 0.062490935758;
	private static long HEADER_DATA_GUESS = 500; //rough allowance for file header data, subtracted from the estimate
	
	public AudioFileDurationDetector(String filename)
	{
		this.filename = filename;
	}
	
	public long getAudioDuration()
	{
		try
		{
			IContainer container = IContainer.make();
			try
			{
				return getDurationFromContainerMetadata(container);
			}
			finally
			{
				container.close();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			//just guess if something went wrong, but log so we can debug
			
			return getDurationGuessOnFileSize();
		}
	}

	private long getDurationFromContainerMetadata(IContainer container)
	{
		if (container.open(filename, IContainer.Type.READ, null) < 0)
			throw new RuntimeException("Failed to open media file.");
		
		long  durationInMicroSeconds = container.getDuration();
		// A start time of exactly -5000 adds 5,000,000 µs (5 s); rounding example: 1,234,567 µs
		// gives (1,234,567 + 500) / 1000 = 1235 ms.
		if (container.getStartTime() == -5000L) durationInMicroSeconds += 5000000;
		
		// microseconds to milliseconds, rounded
		return (durationInMicroSeconds + 500)/1000;
	}

	/**
	 * Example: a 100,000-byte .spx file gives 51143 - 500 = 50643 ms; any other name uses the
	 * second multiplier, and a small enough file yields a negative value.
	 */
	public long getDurationGuessOnFileSize()
	{
		//estimate the duration from the file size and subtract a general file header data estimation from the result
		
		if (filename.endsWith(".spx"))
			return (long)(new File(filename).length() * SPX_LENGTH_MULTIPLIER) - HEADER_DATA_GUESS;
		else
			return (long)(new File(filename).length() * VMP_LENGTH_MULTIPLIER) - HEADER_DATA_GUESS;
	}
}
