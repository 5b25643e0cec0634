package edu.valdezo.trace.uch.ta.generictarget;

import edu.valdezo.trace.uch.tdm.thermostat.util.IThermostatDeviceChangeListener;
import edu.valdezo.trace.uch.tdm.thermostat.util.ThermostatDevices;
import edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPointListener;
import edu.valdezo.trace.uch.util.Session;
import edu.valdezo.trace.uch.util.socket.TargetDescription;

import java.util.HashMap;
import java.util.Map;

/**
 * The generic target adapter: every device that a device manager finds becomes a target, kept
 * in a TADetails under its target id, until the device is lost.
 */
public class GenericTA implements IThermostatDeviceChangeListener, IUpnpControlPointListener {

  private static final String PROP_INSTANCE_ID = "http://openurc.org/ns/res#instanceId";

  private Map<String, TADetails> targetIdTADetailsMap = new HashMap<String, TADetails>();

  public void registerTarget(String targetId, Map<String, Object> targetProps) {
    synchronized (targetIdTADetailsMap) {
      targetIdTADetailsMap.put(targetId,
          new TADetails(targetId, targetProps, new TargetDescription(), this));
    }
  }

  public void unregisterTarget(String targetId) {
    synchronized (targetIdTADetailsMap) {
      targetIdTADetailsMap.remove(targetId);
    }
  }

  /**
   * Returns false when the target is not registered.
   */
  public boolean addSession(String targetId, String socketName, Session session) {
    TADetails taDetails = getTADetails(targetId);
    return taDetails != null && taDetails.addSession(socketName, session);
  }

  /**
   * Returns null when the target is not registered or has no session under this socket name.
   */
  public Session getSession(String targetId, String socketName) {
    TADetails taDetails = getTADetails(targetId);
    return taDetails == null ? null : taDetails.getSession(socketName);
  }

  TADetails getTADetails(String targetId) {
    synchronized (targetIdTADetailsMap) {
      return targetIdTADetailsMap.get(targetId);
    }
  }

  public void deviceAdded(ThermostatDevices device) {
    registerTarget((String) device.getThemoProps().get(PROP_INSTANCE_ID), device.getThemoProps());
  }

  public void deviceRemoved(ThermostatDevices device) {
    unregisterTarget((String) device.getThemoProps().get(PROP_INSTANCE_ID));
  }

  public void targetDiscovered(Map<String, String> deviceProps) {
    registerTarget(deviceProps.get("UDN"), new HashMap<String, Object>(deviceProps));
  }

  public void targetDiscarded(Map<String, String> deviceProps) {
    unregisterTarget(deviceProps.get("UDN"));
  }
}
