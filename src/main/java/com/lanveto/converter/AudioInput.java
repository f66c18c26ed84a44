/*
 * Supplies one source to a mixer as 8 kHz mono 16-bit samples, 8 per millisecond, either by
 * decoding a file (read through a decrypting stream when it is encrypted) or by repeating a
 * generated pattern for a fixed duration. Callers must call open before readOneMilliOfSamples and
 * close afterwards. Each read is driven by a shared millisecond clock passed in as timeOffset and
 * compared against startTimeOffset. File inputs refill a decoded, possibly resampled, short buffer
 * one packet at a time, and they set done when the container runs out or decoding fails.
 * areAllInputsDone lets the caller decide when the whole mix can end.
 */
package com.lanveto.converter;

import com.lanveto.recorder.CodecType;
import com.lanveto.util.DecryptingFileInputStream;
import com.lanveto.util.EncryptionUtil;
import com.xuggle.xuggler.IAudioResampler;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ShortBuffer;
import java.util.List;

public class AudioInput
{	
    /**
     * Path read by open and removed by delete; move replaces it, so a move must happen before open
     * for the new path to be decoded.
     */
    private String url;
    private final CodecType codec;
    private InputStream input;
    private IContainer container;
    private IStreamCoder coder;
    private IPacket packet;
    private IAudioResampler resampler;
    private IAudioSamples resampledSamples;
    private IAudioSamples samples;
    /**
     * Samples of the current packet, resampled if needed; null until the first read, which forces
     * the first packet to be decoded.
     */
    private ShortBuffer buffer;
    private int bufferOffset; //local offset within current buffer
    private int packetOffset; //bytes of the current packet decoded so far
    
    private final AudioPatternType patternType;
    private final long patternDuration; //in MS
    /**
     * Created by open for pattern inputs only; stays null for file inputs.
     */
    private NeverEndingShortPattern audioPattern;
    /**
     * Refreshed from the pattern type on each millisecond read and cleared when the pattern
     * expires; stays false for file inputs.
     */
    private boolean patternOverwritesAllOtherAudio = false;
    
    private final boolean fileAudio;
    private long startTimeOffset; //ms since beginning of recording to begin playing this input stream
    
    /**
     * Once true, readNextSample returns only zeros and the mixer skips this input.
     */
    private boolean done = false;
    
    
    /**
     * File input: the codec comes from the file name, and the pattern fields get SILENCE and zero
     * so they are never null for files.
     */
    public AudioInput(String url, long startTimeOffset)
    {
        this.fileAudio = true;
        this.url = url;
        this.codec = CodecType.detectFromFileName(url);
        this.startTimeOffset = startTimeOffset;
        
        this.patternType = AudioPatternType.SILENCE;
        this.patternDuration = 0;
    }

    /**
     * Pattern input: url is empty, and because fileAudio is false, open, close and delete never
     * touch a file.
     */
    public AudioInput(long startTimeOffset, AudioPatternType patternType, long patternDuration)
    {
        this.fileAudio = false;
        this.startTimeOffset = startTimeOffset;
        this.patternType = patternType;
        this.patternDuration = patternDuration;
        
        this.url = "";
        this.codec = CodecType.WAV;
    }
    
    public void move(String newUrl)
    {
        this.url = newUrl;
    }
    
    public void open()
    {
        // Pattern inputs need no decoder; each open takes a new pattern object from the type.
        if (!isFileAudio())
        {
            this.audioPattern = this.patternType.getNewBytePattern();
            return;
        }
        
        this.container = IContainer.make();
        try
        {
            // Encrypted files go through a decrypting stream, so the container receives the same
            // kind of bytes in either case.
            if (EncryptionUtil.isEncrypted(url))
            {
                this.input =  new DecryptingFileInputStream(url, EncryptionUtil.getDefault());
            } else
            {
                this.input =  new FileInputStream(url);
            }
            if (container.open(input, 
                        codec.getInputFormat()) < 0)
            {
                throw new IllegalArgumentException("Can't open: " + this);
            }
        }
        catch (FileNotFoundException e)
        {
            throw new IllegalArgumentException("Can't find: " + this);
        }
        
        // Only stream 0 is decoded; the codec's sample rate and a single channel are set on the
        // coder before it is opened.
        this.coder = container.getStream(0).getStreamCoder();
        this.coder.setSampleRate(codec.getSampleRate());
        this.coder.setChannels(1); //force mono
        if (coder.open(null, null) < 0)
            throw new RuntimeException("Can't open audio decoder for: " + this);
        
        // One frame of signed 16-bit samples, sized from the opened coder and reused for every
        // packet.
        this.samples = IAudioSamples.make(
                coder.getAudioFrameSize(), 
                coder.getChannels(), 
                IAudioSamples.Format.FMT_S16);
        
        this.packet = IPacket.make();
    }

    /**
     * Returns 8 samples (8000 Hz / 1000) for millisecond timeOffset. Before startTimeOffset the
     * array is all zeros and nothing is consumed, so an input with startTimeOffset 2000 yields its
     * first real sample at time 2000.
     */
    public short[] readOneMilliOfSamples(long timeOffset)
    {
        final short[] returnValue = new short[8];
        if (this.startTimeOffset > timeOffset)
            return returnValue; //hasn't started yet

        // Set before sampling, so the mixer's check right after this call sees the current value.
        if (!isFileAudio())
            this.patternOverwritesAllOtherAudio = this.patternType.isPatternOverwritesAllOtherAudio();
        
        for (int i = 0; i < 8; i ++)
        {
            returnValue[i] = this.readNextSample(timeOffset);
        }
        return returnValue;
    }
    
