/*
 * Writes a text dump of a media container and its streams using Xuggler. The filename overload
 * opens the container for reading, throws a RuntimeException on a negative result, dumps it and
 * closes it. The OutputStream overload first replaces the shared static print target, so every
 * later dump goes there too. The container overload does the printing: container totals and
 * formats first, then one block per stream with extra audio or video fields.
 */
package com.lanveto.converter;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Prints media container and stream information using Xuggler.
 */
public class MediaContainerInfo {

    /**
     * The main method to run this sample from java.
     *
     * @param args the commandline arguments.
     */
    public static void main(String[] args) {
        printInfo(args.length > 0 ? args[0] : "C:/Program Files (x86)/Example Vendor/ExampleApp/tomcat/webapps/ROOT/100.spx.spx");
    }

    /**
     * Shared by all dumps; starts as standard output and is replaced, not restored, by
     * printInfo(String, OutputStream).
     */
    private static PrintStream out = System.out;

    /**
     * print information to the given output stream
     */
    public static void printInfo(String filename, OutputStream out) {
        MediaContainerInfo.out = new PrintStream(out);
        printInfo(filename);
    }

    /**
     * prints the stream information to the current output stream.
     *
     * @param filename the URL to open as a media container.
     */
    public static void printInfo(String filename) {
        IContainer container = IContainer.make();

        int result = container.open(filename, IContainer.Type.READ, null);

        if (result < 0) {
            throw new RuntimeException("Failed to open media file");
        }
        printInfo(container);
        container.close();
    }

    /**
     * prints a dump to the current output stream.
     *
     * @param container the opened media container
     */
    public synchronized static void printInfo(IContainer container) {
        out.println("\n\t----- START MEDIA INFO -----");

        int numStreams = container.getNumStreams();
        long duration = container.getDuration();
        long fileSize = container.getFileSize();
        long bitRate = container.getBitRate();

        out.println("\tNumber of streams: " + numStreams);
        // Xuggler reports container duration in microseconds, so dividing by 1000 gives
        // milliseconds; 5,000,000 prints as 5000.
        out.println("\tDuration (ms): " + duration / 1000);
        out.println("\tFile Size (bytes): " + fileSize);
        out.println("\tBit Rate: " + bitRate);
        out.println("\tOuptput Format: "+container.getContainerFormat().getOutputFormatShortName());
        out.println("\tInput Format: "+container.getContainerFormat().getInputFormatShortName());

        // Loop through the streams and print out their meta data.
        for (int i = 0; i < numStreams; i++) {
            IStream stream = container.getStream(i);
            IStreamCoder coder = stream.getStreamCoder();

            out.println("\t--- Start of Stream Info ---");

            out.printf("\tstream %d: ", i);
            out.printf("type: %s; ", coder.getCodecType());
            out.printf("codec: %s; ", coder.getCodecID());
            // Printed raw in the stream's own time-base units, unlike the container duration; the
            // start time is the container's, the same for every stream.
            out.printf("duration: %s; ", stream.getDuration());
            out.printf("start time: %s; ", container.getStartTime());
            // Printed as numerator/denominator, for example 1/8000 for a stream that counts 8000
            // ticks per second.
            out.printf("timebase: %d/%d; ",
                    stream.getTimeBase().getNumerator(),
                    stream.getTimeBase().getDenominator());
            out.printf("coder tb: %d/%d; ",
                    coder.getTimeBase().getNumerator(),
                    coder.getTimeBase().getDenominator());

            out.println();

            // Only audio and video streams get a detail line; other types print just the empty
            // line below.
            if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
                out.printf("\tsample rate: %d; ", coder.getSampleRate());
                out.printf("bit rate: %d; ", coder.getBitRate());
                out.printf("channels: %d; ", coder.getChannels());
                out.printf("format: %s", coder.getSampleFormat());
            } else if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO) {
                out.printf("\twidth: %d; ", coder.getWidth());
                out.printf("height: %d; ", coder.getHeight());
                out.printf("format: %s; ", coder.getPixelType());
                // The rational frame rate is converted to a double and printed with two decimals
                // in a field at least five characters wide.
                out.printf("frame-rate: %5.2f; ", coder.getFrameRate().getDouble());
            }

            out.println();
            out.println("\t--- End of Stream Info ---");

        }
        out.println("\t----- END MEDIA INFO -----");
    }
}
