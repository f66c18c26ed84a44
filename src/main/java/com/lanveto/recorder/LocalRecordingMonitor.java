/*
 * Stands in for the recording library within this process. Recording ids come from one counter
 * that starts at 1. Each UdpDataInfo passed in while its stop flag is clear gets its own receiver
 * thread, and a later call with the flag set removes and stops that receiver. Both stateful
 * methods are synchronized because they guard plain HashMaps.
 */
package com.lanveto.recorder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.lanveto.chronicall.license.CiscoLicense;
import com.lanveto.chronicall.license.MonitorAccess;
import com.lanveto.chronicall.output.log.Filter;
import com.lanveto.chronicall.output.log.Log;
import com.lanveto.chronicall.recording.UdpDataInfo;

/**
 * The recording library CiscoSipRecorder.main hands to init: it numbers recordings and records
 * each call leg with a UdpDataReceiver on this machine.
 */
public class LocalRecordingMonitor implements MonitorAccess<CiscoLicense> {
	private final CiscoLicense license = new CiscoLicense();
	private final AtomicLong nextRecordingId = new AtomicLong(1);
	/**
	 * Entries are never removed, so a reference id keeps its recording id for the life of the
	 * monitor.
	 */
	private final HashMap<Integer, Long> refIdToRecordingId = new HashMap<Integer, Long>();
	private final HashMap<UdpDataInfo, UdpDataReceiver> receivers = new HashMap<UdpDataInfo, UdpDataReceiver>();

	@Override
	public CiscoLicense getChronicallLicense() {
		return license;
	}

	@Override
	public synchronized long associateRecording(int refId, UdpDataInfo info, long timestamp) {
		if (refId < 0) {
			return nextRecordingId.getAndIncrement();
		}
		Long recordingId = refIdToRecordingId.get(refId);
		if (recordingId == null) {
			recordingId = nextRecordingId.getAndIncrement();
			refIdToRecordingId.put(refId, recordingId);
		}
		return recordingId;
	}

	@Override
	public void notifyRecordingStopped(long recordingId) {
		Log.out("Recording " + recordingId + " stopped", new Filter[] { Filter.CISCO_RECORDING });
	}

	@Override
	public synchronized int sendUdpDataInfoToRecordingLibrary(UdpDataInfo info) {
		UdpDataReceiver receiver = receivers.get(info);
		if (receiver == null && !info.isToldToStop()) {
			receiver = new UdpDataReceiver(info);
			try {
				info.setRecordingLibraryIPAddress(InetAddress.getLocalHost().getHostAddress());
			} catch (UnknownHostException e) {
				info.setRecordingLibraryIPAddress("127.0.0.1");
			}
			// init runs before the receiver is stored and its thread started, so if init throws,
			// no map entry is left behind.
			receiver.init();
			receivers.put(info, receiver);
			new Thread(receiver).start();
		} else if (receiver != null && info.isToldToStop()) {
			receivers.remove(info);
			receiver.stop();
		}
		return info.getPort();
	}
}
