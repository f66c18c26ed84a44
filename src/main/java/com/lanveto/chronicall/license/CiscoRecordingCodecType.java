package com.lanveto.chronicall.license;

/**
 * The codec the Cisco recorder offers in its SDP; each constant but ANY names a CodecType.
 */
public enum CiscoRecordingCodecType {
	ANY, ULAW, ALAW, G722, G729;

	/** The type named by a setting such as "any" or "ulaw". */
	public static CiscoRecordingCodecType fromDescription(String description) {
		return valueOf(description.trim().toUpperCase());
	}
}
