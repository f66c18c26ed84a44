package com.lanveto.chronicall.output.log;

/**
 * The log a message belongs to.
 */
public enum Filter {
	CISCO_RECORDING
}
