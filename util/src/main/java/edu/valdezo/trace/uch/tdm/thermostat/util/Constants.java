package edu.valdezo.trace.uch.tdm.thermostat.util;

/**
 * This class is used to hold Global Constants used to make connection with device and
 * creation of URIs
 */

public class Constants {

	// Port in which device listen for connection
	public static final int CONSTANT_THERMOSTAT_BROADCAST_LISTEN_PORT = 8666;
	/**
	 * Discovery datagrams are sent to this port on the broadcast address; replies come back to the
	 * listen port above.
	 */
	public static final int CONSTANT_THERMOSTAT_CONNECTION_PORT = 1900;

	// command prefix for device of Command ID.
	public static final String CONSTANT_THERMOSTAT_CMD_PREFIX = "0006";

	// Constant names for Properties

	public static final String TARGET_PROP_NAME_RES_TD_URI = "http://openurc.org/ns/res#tdUri";

	public static final String CONSTANT_THERMOSTAT_DEVICE_PROPS_IP = "ip";
	public static final String CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID = "uuid";
}
