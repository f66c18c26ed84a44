/*
 * Converts one WAV file to Speex. It hands AudioMixer a single input at offset 0 and a single
 * output spanning 0 to Long.MAX_VALUE in a temporary directory. If mixing succeeds, it moves the
 * produced file to the requested path. The temporary directory is cached in a static field shared
 * by all instances.
 */
package com.lanveto.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class WavToSpeexEncoder {

    private final String wav;
    private final String spx;
    private static String tempDirectory;


    public WavToSpeexEncoder(String wav, String spx) {
        this.wav = wav;
        this.spx = spx;
    }


    /**
     * Converts a valid wav audio file to a speex file
     * @return true if successful, otherwise false.
     */
    public boolean encode() {
        List<AudioInput> input = getInputParam();
        List<AudioOutput> output = getOutputParam();

        if (AudioMixer.mixInputsAndEncodeAsSpeex(input, output)) {
            //move the output file to the one expected in the constructor call, also across file systems.
            try {
                Files.move(new File(output.get(0).getOutputFilename()).toPath(), new File(spx).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private List<AudioInput> getInputParam() {
        AudioInput in = new AudioInput(wav, 0L);
        List<AudioInput> input = new LinkedList<>();
        input.add(in);
        return input;
    }

    private List<AudioOutput> getOutputParam() {
        try {
            long recordingId = new Random().nextLong();
            AudioOutput out = new AudioOutput(getTempDirectory(), recordingId, 0L, Long.MAX_VALUE, false);
            List<AudioOutput> outList = new LinkedList<>();
            outList.add(out);
            return outList;
        } catch (Throwable t) {
            // Checked failures, such as the IOException from creating the temporary directory, are
            // rethrown unchecked so encode needs no throws clause.
            throw new RuntimeException(t);
        }
    }


    private String getTempDirectory() throws IOException {
        //cache temp dir
        if (tempDirectory == null || !new File(tempDirectory).exists()) {
            tempDirectory = Files.createTempDirectory("spx").toString();
        }
        return tempDirectory;
    }
}
