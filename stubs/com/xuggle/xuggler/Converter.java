/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): transcodes the audio of an input file
 * into an output file, as a command line names them, with JavaCV's FFmpegFrameGrabber and
 * FFmpegFrameRecorder. The output format follows the output file's extension.
 */
package com.xuggle.xuggler;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

public class Converter {
	public Options defineOptions() {
		Options options = new Options();
		options.addOption("acodec", true, "audio codec to encode with");
		options.addOption("iasamplerate", true, "sample rate of the input audio");
		return options;
	}

	public CommandLine parseOptions(Options options, String[] args) throws ParseException {
		CommandLine cmd = new DefaultParser().parse(options, args);
		if (cmd.getArgs().length != 2)
			throw new ParseException("Expected an input and an output file");
		return cmd;
	}

	public void run(CommandLine cmd) {
		try (FFmpegFrameGrabber input = new FFmpegFrameGrabber(cmd.getArgs()[0])) {
			if (cmd.hasOption("iasamplerate"))
				input.setOption("sample_rate", cmd.getOptionValue("iasamplerate"));
			input.start();
			try (FFmpegFrameRecorder output = new FFmpegFrameRecorder(cmd.getArgs()[1], input.getAudioChannels())) {
				if (cmd.hasOption("acodec"))
					output.setAudioCodecName(cmd.getOptionValue("acodec"));
				output.setSampleRate(input.getSampleRate());
				output.start();
				for (Frame frame; (frame = input.grabSamples()) != null;)
					output.record(frame);
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not convert " + cmd.getArgs()[0], e);
		}
	}
}
