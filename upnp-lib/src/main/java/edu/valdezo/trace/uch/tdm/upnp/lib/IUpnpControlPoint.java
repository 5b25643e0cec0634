/*
 * Declares a UPnP control point. startDiscovery reports devices to listeners added with
 * addCPListener, and the query methods look devices up by UDN. subscribeToService delivers evented
 * changes to the given IUpdateListener until unsubscribeToService drops that subscription id.
 */
package edu.valdezo.trace.uch.tdm.upnp.lib;

import java.util.List;
import java.util.Map;

/**
 * Finds UPnP devices and lets its callers query them, call their actions and follow their events.
 */
public interface IUpnpControlPoint {

	public void addUpdateListener(IUpdateListener updateListener);

	public void addCPListener(IUpnpControlPointListener upnpControlPointListener);

	public void removeUpdateListener(IUpdateListener updateListener);

	public void removeCPListener(IUpnpControlPointListener upnpControlPointListener);

	public void startDiscovery();

	public void stopDiscovery();

	public String subscribeToService(IUpdateListener updateListener, String deviceUDN, String serviceName);

	public boolean unsubscribeToService(IUpdateListener updateListener, String subscriptionId);

	/**
	 * In the tests, the returned map holds "actionPerformed" as "true" or "false", plus each out
	 * argument named in responseList; responseList may be null when no out arguments are wanted.
	 */
	public Map<String, String> doAction(String deviceUDN, String serviceName, String actionName,
			Map<String, String> paramMap, List<String> responseList);

	public String getDeviceProperty(String deviceUDN, String propertyName);

	public List<String> getDeviceUdnList(String deviceType);

	public boolean isServiceAvailable(String deviceUDN, String serviceName);

	public String getServiceDescriptionURI(String deviceUDN, String serviceName);
}
