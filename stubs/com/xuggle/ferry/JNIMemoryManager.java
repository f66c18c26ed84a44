/*
 * Stand-in for the Xuggler API over FFmpeg (org.bytedeco): JavaCPP manages the native memory of
 * the FFmpeg objects itself, so the memory model is only held here.
 */
package com.xuggle.ferry;

public class JNIMemoryManager {
	public enum MemoryModel {
		JAVA_STANDARD_HEAP
	}

	private static MemoryModel memoryModel = MemoryModel.JAVA_STANDARD_HEAP;

	public static void setMemoryModel(MemoryModel model) {
		memoryModel = model;
	}
}
