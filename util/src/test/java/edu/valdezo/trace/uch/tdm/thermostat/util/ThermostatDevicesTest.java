/*
 * Tests how ThermostatDevices ranks its match against another device.
 */
package edu.valdezo.trace.uch.tdm.thermostat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ThermostatDevicesTest {

	/**
	 * Sets the instance id to the uuid, the key that GenericTA uses for a thermostat target.
	 */
	static ThermostatDevices device(String ip, String uuid) {
		Map<String, Object> props = new HashMap<String, Object>();
		props.put(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP, ip);
		props.put(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID, uuid);
		props.put("http://openurc.org/ns/res#instanceId", uuid);
		return new ThermostatDevices(props);
	}

	@Test
	void compareRanksIpAndUuidMatches() {
		ThermostatDevices device = device("10.201.0.5", "abc-1");
		assertEquals(1, device.compare(device("10.201.0.5", "ABC-1")));
		assertEquals(2, device.compare(device("10.201.0.6", "abc-1")));
		assertEquals(3, device.compare(device("10.201.0.5", "abc-2")));
		assertEquals(0, device.compare(device("10.201.0.6", "abc-2")));
	}
}
