/*
 * A plain mutable holder for one call leg, shared by reference between the recorder, the monitor
 * and the receivers. It overrides neither equals nor hashCode, so a map keyed by it, such as
 * LocalRecordingMonitor's receivers, matches only the very same instance.
 */
package com.lanveto.chronicall.recording;

/**
 * What is known of one recorded call leg: who it is, where its RTP goes and where it is written.
 */
public class UdpDataInfo {
	private String callId;
	private String endpoint;
	private String refId;
	private String device;
	private long recordingId;
	/**
	 * Volatile so that a stop flag set on one thread is seen by a receiver running on another; the
	 * other fields carry no such guarantee across threads.
	 */
	private volatile boolean toldToStop;
	private boolean deviceDone;
	private String codec;
	/**
	 * LocalRecordingMonitor.sendUdpDataInfoToRecordingLibrary returns this value as the port the
	 * leg's RTP goes to.
	 */
	private int port;
	private String recordingLibraryIPAddress;
	private String outputFile;

	public String getCallId() { return callId; }
	public void setCallId(String callId) { this.callId = callId; }
	public String getEndpoint() { return endpoint; }
	public void setEndpoint(String endpoint) { this.endpoint = endpoint; }
	public String getRefId() { return refId; }
	public void setRefId(String refId) { this.refId = refId; }
	public String getDevice() { return device; }
	public void setDevice(String device) { this.device = device; }
	public long getRecordingId() { return recordingId; }
	public void setRecordingId(long recordingId) { this.recordingId = recordingId; }
	public boolean isToldToStop() { return toldToStop; }
	public void setToldToStop(boolean toldToStop) { this.toldToStop = toldToStop; }
	public boolean isDeviceDone() { return deviceDone; }
	public void setDeviceDone(boolean deviceDone) { this.deviceDone = deviceDone; }
	public String getCodec() { return codec; }
	public void setCodec(String codec) { this.codec = codec; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public String getRecordingLibraryIPAddress() { return recordingLibraryIPAddress; }
	public void setRecordingLibraryIPAddress(String address) { this.recordingLibraryIPAddress = address; }
	public String getOutputFile() { return outputFile; }
	public void setOutputFile(String outputFile) { this.outputFile = outputFile; }

	/**
	 * Prints every field except recordingLibraryIPAddress.
	 */
	@Override
	public String toString() {
		return "UdpDataInfo[callId=" + callId + ", device=" + device + ", endpoint=" + endpoint + ", refId=" + refId
				+ ", recordingId=" + recordingId + ", codec=" + codec + ", port=" + port + ", outputFile=" + outputFile
				+ ", toldToStop=" + toldToStop + ", deviceDone=" + deviceDone + "]";
	}
}
