/*
 * Mixes several AudioInput sources millisecond by millisecond at 8 kHz mono and hands each mixed
 * slice to every AudioOutput, and each output encodes Speex. mixInputsAndEncodeAsSpeex opens every
 * input and output, then loops on a shared millisecond counter until AudioInput.areAllInputsDone.
 * Each pass sums the inputs' 8-sample slices with 16-bit clamping, or lets one overwriting input
 * replace the slice. Afterwards it closes everything and checks that each output file exists and
 * is non-empty. A static block configures Xuggler's memory model and silences its native logging
 * on class load, and a deprecated method mixes two files packet by packet straight into a media
 * writer.
 */
package com.lanveto.converter;

import com.lanveto.recorder.CodecType;
import com.xuggle.ferry.JNIMemoryManager;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.IOException;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AudioMixer
{
    private static Logger logger = null;
    static 
    {
        // Runs once at class load. The logger is assigned first so that the catch can use it. Any
        // Throwable is only logged as a warning, so the class still loads.
        try
        {
            logger = Logger.getLogger(AudioMixer.class);

            // Selects the Java standard heap memory model, then turns off every ferry log level,
            // then sets the FFmpeg logging level to -1.
            JNIMemoryManager.setMemoryModel(JNIMemoryManager.MemoryModel.JAVA_STANDARD_HEAP);
            for (com.xuggle.ferry.Logger.Level level : com.xuggle.ferry.Logger.Level.values())
            {
                com.xuggle.ferry.Logger.setGlobalIsLogging(level, false);
            }
            Global.setFFmpegLoggingLevel(-1);
        } 
        catch (Throwable t) 
        {
            logger.warn("Didn't properly initialize logging and memory model in Xuggler.", t);
        }
    }
    
    /**
     * Calling this forces class initialization, so the static block runs at a time the caller
     * chooses.
     */
    public static void init() {} //dummy method to setup the class loader and that static block above
    
    
    /**
     * Sample run: two file inputs starting at 0 feed one unencrypted output with recording id 4,
     * start 0 and duration 100000 ms; it prints whether the output was written.
     */
    public static void main(String args[]) throws InterruptedException, ClassNotFoundException, IOException 
    {
        final ArrayList<AudioInput> inputs = new ArrayList<AudioInput>();
        inputs.add(new AudioInput(args.length > 2 ? args[0] : "C:\\Program Files (x86)\\Sample Vendor\\Recorder App\\Recording Library\\live\\processed\\4_10.0.1.6_49302_795AD79_1436898938062.ul", 0));
        inputs.add(new AudioInput(args.length > 2 ? args[1] : "C:\\Program Files (x86)\\Sample Vendor\\Recorder App\\Recording Library\\live\\processed\\4_203.0.113.100_13554_795AD79_1436898937916.ul", 0));

        final ArrayList<AudioOutput> outputs = new ArrayList<AudioOutput>();
        outputs.add(new AudioOutput(args.length > 2 ? args[2] : "C:\\Program Files (x86)\\Sample Vendor\\Recorder App\\Recording Library\\live\\processed\\", 4, 0,100000, false));
        
        System.out.println("Success? " + mixInputsAndEncodeAsSpeex(inputs, outputs));
    }
    
    /**
     * The argument checks throw before the try, so they reach the caller; any failure after that
     * point is logged and yields false.
     */
    public static boolean mixInputsAndEncodeAsSpeex(final List<AudioInput> inputs, final List<AudioOutput> outputs)
    {
        boolean returnValue  = false; //assume error
        if ((inputs == null) || (outputs == null) || (inputs.size() == 0) || (outputs.size() == 0))
            throw new IllegalArgumentException("Inputs and Outputs must be defined.");
        
        //check for bad parameters
        for (AudioOutput o : outputs)
        {
            // For example, start -500 with duration 500 sums to 0 and is rejected.
            if (o.isInvalidDuration())
            {
                throw new IllegalArgumentException(
                        "startTimeOffset(" + o.getStartTimeOffset() + "ms) + duration(" +
                        o.getDuration() + "ms) must be greater than 0.");
            }
            
            if (o.isInvalidStartTime())
            {
                throw new IllegalArgumentException(
                        "startTimeOffset(" + o.getStartTimeOffset() + "ms) must be less than 12 hours.");
            }
        }
        
        try
        {
            // All inputs are opened before any output; an open failure jumps to the catch below.
            for (AudioInput i : inputs)
            {
                logger.debug("Opening input: " + i);
                i.open();
            }
            
            for (AudioOutput o : outputs)
            {
                logger.debug("Opening output: " + o);
                o.open();
            }
            
            // buffer for input samples, allocate once, use for all loops
            short[] stream = null;
            // stream and input are reused holders. writeBuffer holds the mixed slice for the
            // current millisecond and is passed to every output.
            AudioInput input = null;
            long time = 0; //time marker in MS
            final short[] writeBuffer = new short[8];
            
            // write every millisecond, AudioInput is responsible for buffering and resampling to 8K regardless of source input
            while (!AudioInput.areAllInputsDone(inputs))
            {
                // Each pass produces one millisecond, 8 samples, of mixed audio; the loop ends
                // when areAllInputsDone, so patterns that don't extend the recording can't prolong
                // it.
                final ArrayList<short[]> streams = new ArrayList<short[]>();
                final ArrayList<AudioInput> inputsForStreams = new ArrayList<AudioInput>();
                
                for (AudioInput i : inputs)
                {
                    // Done inputs are skipped; inputs that have not started yet return zeros and
                    // are still mixed.
                    if (i.isDone()) continue; //nothing to do further with this input
                    
                    final short[] milliOfSamples = i.readOneMilliOfSamples(time);
                    if (milliOfSamples != null)
                    {
                        streams.add(milliOfSamples); //inactive streams are just 0's                        
                        inputsForStreams.add(i);
                    }
                }
                
                // The first stream is copied and later ones are summed through mix; for example,
                // 1000 and -400 give 600.
                boolean isFirstStream = true;
                for (int j = 0; j < streams.size(); j++)
                {
                    stream = streams.get(j);
                    input = inputsForStreams.get(j);
                    
                    // An overwriting input replaces the slice with its own samples and ends the
                    // loop: inputs later in the list are ignored, and what earlier inputs
                    // contributed is discarded.
                    if (input.isOverwritesAllOtherAudio())
                    {
                        //dump all other audio and just play this here for this time slice
                        for (int i = 0; i < 8; i++)
                            writeBuffer[i] = stream[i];
                        break;
                    }
                    
                    for (int i = 0; i < 8; i++)
                    {
                        if (isFirstStream)
                            writeBuffer[i] = stream[i];
                        else
                            writeBuffer[i] = mix(writeBuffer[i], stream[i]);
                    }
                    isFirstStream = false;
                }
    
                // write one millisecond, extra 0's at the end will be handled by outputs
                // only ask outputs to handle 1 millisecond
                for (AudioOutput o : outputs)
                {
                    // Each output decides from time whether the slice falls in its window; outputs
                    // already done are skipped.
                    if (!o.isDone())
                    {
                        o.encodeOneMilliOfSamples(writeBuffer, time);
                    }
                }
                // time counts milliseconds of mixed audio from the start of the recording, the
                // same clock compared against every start offset.
                time++;
                
                // Every 1,800,000 ms (30 minutes) of audio, the thread yields and progress is
                // logged; at 3,600,000 it logs 1.0 hours.
                if (time % (1000L * 60 * 30) == 0)
                {
                    Thread.yield();
                    if (logger.isDebugEnabled())
                        logger.debug(String.format(" %.1f hours of audio encoded so far.", time/(double)(1000L * 60 * 60)));
                }
            }
    
            if (logger.isDebugEnabled())
                logger.debug(String.format("Completed encoding %.2f hours of audio to outputs.", time/(double)(1000L * 60 * 60)));
            
            // Outputs are closed first so their partial buffers are encoded, then the inputs.
            for (AudioOutput o : outputs)
                o.close();
            
            for (AudioInput i : inputs)
                i.close();

            // not sure if this is necessary, but now should be the best possible time for the garbage 
            // collector can reclaim all the native objects
            System.gc(); 

            // Success requires every output file to exist with non-zero length.
            returnValue = true;
            for (AudioOutput o : outputs)
            {
                returnValue = returnValue && o.existsWithSize();
            }
        } 
        catch (Throwable t) 
        {
            // Any Throwable is caught here, including errors and exceptions thrown while closing,
            // and the method returns false.
            logger.error("Could not decode/mix/encode recording audio data.", t);
        }
        return returnValue;
    }

    
    /**
     * Decodes two inputs of the same codec, sums them, and writes the result to outputFile as mono
     * Speex at the codec's sample rate. It returns true only when the output exists and is
     * non-empty, and only then deletes the inputs if asked to.
     */
    @Deprecated
    public static boolean mixInputsAndEncodeAsSpeex(final String input1, final String input2, final CodecType inputCodec, final String outputFile, boolean deleteInputsWhenDone)
    {
        logger.debug(String.format("Using codec %s to decode files:\n\t%s\n\t%s", inputCodec, input1, input2));
        
        // Sets the same memory model as the static block before any native objects are made here.
        JNIMemoryManager.setMemoryModel(JNIMemoryManager.MemoryModel.JAVA_STANDARD_HEAP);
        final long startTime = System.currentTimeMillis();
        final IMediaWriter mWriter = ToolFactory.makeWriter(outputFile);
        
        // add audio stream before we open the container so that initial packets are written with correct timestamps
        mWriter.addAudioStream(0, 0, ICodec.ID.CODEC_ID_SPEEX, 1, inputCodec.getSampleRate());
        
        final IContainer container1 = IContainer.make();
        final IContainer container2 = IContainer.make();
        
        // opening ULaw/ALaw/G729 stream that lack headers
        if (inputCodec == CodecType.ULAW || 
            inputCodec == CodecType.ALAW || 
            inputCodec == CodecType.G729)
        {
            // look at xuggler input-and-output sample code and xuggle website for details on input params (including URL arguments)
            final IMetaData inputParams = IMetaData.make();

            // important setting, must match input data (these are outbound recordings so they are single channel)
            inputParams.setValue("sample_rate", "" + inputCodec.getSampleRate()); 
            // The same inputParams object is passed to both containers.
            inputParams.setValue("channels", "1");

            if (container1.open(
                    input1, 
                    IContainer.Type.READ, inputCodec.getInputFormat(), false, true, 
                    inputParams, IMetaData.make()) < 0)
                throw new IllegalArgumentException("Cant find " + input1);

            if (container2.open(
                    input2, 
                    IContainer.Type.READ, inputCodec.getInputFormat(), false, true, 
                    inputParams, IMetaData.make()) < 0)
                throw new IllegalArgumentException("Cant find " + input2);
        }
        else //open as a media file and it should have a header with proper values
        {
            // Other codecs are opened with only their input format and take their parameters from
            // the file.
            if (container1.open(input1, IContainer.Type.READ, inputCodec.getInputFormat()) < 0)
                throw new IllegalArgumentException("Cant find " + input1);

            if (container2.open(input2, IContainer.Type.READ, inputCodec.getInputFormat()) < 0)
                throw new IllegalArgumentException("Cant find " + input2);
        }
        
        final IStreamCoder coder1 = container1.getStream(0).getStreamCoder();
        if (coder1.open(null, null) < 0)
            throw new RuntimeException("Cant open audio coder");
        
        final IStreamCoder coder2 = container2.getStream(0).getStreamCoder();
        if (coder2.open(null, null) < 0)
            throw new RuntimeException("Cant open audio coder");

        final IPacket packet1 = IPacket.make();
        final IPacket packet2 = IPacket.make();
        int packetsProcessed = 0;
        // Used only as the base of the progress percentage.
        long firstChannelSize = container1.getFileSize();
        
        // only used for the progress messages
        if (inputCodec == CodecType.G729)
            firstChannelSize *= 103; 
        
        // Packets are read in lockstep, and the loop stops as soon as either file runs out of
        // packets.
        while (container1.readNextPacket(packet1) >= 0 && container2.readNextPacket(packet2) >= 0) 
        {
            // Fresh sample objects are made for every packet, each sized to its own coder's frame.
            final IAudioSamples samples1 = IAudioSamples.make(coder1.getAudioFrameSize(), coder1.getChannels(), IAudioSamples.Format.FMT_S16);
            final IAudioSamples samples2 = IAudioSamples.make(coder2.getAudioFrameSize(), coder2.getChannels(), IAudioSamples.Format.FMT_S16);
            
            int offset = 0;
            // Both coders decode at the same offset, but the offset advances by the first coder's
            // count; the log line records when the second decoded more.
            while (offset < packet1.getSize()) 
            {
                final int bytesDecoded1 = coder1.decodeAudio(samples1, packet1, offset);
                final int bytesDecoded2 = coder2.decodeAudio(samples2, packet2, offset);
                // A negative count is an error code: the rest of the packet is skipped.
                if (bytesDecoded1 < 0)
                    break;
                if (bytesDecoded2 > bytesDecoded1)
                    logger.info(String.format("Trimming %d audio bytes from %s to match length of %s.", bytesDecoded2 - bytesDecoded1, input2, input1));
                
                offset += bytesDecoded1;
                // Mixing happens only when both frames are complete. It runs in place into
                // buffer1, so samples1's length governs, and positions beyond buffer2's limit are
                // mixed with 0.
                if (samples1.isComplete() && samples2.isComplete()) 
                {
                    final ShortBuffer buffer1 = samples1.getByteBuffer().asShortBuffer(); //convert byte buffer back as short
                    final ShortBuffer buffer2 = samples2.getByteBuffer().asShortBuffer(); //convert byte buffer back as short

                    // mix the two samples by summing them, clamped to the 16-bit range
                    for (int i = 0; i < buffer1.limit(); i++)
                    {
                        final short s1 = buffer1.get(i);    
                        final short s2 = (i < buffer2.limit()) ? buffer2.get(i) : 0; //avoid buffer overflow if other buffer is smaller
                        
                        buffer1.put(i, mix(s1, s2));
                    }
                    
                    mWriter.encodeAudio(0, samples1);
                }
            }

            packetsProcessed++;
            // Every 1000 packets, progress assumes 1024 bytes per packet: 3000 packets give
            // 3,072,000 bytes, which is 10.00% of 30,720,000.
            if ((packetsProcessed % 1000) == 0)
            {
                int processedSize = 1024 * packetsProcessed;
                double percentComplete = (processedSize / (double)firstChannelSize) * 100;
                logger.debug(String.format("%d of %d bytes processed. %.2f%% complete. Running GC...", processedSize, firstChannelSize, percentComplete));
                System.gc(); //unwise to do this but we use lots of memory and can't free it otherwise
            }
        }
        mWriter.close();
        coder1.close();
        coder2.close();
        container1.close();
        container2.close();
        
        //should free up container memory, etc.
        System.gc();
        
        logger.debug("Total time to process recording (ms): " + (System.currentTimeMillis() - startTime));

        // The inputs are deleted only when requested and the output exists with data.
        final File output = new File(outputFile);
        boolean returnValue = output.exists() && (output.length() > 0);
        if (deleteInputsWhenDone && returnValue)
        {
            // remove the raw files once we move on
            new File(input1).delete(); 
            new File(input2).delete(); 
        }
        
        return returnValue;
    }

    /*
     * Sums two samples, clamping the result to the 16-bit range.
     */
    private static short mix(short s, short t)
    {
        // The int sum can't overflow; 30000 + 10000 = 40000 gives 32767, -20000 + -20000 = -40000
        // gives -32768, and 100 + -300 gives -200.
        int nonOverflow = s + t;
        if (nonOverflow >= Short.MAX_VALUE)
            return Short.MAX_VALUE;
        if (nonOverflow <= Short.MIN_VALUE)
            return Short.MIN_VALUE;
        return (short)nonOverflow;
    }
    
    ////////////////////////////////////////////////
    // Tests 
    ////////////////////////////////////////////////
    
    public static int threadCount;
    
    /**
     * Starts four threads 5 seconds apart. Each thread mixes the same two local files into an
     * output with unlimited duration, using id 1200 + threadCount and reading threadCount when
     * that thread runs.
     */
    private static void testStressOnEdComputer() throws InterruptedException
    {
        // How to run the test to force out of memory errors:
        // 1: set JVM max heap low on purpose (128m oughta do it)
        // 2: call the method below, which should have some files ready in c:/tmp to decode/mix
        // 3: confirm Out of Memory starts to happen within a few minutes
        // 4: turn on GC telling Xuggler what memory model we're using (JNIMemoryManager.setMemoryModel above)
        // 5: rerun with files and heap to verify successful transcodes
        // 6: remove the max heap setting
        // 7: rerun with files and normal heap and length up to 8 hours to verify
        
        System.out.println("Running AudioMixer in 5 seconds..."); //hook up profiler and/or watch the Windows Task Manager
        Thread.sleep(5000); //for attaching visualvm to a running JVM
        
        final int numThreads = 4; 
        threadCount = 0;
        while (threadCount < numThreads)
        {   
            new Thread(new Runnable()
            {
                public void run()
                {
                    final ArrayList<AudioInput> inputs = new ArrayList<AudioInput>();
                    inputs.add(new AudioInput("c:/tmp/12-hour.near.ul", 0));
                    inputs.add(new AudioInput("c:/tmp/12-hour.far.ul", 0));

                    final ArrayList<AudioOutput> outputs = new ArrayList<AudioOutput>();
                    outputs.add(new AudioOutput("c:/tmp", 1200 + threadCount, 0, Long.MAX_VALUE, false));

                    System.out.println("Success? " + mixInputsAndEncodeAsSpeex(inputs, outputs));
                }
            }).start();
            
            // gives the profiler time to show the spike in memory used by it before moving on
            Thread.sleep(5000);  
            
            threadCount++;
        }       
    }
    
    /**
     * Mixes two files into a single output, id 5555 with duration Long.MAX_VALUE, and prints the
     * elapsed whole seconds.
     */
    private static void testCompareULawPerformanceOnEdComputer() throws IOException 
    {
        System.out.println("Running 12-hour Mu-Law test using Xuggler...");
        final long startTime = System.currentTimeMillis();
        
        final ArrayList<AudioInput> inputs = new ArrayList<AudioInput>();
        
        final String file1 = "c:/tmp/12-hour.near.ul";
        final String file2 = "c:/tmp/12-hour.far.ul";
        
        inputs.add(new AudioInput(file1, 0));
        inputs.add(new AudioInput(file2, 0));

        final ArrayList<AudioOutput> outputs = new ArrayList<AudioOutput>();
        outputs.add(new AudioOutput("c:/tmp", 5555, 0, Long.MAX_VALUE, false));

        mixInputsAndEncodeAsSpeex(inputs, outputs);
        
        System.out.println("  Time in seconds: " + (System.currentTimeMillis() - startTime)/1000L);
    }
    
}
