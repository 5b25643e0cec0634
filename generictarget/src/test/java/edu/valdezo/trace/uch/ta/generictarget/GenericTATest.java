package edu.valdezo.trace.uch.ta.generictarget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.valdezo.trace.uch.tdm.thermostat.util.StateListener;
import edu.valdezo.trace.uch.tdm.thermostat.util.ThermostatDevices;
import edu.valdezo.trace.uch.tdm.upnp.lib.UpnpControlPoint;
import edu.valdezo.trace.uch.util.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import stubs.ThermostatStub;
import stubs.UpnpDeviceStub;

/**
 * Runs inside the lan namespace: 10.201.0.255 is its broadcast address and 10.201.0.254 never
 * answers ping.
 */
class GenericTATest {

  @Test
  void discoveredDevicesAreTargetsUntilDiscarded() throws Exception {
    GenericTA genericTA = new GenericTA();
    UpnpControlPoint upnpControlPoint = UpnpControlPoint.getInstance();
    UpnpDeviceStub light = new UpnpDeviceStub("Hall light", "uuid:hall-light-1");
    try (ThermostatStub thermostat = new ThermostatStub("10.201.0.5", "thermostat-5")) {
      light.start();
      upnpControlPoint.addCPListener(genericTA);
      upnpControlPoint.startDiscovery();
      StateListener stateListener = new StateListener("10.201.0.255", genericTA);
      stateListener.setDaemon(true); // it has no stop; it ends with the test JVM
      stateListener.start();

      await(() -> genericTA.getTADetails("thermostat-5") != null);
      assertEquals("10.201.0.5", genericTA.getTADetails("thermostat-5").getTargetProps().get("ip"));
      await(() -> genericTA.getTADetails("uuid:hall-light-1") != null);
      assertEquals("Hall light", genericTA.getTADetails("uuid:hall-light-1").getTargetProps().get("FriendlyName"));

      light.stop(); // bye-bye
      await(() -> genericTA.getTADetails("uuid:hall-light-1") == null);

      // A device is added by hand at an address that never answers. The assertSame right after it
      // expects the device to be registered at once, with its very props map kept as the target
      // props.
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("ip", "10.201.0.254");
      props.put("uuid", "thermostat-254");
      props.put("http://openurc.org/ns/res#instanceId", "thermostat-254");
      stateListener.addDeviceToList(new ThermostatDevices(props));
      assertSame(props, genericTA.getTADetails("thermostat-254").getTargetProps());
      await(() -> genericTA.getTADetails("thermostat-254") == null); // its pings time out
    } finally {
      light.stop();
      upnpControlPoint.stop();
    }
  }

  /**
   * Checks the condition up to 300 times, 100 ms apart (about 30 s), then asserts it, so a timeout
   * fails the test.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * A second session under the same socket name replaces the first. An unknown socket name gives
   * null, and an unregistered target makes addSession return false.
   */
  @Test
  void keepsTheLatestSessionPerSocketName() {
    GenericTA genericTA = new GenericTA();
    genericTA.registerTarget("target-1", new HashMap<String, Object>());
    Session first = new Session();
    Session second = new Session();
    assertTrue(genericTA.addSession("target-1", "socket", first));
    assertSame(first, genericTA.getSession("target-1", "socket"));
    assertTrue(genericTA.addSession("target-1", "socket", second));
    assertSame(second, genericTA.getSession("target-1", "socket"));
    assertNull(genericTA.getSession("target-1", "other"));
    assertFalse(genericTA.addSession("target-2", "socket", first));
  }
}
