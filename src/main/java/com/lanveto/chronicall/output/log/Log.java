package com.lanveto.chronicall.output.log;

import org.apache.log4j.Logger;

/**
 * Writes messages to log4j, one logger per filter.
 */
public class Log {

	public static void out(String message) {
		Logger.getLogger(Log.class).info(message);
	}

	public static void out(String message, Filter[] filters) {
		for (Filter filter : filters) {
			Logger.getLogger(filter.name()).info(message);
		}
	}
}
