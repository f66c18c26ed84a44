/*
 * Records the desktop to mydesktop.mp4 at 5 frames per second in high quality, starting one
 * ScreenRecorder and stopping it after a fixed sleep.
 */
package com.lanveto.recorder;

import java.awt.AWTException;

/**
 * Example demonstrating how to use ScreenRecorder
 */
public class ScreenRecordingExample {
    
    public static void main(String[] args) throws AWTException, InterruptedException {
        double frameRate = 5;
		// Multiplied by 1000 for Thread.sleep, so 5 gives a 5000 ms capture between start and
		// stop.
		int howManySecondsToRun = 5;
        String outputFilename = "mydesktop.mp4";
        
        ScreenRecorder recorder = new ScreenRecorder(
            outputFilename, 
            frameRate, 
            ScreenRecorder.Quality.HIGH
        );
        
        // Start the capture
        recorder.startCapture();

        // Let the recording run for the requested number of seconds
        Thread.sleep( howManySecondsToRun * 1000);
        // Stop the capture and finalize the video
        recorder.stopCapture();
    }
}
