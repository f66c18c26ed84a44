/*
 * Acts as an in-memory pipe: a writer thread queues copies of byte arrays with write, and read
 * hands them back one byte at a time, blocking until data or the end marker arrives. closeWriting
 * queues the end marker, and without it read blocks forever. wrapOutputStream makes an instance
 * that sends writes straight to a given stream instead of the queue.
 */
package com.lanveto.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class WriteableInputStream extends InputStream {
	private static Logger logger = Logger.getLogger(WriteableInputStream.class);
	/**
	 * Zero-capacity marker; read treats any buffer of capacity 0 taken from the queue as end of
	 * stream.
	 */
	private static ByteBuffer eofSignal = ByteBuffer.wrap(new byte[0]);
	LinkedBlockingQueue<ByteBuffer> queue;
	private ByteBuffer currentBuffer;
	private boolean isWrappedOutputStream;
	private OutputStream out;
	private boolean done;
	
	public WriteableInputStream() {
		this.queue = new LinkedBlockingQueue<ByteBuffer>();
		this.currentBuffer = null;
		this.isWrappedOutputStream = false;
		this.out = null;
		this.done = false;
	}
	
	@Override
	public int read() throws IOException {
		// Once the marker has been seen, every later read returns -1 without touching the queue.
		if (done) {
			return -1;
		}
		
		if (currentBuffer == null || ! currentBuffer.hasRemaining()) {
			try {
				currentBuffer = queue.take();
				if (currentBuffer.capacity() == 0) {
					done = true;
					return -1;
				}
			} catch (InterruptedException e) {
				throw new IOException("Read was interrupted.", e);
			}
		}

		// Masking turns a byte of -1 into 255, so only end of stream yields -1.
		return (0xFF & currentBuffer.get() );
	}
	
	public void write(byte[] bytes) throws IOException {
		if (isWrappedOutputStream) {
			out.write(bytes);
		} else if (bytes.length > 0) {
			// The copy keeps later changes to the caller's array out of the queued data; an empty
			// array is not queued, since read would take it for the end marker.
			queue.add(clone(ByteBuffer.wrap(bytes)));
		}
	}
	
	/**
	 * Copies the whole buffer from position 0 whatever its position, then leaves the original at 0
	 * and the copy flipped, ready to read from its start.
	 */
	public static ByteBuffer clone(ByteBuffer original) {
		ByteBuffer clone = ByteBuffer.allocate(original.capacity());
		original.rewind();//copy from the beginning
		clone.put(original);
		original.rewind();
		clone.flip();
		return clone;
	}
	
	public void closeWriting() {
		try {
			if (isWrappedOutputStream) {
				out.close();
				this.close();
			} else {
				queue.put(eofSignal);
			}
		} catch (Exception e) {
			logger.error("Queueing EOF or closing OutputStream failed.", e);
		}
	}
	
	public static WriteableInputStream wrapOutputStream(OutputStream stream) {
		WriteableInputStream out = new WriteableInputStream();
		out.isWrappedOutputStream = true;
		out.out = stream;
		return out;
	}
}
