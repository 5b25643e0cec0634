package edu.valdezo.trace.uch.tdm.upnp.lib;

/**
 * Receives the evented changes of a service it subscribed to.
 */
public interface IUpdateListener {

	public void eventNotifyReceived(String sid, long seq, String name, String value);
}
