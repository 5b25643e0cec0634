package edu.valdezo.trace.uch.tdm.thermostat.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

/**
 * Network utility Class for Thermostat
 */
public class NetworkUtil {
	private String broadcastIP;

	/**
	 * Shared by all callers; each setConnection call replaces it.
	 */
	private static HttpURLConnection connection = null;

	
	/**
	 * This function sets the broadcast IP to the SSDP multicast address.
	 */

	public void findBroadcastIP() {

		setBroadcastIP("239.255.255.250");

	}

	public String getBroadcastIP() {
		return broadcastIP;
	}

	/**
	 * This function returns the current Connection
	 * 
	 * @return
	 */

	public static HttpURLConnection getConnection() {
		return connection;
	}

	/**
	 * This function sets the connection to the distination IP and URI
	 * 
	 * @param httpMethod
	 * @param path
	 * @throws ProtocolException
	 */

	public static void setConnection(String httpMethod, String path)
			throws ProtocolException {

		try {
			URL url = new URL("http://" + path);
			connection = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			System.out.println("Error in Open() : " + e.getMessage());
		} catch (IOException e) {
			System.out.println("Error in Open() : " + e.getMessage());
		}
		connection.setDoOutput(true);
		connection.setRequestMethod(httpMethod.toUpperCase());
		connection.setRequestProperty("Content-Type", "application/json");
		try{
		// Connect failures are ignored here, so they surface on the first read or write of the
		// connection.
		connection.connect();
		}catch (Exception e) {
			
		}
	}

	public void setBroadcastIP(String broadcastIP) {
		this.broadcastIP = broadcastIP;
	}
}
