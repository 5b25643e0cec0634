/*
 * Runs one StateListener for the whole class, started in @BeforeAll with a listener that puts each
 * added or removed device into a queue. The two ordered tests read those queues in turn, while the
 * other tests call its checks directly.
 */
package edu.valdezo.trace.uch.tdm.thermostat.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.ThermostatStub;

/**
 * Runs inside the lan namespace: 10.201.0.255 is its broadcast address, 10.201.0.254 never
 * answers ping, and 10.201.0.9 is in its ARP table at 02-00-00-00-00-09.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StateListenerTest {

	static final BlockingQueue<ThermostatDevices> added = new LinkedBlockingQueue<ThermostatDevices>();
	static final BlockingQueue<ThermostatDevices> removed = new LinkedBlockingQueue<ThermostatDevices>();
	static ThermostatStub thermostat;
	static StateListener stateListener;

	@BeforeAll
	static void start() throws Exception {
		// The uuid has spaces, and the test expects it back unchanged in the device props.
		thermostat = new ThermostatStub("10.201.0.5", "02 00 00 00 00 05"); // a MAC-like uuid, with spaces
		stateListener = new StateListener("10.201.0.255", new IThermostatDeviceChangeListener() {
			public void deviceAdded(ThermostatDevices device) {
				added.add(device);
			}

			public void deviceRemoved(ThermostatDevices device) {
				removed.add(device);
			}
		});
		stateListener.setDaemon(true); // it has no stop; it ends with the test JVM
		stateListener.start();
	}

	@AfterAll
	static void stop() {
		thermostat.close();
	}

	@Test
	@Order(1)
	void discoversADeviceOnceWithItsIpAndUuid() throws Exception {
		ThermostatDevices device = added.poll(15, TimeUnit.SECONDS);
		assertEquals("10.201.0.5", device.getThemoPropsValue(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP));
		assertEquals("02 00 00 00 00 05", device.getThemoPropsValue(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID));
		// No second add arrives within 8 s, so later replies from the same device don't add it
		// again.
		assertNull(added.poll(8, TimeUnit.SECONDS)); // it answered twice more
		// A device at the same IP with another uuid still counts as listed, so addDeviceToList
		// returns false.
		assertFalse(stateListener.addDeviceToList(ThermostatDevicesTest.device("10.201.0.5", "other")));
	}

	@Test
	@Order(2)
	void dropsADeviceThatNoLongerAnswers() throws Exception {
		ThermostatDevices unreachable = ThermostatDevicesTest.device("10.201.0.254", "thermostat-254");
		stateListener.addDeviceToList(unreachable);
		assertEquals(unreachable, removed.poll(30, TimeUnit.SECONDS)); // its pings time out
		thermostat.close();
		ThermostatDevices silent = removed.poll(120, TimeUnit.SECONDS); // not heard from for 60 s
		assertEquals("02 00 00 00 00 05", silent.getThemoPropsValue(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID));
	}

	@Test
	void confirmDeviceCountsTimedOutPings() {
		// confirmDevice returns how many pings timed out: 0 for an address that answers, 4 for one
		// that never does.
		assertEquals(0, stateListener.confirmDevice("10.201.0.1"));
		assertEquals(4, stateListener.confirmDevice("10.201.0.254"));
	}

	@Test
	void confirmMacFindsTheIpOfAMacInTheArpTable() {
		// confirmMAC takes the MAC with spaces and expects it to match the ARP table's dashed
		// form, returning the IP; a MAC not in the table gives null.
		assertEquals("10.201.0.9", stateListener.confirmMAC("02 00 00 00 00 09", "10.201.0.9"));
		assertNull(stateListener.confirmMAC("02 00 00 00 00 0a", "10.201.0.10"));
	}
}
