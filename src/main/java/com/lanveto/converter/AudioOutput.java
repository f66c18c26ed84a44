/*
 * Buffers 8 kHz mono samples that arrive one millisecond at a time and encodes them as Speex in an
 * Ogg container, written to a file named by recording id and optionally through an encrypting
 * stream. Only slices whose time falls between startTimeOffset and startTimeOffset + duration on
 * the caller's millisecond clock are kept. open must run before encodeOneMilliOfSamples, and close
 * encodes the filled part of the buffer before closing the writer and the file.
 */
package com.lanveto.converter;

import com.lanveto.util.EncryptingFileOutputStream;
import com.lanveto.util.EncryptionUtil;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.io.XugglerIO;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class AudioOutput
{	
    private static final long MAX_START_TIME = (1000L * 60 * 60 * 12); // 12 hours
    private static final int BUFFER_TIME_MS = 500; //number of milliseconds to buffer before writing
    /**
     * 500 ms times 8 samples per ms gives 4000 samples per encode call.
     */
    private static final int BUFFER_SIZE = BUFFER_TIME_MS * 8; //number of samples buffered at 8000 samples/sec
    private final String outputDirectory;
    private final long recordingId;
    private long startTimeOffset;
    private final long duration;
    private final boolean encrypted;
    private OutputStream output;

    private IMediaWriter mWriter;
    
    //samples buffered before they are encoded
    private short[] writeBuffer;
    /**
     * Stays a multiple of 8, since each call adds exactly 8 samples.
     */
    private int writeBufferIndex = 0; //offset of next position to write in the write buffer
    /**
     * Time of the first sample of the next encoded buffer, in ms from the start of the output.
     */
    private long encodedTime = 0;
    
    /**
     * Set once time passes the end of the window; never cleared.
     */
    private boolean done = false;

    
    /**
     * 
     * @param startTimeOffset from beginning of recording
     * @param duration in ms
     */
    public AudioOutput(
            final String outputDirectory, 
            final long recordingId, 
            final long startTimeOffset, 
            final long duration,
            final boolean encrypted)
    {
        this.outputDirectory = outputDirectory;
        this.recordingId = recordingId;
        this.startTimeOffset = startTimeOffset;
        this.duration = duration;
        this.encrypted = encrypted;
    }
    
    public String getOutputDirectory()
    {
        return this.outputDirectory;
    }
    
    public long getRecordingId()
    {
        return this.recordingId;
    }
    
    public long getStartTimeOffset()
    {
        return this.startTimeOffset;
    }

    /**
     * Can make the start negative; isInvalidDuration then rejects windows that end at or before 0.
     */
    public void adjustStartTime(long adjustment)
    {
        this.startTimeOffset -= adjustment;
    }

    public long getDuration()
    {
        return this.duration;
    }
    
    public long getEndTimeOffset()
    {
        return this.startTimeOffset + this.duration;
    }
    
    /**
     * For example, directory "out" and id 42 give out/42.spx, or out/42.encrypted.spx when
     * encrypted, joined with the platform's separator.
     */
    public String getOutputFilename()
    {
        String ext = this.encrypted ? ".encrypted.spx" : ".spx"; 
        
        return this.outputDirectory + File.separator + this.recordingId + ext;
    }


    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("AudioOutput [outputDirectory=");
        builder.append(this.outputDirectory);
        builder.append(", recordingId=");
        builder.append(this.recordingId);
        builder.append(", startTimeOffset=");
        builder.append(this.startTimeOffset);
        builder.append(", duration=");
        builder.append(this.duration);
        builder.append(", outputFilename=");
        builder.append(getOutputFilename());
        builder.append("]");
        return builder.toString();
    }

    public void open()
    {
        // Repeats the mixer's check so a direct call to open is guarded too.
        if (isInvalidDuration())
        {
            throw new IllegalArgumentException(
                    "startTimeOffset(" + this.startTimeOffset + ") + duration(" +
                    this.duration + ") must be greater than 0.");
        }

        try
        {
            if (this.encrypted)
            {
                this.output = new EncryptingFileOutputStream(getOutputFilename(), EncryptionUtil.getDefault());
            } else
            {
                this.output = new FileOutputStream(getOutputFilename());
            }
        }
        catch (FileNotFoundException e)
        {
            throw new IllegalArgumentException("Can't open: " + this);
        }
        
        // The writer wraps the already opened stream, so it can't infer a format from a file name;
        // Ogg with Speex is therefore set on the container explicitly.
        this.mWriter = ToolFactory.makeWriter(XugglerIO.map(output));
        
        final IContainerFormat containerFormat = IContainerFormat.make();
        containerFormat.setOutputFormat("ogg", null, "audio/x-speex");
        mWriter.getContainer().setFormat(containerFormat);
    
        // One mono Speex stream at 8000 Hz, matching the 8 samples per millisecond that callers
        // deliver.
        mWriter.addAudioStream(0, 0, ICodec.ID.CODEC_ID_SPEEX, 1, 8000);
        this.writeBuffer = new short[BUFFER_SIZE];
    }

    public boolean isInvalidDuration()
    {
        return (this.startTimeOffset + this.duration) <= 0;
    }

    public boolean isInvalidStartTime()
    {
        return this.startTimeOffset > MAX_START_TIME;
    }
    
    /**
     * The window is inclusive at both ends: start 1000 and duration 2000 accept ms 1000 through
     * 3000, 2001 slices, and the output becomes done at 3001.
     */
    public void encodeOneMilliOfSamples(final short buffer[], final long time)
    {
        if ((this.startTimeOffset > time) || this.done)
            return; //not started yet OR already done
        
        if (time > (this.startTimeOffset + this.duration))
        {
            this.done = true; //expired, stop now
            return;
        } 
        
        for (int i = 0; i < 8; i++)
            this.writeBuffer[i + this.writeBufferIndex] = buffer[i];
        this.writeBufferIndex += 8;

        // The index goes 8, 16, ... 4000, so it reaches 3999 or more only when the buffer is full;
        // it is encoded every 500 ms, stamped with the time of its first sample, and then reused.
        if (this.writeBufferIndex >= (BUFFER_SIZE - 1))
        {
            this.mWriter.encodeAudio(0, this.writeBuffer, this.encodedTime, TimeUnit.MILLISECONDS);
            this.encodedTime += BUFFER_TIME_MS;
            this.writeBufferIndex = 0; //ready to write again, reset buffer
        }
    }

    public void close() throws IOException
    {
        // For example, 1200 leftover samples are encoded as the last 150 ms.
        if (this.writeBufferIndex > 0)
        {
            //need to write what's in the buffer now, or it will get lost at the end
            this.mWriter.encodeAudio(0, Arrays.copyOf(this.writeBuffer, this.writeBufferIndex), this.encodedTime, TimeUnit.MILLISECONDS); //only the part of the buffer filled
        }
        this.mWriter.close();
        if (this.output != null)
            this.output.close();
        
    }

    public void addTimeOffset(long offset)
    {
        this.startTimeOffset += offset;
    }

    /**
     * Called after close to confirm that the file was written.
     */
    public boolean existsWithSize()
    {
        final File output = new File(getOutputFilename());
        return output.exists() && output.length() > 0;
    }

    public boolean isDone()
    {
        return this.done;
    }

}
