package edu.valdezo.trace.uch.tdm.thermostat.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Reads what a thermostat tells about itself: its discovery reply and its system resource.
 */
public class CommonUtil {

	/**
	 * Returns the host of the reply's "LOCATION: http://<ip>/sys/" line, or null when the reply
	 * has none. Bytes after the reply may be zero.
	 */
	public static String getIPFromPacket(byte[] data) {
		for (String line : new String(data, StandardCharsets.US_ASCII).trim().split("\r?\n")) {
			if (line.toUpperCase().startsWith("LOCATION:")) {
				return URI.create(line.substring("LOCATION:".length()).trim()).getHost();
			}
		}
		return null;
	}

	/**
	 * Returns the "uuid" of the JSON that GET http://<ip>/sys answers, or null when the device
	 * can't be read.
	 */
	public static String getDeviceUUID(String ip) {
		try {
			NetworkUtil.setConnection("GET", ip + "/sys");
			try (InputStream in = NetworkUtil.getConnection().getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optString("uuid", null);
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}
}
