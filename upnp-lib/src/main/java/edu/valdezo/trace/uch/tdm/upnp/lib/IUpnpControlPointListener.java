package edu.valdezo.trace.uch.tdm.upnp.lib;

import java.util.Map;

/**
 * Told of each UPnP device that is found or lost, with its properties keyed by "UDN",
 * "FriendlyName", "Type" and so on.
 */
public interface IUpnpControlPointListener {

	public void targetDiscovered(Map<String, String> deviceProps);

	public void targetDiscarded(Map<String, String> deviceProps);
}
