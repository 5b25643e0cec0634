/*
 * Starts the hub from the command line. An anonymous GenericTA subclass prints each registration
 * and drop, and both UPnP discovery and a StateListener on the broadcast address feed it. When
 * enough arguments are given, main then waits for a device of the given type, prints its
 * properties, opens a session on it, subscribes to the named service and performs the action once.
 */
package edu.valdezo.trace.uch.ta.generictarget;

import edu.valdezo.trace.uch.tdm.thermostat.util.NetworkUtil;
import edu.valdezo.trace.uch.tdm.thermostat.util.StateListener;
import edu.valdezo.trace.uch.tdm.upnp.lib.UpnpControlPoint;
import edu.valdezo.trace.uch.util.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hub's start: the generic target adapter, fed by UPnP discovery and thermostat discovery.
 * The broadcast address comes from the system property "broadcastIP" (default: NetworkUtil's).
 * Given "deviceType service action [name=value | outName]...", it also acts on the first device
 * of that type. It runs until stopped.
 */
public class Hub {

  public static void main(String[] args) throws InterruptedException {
    // The overrides call super first, so the map is updated before the line prints. GenericTA's
    // deviceAdded and targetDiscovered both go through registerTarget, so thermostat and UPnP
    // targets are printed alike.
    GenericTA genericTA = new GenericTA() {
      @Override
      public void registerTarget(String targetId, Map<String, Object> targetProps) {
        super.registerTarget(targetId, targetProps);
        System.out.println("Target registered: " + targetId + " " + targetProps);
      }

      @Override
      public void unregisterTarget(String targetId) {
        super.unregisterTarget(targetId);
        System.out.println("Target dropped: " + targetId);
      }
    };

    UpnpControlPoint upnpControlPoint = UpnpControlPoint.getInstance();
    upnpControlPoint.addCPListener(genericTA);
    upnpControlPoint.startDiscovery();

    String broadcastIP = System.getProperty("broadcastIP");
    if (broadcastIP == null) {
      NetworkUtil networkUtil = new NetworkUtil();
      networkUtil.findBroadcastIP();
      broadcastIP = networkUtil.getBroadcastIP();
    }
    System.out.println("Thermostat discovery on " + broadcastIP);
    new StateListener(broadcastIP, genericTA).start();

    if (args.length < 3) {
      return;
    }
    String service = args[1];
    String action = args[2];
    Map<String, String> params = new HashMap<String, String>();
    List<String> outNames = new ArrayList<String>();
    // Arguments after the action split at their first '=': "newTargetValue=1" puts
    // newTargetValue→1 in params, and "a=b=c" gives a→"b=c". An argument like "ResultStatus", or
    // "=x" whose '=' sits at index 0, is added to outNames instead.
    for (int i = 3; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
      } else {
        outNames.add(args[i]);
      }
    }
    List<String> udnList;
    // Polls every 500 ms, with no limit, until discovery has found a device of type args[0]; the
    // first UDN in the list is the one used from here on.
    while ((udnList = upnpControlPoint.getDeviceUdnList(args[0])).isEmpty()) {
      Thread.sleep(500);
    }
    String udn = udnList.get(0);
    for (String name : new String[] {"UDN", "FriendlyName", "Type", "Location", "Manufacturer", "ModelNumber"}) {
      System.out.println(name + ": " + upnpControlPoint.getDeviceProperty(udn, name));
    }
    System.out.println("Service " + service + " available: " + upnpControlPoint.isServiceAvailable(udn, service));
    System.out.println("SCPD: " + upnpControlPoint.getServiceDescriptionURI(udn, service));

    Session session = new Session();
    // Retries every 100 ms until GenericTA has registered this UDN, because addSession returns
    // false for a target it doesn't hold.
    while (!genericTA.addSession(udn, service, session)) {
      Thread.sleep(100); // the target is registered by the listener's own thread
    }
    System.out.println("Session opened on " + udn + " under " + service + ": "
        + (genericTA.getSession(udn, service) == session));
    String sid = upnpControlPoint.subscribeToService((eventSid, seq, name, value) -> System.out
        .println("Event " + eventSid + " #" + seq + ": " + name + " = " + value), udn, service);
    System.out.println("Subscribed: " + sid);
    System.out.println("Action " + action + " " + params + ": "
        + upnpControlPoint.doAction(udn, service, action, params, outNames));
  }
}
