package com.lanveto.chronicall;

/**
 * Constants shared by the recording programs.
 */
public class Constants {

	/** A recording device's state, sent as a number in RecordingDeviceInfo's transfer string. */
	public enum RecordingDeviceState {
		UNKNOWN, IDLE, RECORDING, FAILED;

		public int toInt() {
			return ordinal();
		}

		public static RecordingDeviceState fromInt(int value) {
			return values()[value];
		}
	}
}
