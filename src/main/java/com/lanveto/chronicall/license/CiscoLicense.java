/*
 * Maps each setting to a system property and its default, and reads the property afresh on every
 * getSetting call.
 */
package com.lanveto.chronicall.license;

/**
 * The Cisco recorder's settings, read from system properties (e.g. -Dcisco.sip.port=5070).
 */
public class CiscoLicense {

	public enum Setting {
		SIP_IP_ADDRESS("cisco.sip.address", "0.0.0.0"),
		SIP_PORT("cisco.sip.port", "5070"),
		RECORDING_CODEC("cisco.recording.codec", "any");

		private final String property;
		private final String defaultValue;

		Setting(String property, String defaultValue) {
			this.property = property;
			this.defaultValue = defaultValue;
		}
	}

	/**
	 * With no property set, SIP_PORT gives "5070"; a property set before the call, as
	 * CiscoSipRecorderTest does, wins over the default.
	 */
	public String getSetting(Setting setting) {
		return System.getProperty(setting.property, setting.defaultValue);
	}
}
