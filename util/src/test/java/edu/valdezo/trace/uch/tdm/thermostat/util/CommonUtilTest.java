/*
 * Tests how CommonUtil reads a discovery reply and reads a device's uuid over HTTP.
 */
package edu.valdezo.trace.uch.tdm.thermostat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import stubs.ThermostatStub;

class CommonUtilTest {

	@Test
	void readsTheIpFromTheLocationOfADiscoveryReply() {
		// The reply sits at the start of a 256-byte buffer with zeros after it, as after a
		// datagram receive, and "Location" in mixed case still matches.
		byte[] buf = new byte[256];
		byte[] reply = "HTTP/1.1 200 OK\r\nLocation: http://10.201.0.5/sys/\r\n\r\n".getBytes();
		System.arraycopy(reply, 0, buf, 0, reply.length);
		assertEquals("10.201.0.5", CommonUtil.getIPFromPacket(buf));
		assertNull(CommonUtil.getIPFromPacket("HTTP/1.1 200 OK\r\n\r\n".getBytes()));
	}

	@Test
	void readsTheUuidOverHttpAndNullWhenNothingAnswers() throws Exception {
		try (ThermostatStub thermostat = new ThermostatStub("10.201.0.7", "uuid-7")) {
			assertEquals("uuid-7", CommonUtil.getDeviceUUID("10.201.0.7"));
		}
		assertNull(CommonUtil.getDeviceUUID("10.201.0.7"));
	}
}
