/*
 * startCapture launches a thread running run, which owns the writer from opening to closing.
 * stopCapture clears the volatile flag and joins that thread, so the file is closed by the time it
 * returns. Each frame is a scaled copy of the whole screen, stamped at a fixed interval.
 */
package com.lanveto.recorder;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.concurrent.TimeUnit;

import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.ICodec;

/**
 * Captures the screen with a Robot on its own thread at a fixed frame rate and encodes the frames
 * into a video file until stopCapture.
 */
public class ScreenRecorder implements Runnable {

	/** The size of the frames relative to the screen. */
	public enum Quality {
		HIGH(1.0), LOW(0.5);

		private final double scale;

		Quality(double scale) {
			this.scale = scale;
		}
	}

	private final String outputFile;
	private final double frameRate;
	private final Robot robot;
	private final Rectangle screen;
	private final int width;
	private final int height;
	private volatile boolean running;
	private Thread thread;

	public ScreenRecorder(String outputFile, double frameRate, Quality quality) throws AWTException {
		this.outputFile = outputFile;
		this.frameRate = frameRate;
		this.robot = new Robot();
		this.screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		// even sizes, as the encoder's 4:2:0 frames need them
		this.width = (int) (screen.width * quality.scale) & ~1;
		// The & ~1 clears the low bit and so rounds down: a 1366-pixel width at LOW scale gives
		// 683, then 682.
		this.height = (int) (screen.height * quality.scale) & ~1;
	}

	public void startCapture() {
		running = true;
		thread = new Thread(this, "ScreenRecorder");
		thread.start();
	}

	/**
	 * Must follow startCapture, since it joins the thread that call created.
	 */
	public void stopCapture() throws InterruptedException {
		running = false;
		thread.join();
	}

	@Override
	public void run() {
		IMediaWriter writer = ToolFactory.makeWriter(outputFile);
		writer.addVideoStream(0, 0, ICodec.ID.CODEC_ID_MPEG4, width, height);
		// Whole milliseconds per frame, truncated: 30 frames a second gives 33 ms, so frames
		// actually come about 30.3 times a second.
		long frameMillis = (long) (1000 / frameRate);
		long start = System.currentTimeMillis();
		// The flag is checked once per frame, so a stop takes effect only after the frame in
		// progress is written.
		for (long frame = 0; running; frame++) {
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(robot.createScreenCapture(screen), 0, 0, width, height, null);
			g.dispose();
			writer.encodeVideo(0, image, frame * frameMillis, TimeUnit.MILLISECONDS);
			// The wait is measured from start rather than from the previous frame, so capture and
			// encoding time don't accumulate as drift. A frame that runs late skips the sleep, and
			// the next one follows at once.
			long wait = start + (frame + 1) * frameMillis - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					// An interrupt ends the capture just as stopCapture does, and the writer is
					// still closed below.
					break;
				}
			}
		}
		writer.close();
	}
}
