package edu.valdezo.trace.uch.tdm.upnp.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

import stubs.UpnpDeviceStub;

/**
 * Runs inside the lan namespace against UPnP device stand-ins.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpnpControlPointTest {

	static final String LIGHT = "urn:schemas-upnp-org:device:BinaryLight:1";
	static final String SWITCH_POWER = "urn:schemas-upnp-org:service:SwitchPower:1";
	static final UpnpControlPoint controlPoint = UpnpControlPoint.getInstance();
	static final Recorder recorder = new Recorder();
	static UpnpDeviceStub device;

	static class Recorder implements IUpnpControlPointListener {
		final BlockingQueue<Map<String, String>> discovered = new LinkedBlockingQueue<Map<String, String>>();
		final BlockingQueue<Map<String, String>> discarded = new LinkedBlockingQueue<Map<String, String>>();

		public void targetDiscovered(Map<String, String> deviceProps) {
			discovered.add(deviceProps);
		}

		public void targetDiscarded(Map<String, String> deviceProps) {
			discarded.add(deviceProps);
		}

		/** Waits for the props of the device with this UDN. */
		Map<String, String> next(BlockingQueue<Map<String, String>> queue, String udn, int seconds) throws InterruptedException {
			long end = System.currentTimeMillis() + seconds * 1000L;
			Map<String, String> props;
			while ((props = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (udn.equals(props.get("UDN")))
					return props;
			}
			return null;
		}
	}

	@BeforeAll
	static void start() throws Exception {
		device = new UpnpDeviceStub("Test light", "uuid:test-light-1");
		device.start();
		controlPoint.addCPListener(recorder);
		controlPoint.startDiscovery();
	}

	@AfterAll
	static void stop() {
		device.stop();
		controlPoint.stop();
	}

	@Test
	@Order(1)
	void discoversADeviceWithItsPropsAndReplaysItToALaterListener() throws Exception {
		Map<String, String> props = recorder.next(recorder.discovered, "uuid:test-light-1", 30);
		assertEquals("Test light", props.get("FriendlyName"));
		assertEquals(LIGHT, props.get("Type"));
		assertTrue(props.get("Location").endsWith("/description.xml"), props.get("Location"));
		assertEquals("UCH stand-ins", props.get("Manufacturer"));
		assertEquals("BinaryLight stand-in", props.get("ModelName"));
		assertEquals("1.0", props.get("ModelNumber"));

		Recorder later = new Recorder();
		controlPoint.addCPListener(later);
		assertEquals("Test light", later.next(later.discovered, "uuid:test-light-1", 5).get("FriendlyName"));
		controlPoint.removeCPListener(later);
	}

	@Test
	@Order(2)
	void answersQueriesAboutADevice() {
		assertEquals(List.of("uuid:test-light-1"), controlPoint.getDeviceUdnList(" " + LIGHT));
		assertTrue(controlPoint.getDeviceUdnList("urn:schemas-upnp-org:device:Other:1").isEmpty());
		assertEquals("Test light", controlPoint.getDeviceProperty("uuid:test-light-1", " friendlyname "));
		assertNull(controlPoint.getDeviceProperty("uuid:test-light-1", "Colour"));
		assertTrue(controlPoint.isServiceAvailable("uuid:test-light-1", SWITCH_POWER));
		assertFalse(controlPoint.isServiceAvailable("uuid:test-light-1", "urn:schemas-upnp-org:service:Dimming:1"));
		String location = controlPoint.getDeviceProperty("uuid:test-light-1", "Location");
		assertEquals(location.replace("/description.xml", "/service/SwitchPower.xml"),
				controlPoint.getServiceDescriptionURI("uuid:test-light-1", SWITCH_POWER));
	}

	@Test
	@Order(3)
	void performsActionsAndReturnsTheirOutArguments() {
		Map<String, String> set = controlPoint.doAction("uuid:test-light-1", SWITCH_POWER, "SetTarget",
				Map.of("newTargetValue", "1"), null);
		assertEquals(Map.of("actionPerformed", "true"), set);
		Map<String, String> status = controlPoint.doAction("uuid:test-light-1", SWITCH_POWER, "GetStatus",
				Map.of(), List.of("ResultStatus"));
		assertEquals(Map.of("actionPerformed", "true", "ResultStatus", "1"), status);

		assertEquals("false", controlPoint.doAction("uuid:test-light-1", SWITCH_POWER, "Toggle", Map.of(), null).get("actionPerformed"));
		assertEquals("false", controlPoint.doAction("uuid:none", SWITCH_POWER, "GetStatus", Map.of(), null).get("actionPerformed"));
		assertEquals("false", controlPoint.doAction(null, SWITCH_POWER, "GetStatus", Map.of(), null).get("actionPerformed"));
	}

	@Test
	@Order(4)
	void deliversEventsUntilUnsubscribed() throws Exception {
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		IUpdateListener listener = (sid, seq, name, value) -> events.add(sid + " " + name + "=" + value);
		String sid = controlPoint.subscribeToService(listener, "uuid:test-light-1", SWITCH_POWER);
		assertNotNull(sid);
		setTarget("0");
		assertTrue(waitFor(events, sid + " Status=0"));
		assertTrue(controlPoint.unsubscribeToService(listener, sid));
		setTarget("1");
		assertFalse(waitFor(events, sid + " Status=1"));

		String sid2 = controlPoint.subscribeToService(listener, "uuid:test-light-1", SWITCH_POWER);
		controlPoint.removeUpdateListener(listener);
		setTarget("0");
		assertFalse(waitFor(events, sid2 + " Status=0"));
	}

	static void setTarget(String value) {
		controlPoint.doAction("uuid:test-light-1", SWITCH_POWER, "SetTarget", Map.of("newTargetValue", value), null);
	}

	/** True when this event comes within 3 s (events before it are skipped). */
	static boolean waitFor(BlockingQueue<String> events, String event) throws InterruptedException {
		String next;
		while ((next = events.poll(3, TimeUnit.SECONDS)) != null) {
			if (next.equals(event))
				return true;
		}
		return false;
	}

	@Test
	@Order(5)
	void discardsADeviceThatSaysByeByeOrFallsSilent() throws Exception {
		UpnpDeviceStub leaving = new UpnpDeviceStub("Leaving light", "uuid:test-light-2");
		leaving.setHTTPPort(4102); // a port of its own: a stopped device's open connections still answer
		leaving.start();
		assertNotNull(recorder.next(recorder.discovered, "uuid:test-light-2", 30));
		leaving.stop();
		assertNotNull(recorder.next(recorder.discarded, "uuid:test-light-2", 10));

		Process silent = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
				System.getProperty("java.class.path"), UpnpDeviceStub.class.getName(), "Silent light", "uuid:test-light-3")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			assertNotNull(recorder.next(recorder.discovered, "uuid:test-light-3", 30));
		} finally {
			silent.destroyForcibly().waitFor(); // no bye-bye
		}
		assertNull(recorder.next(recorder.discarded, "uuid:test-light-3", 25));
		assertNotNull(recorder.next(recorder.discarded, "uuid:test-light-3", 20));
	}

	@Test
	@Order(6)
	void keepsADeviceWhoseFirstResponseCameBeforeItsDescriptionAndJoinsAnAbsoluteScpdPathToItsHost() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("10.201.0.1", 0), 0);
		server.start();
		String host = "http://10.201.0.1:" + server.getAddress().getPort();
		byte[] response = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + host + "/light/description.xml\r\n"
				+ "ST: upnp:rootdevice\r\nUSN: uuid:test-light-5::upnp:rootdevice\r\n\r\n").getBytes();
		try {
			controlPoint.searchResponseReceived(new SSDPPacket(response, response.length)); // no description yet
			byte[] description = new String(UpnpDeviceStub.class.getResourceAsStream("/upnp/BinaryLight.xml").readAllBytes())
					.replace("uuid:stand-in-light-1", "uuid:test-light-5").getBytes();
			server.createContext("/light/description.xml", exchange -> {
				exchange.sendResponseHeaders(200, description.length);
				exchange.getResponseBody().write(description);
				exchange.close();
			});
			controlPoint.searchResponseReceived(new SSDPPacket(response, response.length));
			assertNotNull(recorder.next(recorder.discovered, "uuid:test-light-5", 5));
			assertTrue(controlPoint.getDeviceUdnList(LIGHT).contains("uuid:test-light-5"));
			assertEquals(host + "/service/SwitchPower.xml", controlPoint.getServiceDescriptionURI("uuid:test-light-5", SWITCH_POWER));
		} finally {
			server.stop(0);
		}
	}

	@Test
	@Order(7)
	void stopDiscoveryIgnoresByeBye() throws Exception {
		UpnpDeviceStub leaving = new UpnpDeviceStub("Leaving light", "uuid:test-light-4");
		leaving.setHTTPPort(4104);
		leaving.start();
		assertNotNull(recorder.next(recorder.discovered, "uuid:test-light-4", 30));
		controlPoint.stopDiscovery();
		leaving.stop();
		assertNull(recorder.next(recorder.discarded, "uuid:test-light-4", 5));
	}

	@Test
	void stripsCharactersThatXmlDoesNotAllow() {
		assertEquals("a\tb\u00e9", controlPoint.stripNonValidXMLCharacters("a\u0001\tb\u00e9\uFFFE"));
		assertEquals("", controlPoint.stripNonValidXMLCharacters(null));
	}
}
