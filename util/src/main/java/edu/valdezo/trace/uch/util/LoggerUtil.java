package edu.valdezo.trace.uch.util;

import java.util.logging.Logger;

/**
 * Holds the one logger that the hub's device managers share.
 */
public class LoggerUtil {

	private static final Logger sdkLogger = Logger.getLogger("edu.valdezo.trace.uch.sdk");

	public static Logger getSdkLogger() {
		return sdkLogger;
	}
}