    /**
     * Returns one sample; all 8 samples of a millisecond are read with the same timeOffset.
     */
    private short readNextSample(long timeOffset)
    {
        if (this.isDone()) 
            return 0;
        
        if (isFileAudio())
        {
            // Refill when there is no buffer yet or every sample is used; for example, a
            // 160-sample frame serves 20 milliseconds before the next frame is decoded.
            if ((this.buffer == null) || (this.bufferOffset >= this.buffer.limit())) 
            {
                this.bufferOffset = 0; //reset buffer because we need to get another frame and decode it
                
                // A packet holding several frames is read once and decoded a frame at a time.
                if (this.packetOffset >= this.packet.getSize())
                {
                    if (this.container.readNextPacket(packet) < 0) 
                    {
                        this.done = true; 
                        return 0;
                    }
                    this.packetOffset = 0;
                }
                
                // A packet may take several decode calls; the offset advances by each call's result
                // until the samples object reports a complete frame, and a negative result ends
                // the input.
                do 
                {
                    int samplesDecoded = this.coder.decodeAudio(samples, packet, this.packetOffset);
                    if (samplesDecoded <= -1)
                    {
                        this.done = true; 
                        return 0;
                    }
                    this.packetOffset += samplesDecoded;
                    
                } 
                while (!this.samples.isComplete());
                
                // Any rate other than 8000 Hz is converted; the resampler is built on first need,
                // from the decoded rate to mono 8000 Hz, and then reused.
                if (samples.getSampleRate() != 8000)
                {
                    if (this.resampler == null)
                    {
                        this.resampler = IAudioResampler.make(
                            1, this.coder.getChannels(), 8000, samples.getSampleRate());
                        this.resampledSamples = IAudioSamples.make(1024, 1); //avoid warning messages
                    }
                    
                    //need to resample incoming samples
                    this.resampler.resample(this.resampledSamples, this.samples, this.samples.getNumSamples());
                    this.buffer = this.resampledSamples.getByteBuffer().asShortBuffer(); //convert byte buffer back as short
                } else // no need to resample
                {
                    this.buffer = this.samples.getByteBuffer().asShortBuffer(); //convert byte buffer back as short
                }
            }		
            
            // ShortBuffer.get(int) is absolute, so bufferOffset alone tracks the read position.
            return this.buffer.get(this.bufferOffset++); //take next sample
        } else
        {
            // stream is a pattern only -- never exhausts
            if (this.startTimeOffset + this.patternDuration < timeOffset)
            {
                // The window is inclusive: with start 2000 and duration 500, samples flow through
                // ms 2500 and the input ends at ms 2501.
                this.done = true;
                this.patternOverwritesAllOtherAudio = false; //no longer active
                return 0;
            }
            return this.audioPattern.next();
        }
    }
    
    public boolean isDone()
    {
        return this.done;
    }

    /**
     * Returns false while any input that must finish is still running: each file input, any input
     * with a null pattern type, and patterns whose type extends the recording. Other patterns do
     * not hold the mix open and are cut off once the rest finish. An empty list returns true.
     */
    public static boolean areAllInputsDone(final List<AudioInput> inputs)
    {
        for (AudioInput i : inputs)
        {
            // if I'm going to extend the recording, make sure other inputs are done before continuing
            // if I'm not extending the recording, make sure I'm done
            if (!i.isDone() && (i.isFileAudio() || i.patternType == null || i.patternType.isPatternExtendsRecording()))
                return false;
        }
        return true;
    }
    
    public boolean isOverwritesAllOtherAudio()
    {
        return this.patternOverwritesAllOtherAudio;
    }

    public boolean isFileAudio()
    {
        return this.fileAudio;
    }

    
    /**
     * Only file inputs hold resources; coder and container are nulled so a repeated close skips
     * them.
     */
    public void close() throws IOException
    {
        if (isFileAudio())
        {
            if (this.input != null)
                this.input.close();
            
            if (this.coder != null)
            {
                this.coder.close();
                this.coder = null;
            }
            
            if (this.container != null)
            {
                this.container.close();
                this.container = null;
            }
        }        
    }

    /**
     * Deletes the file at the current url, so after move it removes the moved file; pattern inputs
     * do nothing.
     */
    public void delete()
    {
        if (isFileAudio())
            new File(this.url).delete();
    }


    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        if (isFileAudio())
        {
            builder.append("AudioFileInput [url=");
            builder.append(this.url);
            builder.append(", codec=");
            builder.append(this.codec);
            builder.append(", startTimeOffset=");
            builder.append(this.startTimeOffset);
            builder.append("]");
        } else
        {
            builder.append("AudioFileInput [startTimeOffset=");
            builder.append(this.startTimeOffset);
            builder.append(", patternType=");
            builder.append(this.patternType);
            builder.append(", patternDuration=");
            builder.append(this.patternDuration);
            builder.append("]");
        }
        return builder.toString();
    }

    public String getUrl()
    {
        return this.url;
    }

    public long getStartTimeOffset()
    {
        return this.startTimeOffset;
    }

    /**
     * Shifts the start earlier: 5000 with adjustment 3000 becomes 2000. addTimeOffset shifts it
     * the other way.
     */
    public void adjustStartTime(long adjustment)
    {
        startTimeOffset -= adjustment;
    }

    public void addTimeOffset(long offset)
    {
        this.startTimeOffset += offset;
    }

    public AudioPatternType getPatternType()
    {
        return patternType;
    }

    public long getPatternDuration()
    {
        return patternDuration;
    }

}
