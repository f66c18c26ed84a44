package com.lanveto.chronicall.license;

import com.lanveto.chronicall.recording.UdpDataInfo;

/**
 * What a recorder asks of the program that hosts it.
 */
public interface MonitorAccess<T> {

	T getChronicallLicense();

	/** A recording id for the call leg, the same for legs of one reference id; Long.MIN_VALUE refuses it. */
	long associateRecording(int refId, UdpDataInfo info, long timestamp);

	void notifyRecordingStopped(long recordingId);

	/** Hands the info to the recording library and returns the port its RTP goes to. */
	int sendUdpDataInfoToRecordingLibrary(UdpDataInfo info);
}
