/*
 * Keeps one shared UPnP control point that finds root devices, tracks them by UDN, and passes
 * discovery, loss and event notices to registered listeners. startDiscovery registers this object
 * as its own search-response, device-change and event listener. It then starts the underlying
 * control point and two endless threads: one sends a search every two seconds, and the other
 * discards every five seconds each device last seen at least thirty seconds ago. deviceMap holds
 * known devices and udnTimeStampMap their last-seen times; each place that locks both takes
 * udnTimeStampMap first, then deviceMap. Discovery and discard notices run on a new thread per
 * listener, while event notices are routed by subscription SID to the IUpdateListener mapped to
 * it.
 */
package edu.valdezo.trace.uch.tdm.upnp.lib;

import edu.valdezo.trace.uch.util.LoggerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class UpnpControlPoint extends ControlPoint implements DeviceChangeListener, EventListener, SearchResponseListener, IUpnpControlPoint {
	private Logger logger = LoggerUtil.getSdkLogger();

	/**
	 * Listeners told about discovered and discarded devices; every change and iteration happens
	 * while holding this list's monitor.
	 */
	private List<IUpnpControlPointListener> upnpCPListenerList = new ArrayList<IUpnpControlPointListener>();
	/**
	 * Listeners added through addUpdateListener; removing one also cancels the first subscription
	 * mapped to it in sIdUpdateListenerMap.
	 */
	private List<IUpdateListener> updateListenerList = new ArrayList<IUpdateListener>();

	/**
	 * Maps each SID returned by subscribeToService to the listener that eventNotifyReceived
	 * forwards that SID's events to.
	 */
	private Map<String, IUpdateListener> sIdUpdateListenerMap = new HashMap<String, IUpdateListener>();

	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance
	 * callers obtain.
	 */
	private static UpnpControlPoint upnpControlPoint;
	
	/**
	 * Known devices by UDN, filled by deviceAdded and by the first matching search response,
	 * emptied by deviceRemoved and ChkDeviceThread; subscribeToService and doAction look devices
	 * up only here.
	 */
	private Map<String, Device> deviceMap = new HashMap<String, Device>();
	
	// for discovery
	private Map<String, Long> udnTimeStampMap = new HashMap<String, Long>();
	
	/**
	 * Age in milliseconds at which a device is discarded; it spans fifteen two-second search
	 * rounds, and with the five-second sweep a silent device is dropped roughly 30 to 35 seconds
	 * after its last response.
	 */
	private static long TIME_DIFF = 30000; // 30 seconds
	private static long CHK_DEVICE_SLEEP = 5000; // 5 seconds
	/**
	 * Pause between search rounds; each response refreshes a device's timestamp, so a device that
	 * keeps answering stays far below TIME_DIFF.
	 */
	private static long SEARCH_THREAD_SLEEP = 2000; // 2 seconds

	
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private UpnpControlPoint(){
	}

	/**
	 * Endless loop that sends a search and sleeps; replies arrive through
	 * deviceSearchResponseReceived, which refreshes timestamps.
	 */
	class SearchThread extends Thread
	{
		UpnpControlPoint upnpControlPoint;

		private SearchThread(UpnpControlPoint upnpControlPoint)
		{
			this.upnpControlPoint = upnpControlPoint;
			this.setPriority(Thread.MAX_PRIORITY);
		}

		@Override
		public void run()
		{
			while(true)
			{
				upnpControlPoint.search();
				try {
					sleep(SEARCH_THREAD_SLEEP);
				} catch (InterruptedException e) {
					logger.warning("InterruptedException");
				}
			}
		}
	}
	
	/**
	 * Returns the shared instance, creating it on first call; nothing is discovered until a caller
	 * also calls startDiscovery.
	 */
	public static UpnpControlPoint getInstance()
	{
		if(upnpControlPoint == null) {
			upnpControlPoint = new UpnpControlPoint();
		}
		return upnpControlPoint;
	}


	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#addUpdateListener(edu.valdezo.trace.uch.tdm.upnp.lib.IUpdateListener)
	 */
	public void addUpdateListener(IUpdateListener updateListener) {
		// A null listener is ignored silently.
		if(updateListener == null)
			return;
		synchronized (updateListenerList) {
			updateListenerList.add(updateListener);
		}
	}

	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#addCPListener(edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPointListener)
	 */
	public void addCPListener(IUpnpControlPointListener upnpControlPointListener) {
		
		if(upnpControlPointListener == null)
			return;
		
		logger.info("-----------------------Control point listener is added. "+upnpControlPointListener.getClass().getName());
		
		// The listener is added first so it also hears devices found from now on. It is then told
		// about each device already in deviceMap, each on its own thread; these replayed maps
		// carry no Manufacturer entry, unlike those built by targetDiscovered.
		synchronized (upnpCPListenerList) {
			upnpCPListenerList.add(upnpControlPointListener);
		}
		synchronized (deviceMap) {
			for (Device device : deviceMap.values()) {
				Map<String, String> deviceProps = new HashMap<String, String>();
				deviceProps.put("UDN", device.getUDN());
				deviceProps.put("FriendlyName", device.getFriendlyName());
				deviceProps.put("Type", device.getDeviceType());
				deviceProps.put("Location", device.getLocation());
				deviceProps.put("ModelName", device.getModelName());
				deviceProps.put("ModelNumber", device.getModelNumber());
				new DeviceDiscoveredThread(upnpControlPointListener, deviceProps);
			}
		}
	}

	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#removeUpdateListener(edu.valdezo.trace.uch.tdm.upnp.lib.IUpdateListener)
	 */
	public void removeUpdateListener(IUpdateListener updateListener) {
		if(updateListener == null)
			return;
		synchronized (updateListenerList) {
			updateListenerList.remove(updateListener);
		}
		// Finds the first SID mapped to this listener, cancels that subscription with the library,
		// and drops the mapping.
		for (String sId : sIdUpdateListenerMap.keySet()) {
			if(updateListener.equals(sIdUpdateListenerMap.get(sId))) {
				Service service = getSubscriberService(sId);
				
				if(service == null)
					return;
				unsubscribe(service);
				synchronized (sIdUpdateListenerMap) {
					sIdUpdateListenerMap.remove(sId);
				}
				break;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#removeCPListener(edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPointListener)
	 */
	public void removeCPListener(IUpnpControlPointListener upnpControlPointListener) {
		if(upnpControlPointListener == null)
			return;
		synchronized (upnpCPListenerList) {
			upnpCPListenerList.remove(upnpControlPointListener);
		}
	}

	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#startDiscovery()
	 */
	public void startDiscovery() {
		logger.info("Starting discovery for Upnp Devices.");
		// This object registers for search responses, device changes and events before the control
		// point starts, so replies to the first search already reach these callbacks.
		addSearchResponseListener(this);
		addDeviceChangeListener(this);
		addEventListener(this);
		// Starts the library control point with search target upnp:rootdevice and an MX of 10; the
		// boolean result is only logged.
		boolean started = this.start("upnp:rootdevice",10);
		logger.info("::::::::::::::::::Discovery Started:::::::::::::::::::::::::: "+started);
		
		
		SearchThread searchThread = new SearchThread(this);
		searchThread.start(); // Periodic M-SEARCH searcher is started.
		new ChkDeviceThread().start(); // Devices silent for TIME_DIFF are discarded.
	}

	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#stopDiscovery()
	 */
	public void stopDiscovery() {
		removeDeviceChangeListener(this);
	}
	
	/**
	 * To subscribe to Update Service.
	 * @param updateListener
	 * @param deviceUDN
	 * @param serviceName
	 * @return sid for subscription made.
	 */
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#subscribeToService(edu.valdezo.trace.uch.tdm.upnp.lib.IUpdateListener, java.lang.String, java.lang.String)
	 */
	public String subscribeToService(IUpdateListener updateListener, String deviceUDN, String serviceName) {
		// Each null argument, an unknown UDN, a missing service or a failed subscribe yields null
		// with a warning. On success, the SID the library stored on the service becomes the key
		// under which later events are routed to updateListener.
		if (updateListener == null) {
			logger.warning("Update Listener is null.");
			return null;
		}
		if (deviceUDN == null) {
			logger.warning("Device UDN is null.");
			return null;
		}
		if (serviceName == null) {
			logger.warning("Service Name is null.");
			return null;
		}
		// Only devices still tracked in deviceMap can be subscribed, so one discarded after
		// TIME_DIFF fails here.
		Device device = deviceMap.get(deviceUDN);
		if (device == null) {
			logger.warning("Device class is null.");
			return null;
		}
		Service service = device.getService(serviceName);
		if (service == null) {
			logger.warning("Unable to get Service for serviceName '" + serviceName + "'.");
			return null;
		}
		if (!this.subscribe(service)) { 
			logger.warning("Unable to subscribe for the service '" + serviceName + "'.");
			return null;			
		}
		// If subscribe succeeded but the service carries no SID, nothing is mapped and null is
		// returned, so no events reach the listener.
		if(service.hasSID()) {
			String subscriptionId = service.getSID();
			synchronized (sIdUpdateListenerMap) {
				sIdUpdateListenerMap.put(subscriptionId, updateListener);
			}
			return subscriptionId;
		}
		return null; 
	}
	
	
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#unsubscribeToService(edu.valdezo.trace.uch.tdm.upnp.lib.IUpdateListener, java.lang.String)
	 */
	public boolean unsubscribeToService(IUpdateListener updateListener, String subscriptionId) {
		// Returns false for null input, an SID with no subscribed service, or a failed
		// unsubscribe. The mapping is removed only after unsubscribe succeeds, so a failed attempt
		// can be retried with the same SID.
		if(updateListener == null) {
			logger.warning("Update Listener is null.");
			return false;
		}
		if(subscriptionId == null) {
			logger.warning("SubscriptionId is null.");
			return false;
		}
		Service service = getSubscriberService(subscriptionId);
		if(service == null) {
			logger.warning("Unable to get service for subscriptionId '" + subscriptionId + "'");
			return false;
		}		
		if(!this.unsubscribe(service)) {
			return false;
		}
		
		synchronized (sIdUpdateListenerMap) {
			sIdUpdateListenerMap.remove(subscriptionId);
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#doAction(java.lang.String, java.lang.String, java.lang.String, java.util.Map, java.util.List)
	 */
	public Map<String, String> doAction(String deviceUDN, String serviceName, String actionName, Map<String, String> paramMap, List<String>responseList) {
		// Whenever a map is returned, its actionPerformed key holds "true" or "false", and after
		// success each name in responseList maps to that output argument's value. Any exception
		// returns null instead of a map, so callers must check for null as well as
		// actionPerformed.
		try	{
			Map<String, String> returnMap = new HashMap<String,String>();
			if (deviceUDN == null) {
				logger.warning("Device UDN is null.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
	
			if (serviceName == null) {
				logger.warning("Service Name is null.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
	
			if (actionName == null) {
				logger.warning("Action Name is null.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
	
			if (paramMap == null) {
				logger.warning("Parameter Map is null.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
			
			// Uses deviceMap, whereas getDeviceProperty and the other queries below use the
			// inherited getDevice.
			Device device = deviceMap.get(deviceUDN);
			if (device == null) {
				logger.warning("Device class is null.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
			Service service = device.getService(serviceName);
	
			if (service == null) {
				logger.warning("Device has not any service named '" + serviceName + "'.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
	
			Action action = service.getAction(actionName);
			if (action == null) {
				logger.warning("Couldn't find action named '" + actionName + "'.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
	
			// Each paramMap entry is set as an input argument by name; an empty map sends the
			// action with no arguments set here.
			Set<String> keySet = paramMap.keySet(); // get Parameter Names
			for (String key : keySet) {
				action.setArgumentValue(key, paramMap.get(key));
			}
			
			
			// Sends the control request; output arguments are read only when it reports success.
			if (action.postControlAction()) {
				returnMap.put("actionPerformed", "true");
					if(responseList != null){
						for (String response : responseList) {
							// Example: responseList ["Volume"] after a successful call gives
							// {actionPerformed=true, Volume=<the device's returned value>}.
							returnMap.put(response, action.getArgumentValue(response));
						} 
						return returnMap;
					}
					return returnMap;
			} 
			else {
				logger.warning("couldn't set postControlAction for Action '" + actionName + "'.");
				returnMap.put("actionPerformed", "false");
				return returnMap;
			}
		}catch (Exception e) {
			logger.warning("Unspecified problem occured on UPnP Device.");
			return null;
			
		}
	}


	/**
	 * Sweeps for devices unseen for TIME_DIFF. The whole sweep holds udnTimeStampMap, so search
	 * responses and device additions wait and cannot refresh a timestamp mid-sweep.
	 */
	class ChkDeviceThread extends Thread
	{
		private ChkDeviceThread()
		{
		}

		@Override
		public void run()
		{
			while(true)
			{
				synchronized (udnTimeStampMap) {
					long time = (new Date()).getTime();
					
					// Expired UDNs are collected and removed after the loop, because removing from
					// udnTimeStampMap while iterating its key set would throw
					// ConcurrentModificationException.
					List<String> devToRemove = new ArrayList<String>();

					for (String udn : udnTimeStampMap.keySet()) 
					{
						long lastSearchTime = udnTimeStampMap.get(udn);
						// Example: a device stamped at 100000 ms is kept while time is 129999 and
						// discarded at 130000 or later.
						if(time - lastSearchTime >= TIME_DIFF)
						{
							synchronized (deviceMap) {
								devToRemove.add(udn);
								Device device = deviceMap.get(udn); 
								// Listeners hear of the loss only if deviceMap still holds the
								// device; a UDN stamped by a search response that matched no
								// library device has no entry and is dropped quietly.
								if(device != null)
									targetDiscarded(device);
								deviceMap.remove(udn);
							}
						}
					}
					for (String udn : devToRemove) {
						udnTimeStampMap.remove(udn);
					}
				}
				try {
					Thread.sleep(CHK_DEVICE_SLEEP);
				} catch (InterruptedException e) {
					logger.warning("InterruptedException");
				}
			}
		}
	}



	/**
	 * Takes the UDN as the part of the USN before "::", so "uuid:abc::upnp:rootdevice" gives
	 * "uuid:abc"; a USN without "::" is ignored. The first response for a UDN looks it up in the
	 * library's device list, and every response refreshes its timestamp.
	 */
	public void deviceSearchResponseReceived(SSDPPacket ssdpPacket) {

		String usn = ssdpPacket.getUSN();
		String udn = null;
		if (usn.indexOf("::") != -1) {
			udn = usn.substring(0, usn.indexOf("::"));
		}
		if (udn == null)
			return;

	   	Device device = null;
		synchronized (udnTimeStampMap) {
			// The library list is searched only for UDNs with no timestamp. If the device is not
			// in that list yet, the UDN is still stamped below and is not searched again while its
			// timestamp stays fresh, so it then enters deviceMap only through deviceAdded.
			if(!udnTimeStampMap.containsKey(udn))
			{
				DeviceList devList = this.getDeviceList();
				for (int i = 0; i < devList.size(); i++) {
					Device dev = devList.getDevice(i);
					if(udn.equals(dev.getUDN()))
					{
					   	device = dev;
						synchronized (deviceMap) {
							deviceMap.put(udn, device);
						}
					   	break;
					}
				}
			}
			udnTimeStampMap.put(udn, new Date().getTime());
		}
	   	// Listeners are notified after the locks are released, and only for a device added to
	   	// deviceMap by this call.
	   	if(device != null)
	   		targetDiscovered(device);
	}
	
	private String keepISO88591FromUTF(byte[] utf8Bytes){	  
	    byte[] decoded = new byte[utf8Bytes.length];
	    int outPos = 0;
	    for(int i=0;i < utf8Bytes.length;) {
	    	if(utf8Bytes[i]>=0 && utf8Bytes[i]<=127) {
	    		decoded[outPos++] = utf8Bytes[i];
	    		++i;
	    		continue;
	    	}
	    	if((utf8Bytes[i] & 0xE0)== 0xC0 && (utf8Bytes[i+1] & 0xC0)==0x80) {
	    		if((utf8Bytes[i] & 0xC3)==0xC3) {
	    			decoded[outPos++] = utf8Bytes[i];
	    			decoded[outPos++] = utf8Bytes[i+1];
	    		} else {
	    			decoded[outPos++] = '?';
	    		}
	    		i += 2;
	    		continue;
	    	}	
	    	if((utf8Bytes[i] & 0xF0)==0xE0 && (utf8Bytes[i+1] & 0xC0)==0x80 && (utf8Bytes[i+2] & 0xC0)==0x80) {
	    		decoded[outPos++] = '?';
	    		i += 3;
	    		continue;
	    	}		
	    	if((utf8Bytes[i] & 0xF8)==0xF0 && (utf8Bytes[i+1] & 0xC0)==0x80 && (utf8Bytes[i+2] & 0xC0)==0x80 && (utf8Bytes[i+3] & 0xC0)==0x80) {
	    		decoded[outPos++] = '?';
	    		i += 4;
	    		continue;
	    	}		
	    	if((utf8Bytes[i] & 0xFC)==0xF8 && (utf8Bytes[i+1] & 0xC0) == 0x80  && (utf8Bytes[i+2] & 0xC0) == 0x80
	    			&& (utf8Bytes[i+3] & 0xC0) == 0x80 && (utf8Bytes[i+4] & 0xC0) == 0x80) {
	    		decoded[outPos++] = '?';
	    		i += 5;
	    		continue;
	    	}
	    	if((utf8Bytes[i] & 0xFE)==0xFC && (utf8Bytes[i+1] & 0xC0) == 0x80  && (utf8Bytes[i+2] & 0xC0) == 0x80
	    			&& (utf8Bytes[i+3] & 0xC0) == 0x80 && (utf8Bytes[i+4] & 0xC0) == 0x80 && (utf8Bytes[i+5] & 0xC0) == 0x80) {
	    		decoded[outPos++] = '?';
	    		i += 6;
	    		continue;
	    	}
	    	System.out.print("----skipping character ---"+utf8Bytes[i]+"------");				
	    	decoded[outPos++] = '?';
	    	++i;
	    }

	    if (outPos >= utf8Bytes.length) 
	    	return new String(decoded);

    	byte[] retArray = new byte[outPos];
	    for (int i = 0; i < outPos; i++) {
	        retArray[i] = decoded[i];
		}
	    return new String(retArray);
	}

	public String stripNonValidXMLCharacters(String in) {
	    StringBuilder out = new StringBuilder(); // Used to hold the output.
	    char current; // Used to reference the current character.
	    
	    if (in == null || ("".equals(in))) return ""; // vacancy test.
	    for (int i = 0; i < in.length(); i++) {
	        current = in.charAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
	        if ((current == 0x9) ||
	            (current == 0xA) ||
	            (current == 0xD) ||
	            ((current >= 0x20) && (current <= 0xD7FF)) ||
	            ((current >= 0xE000) && (current <= 0xFFFD)) ||
	            ((current >= 0x10000) && (current <= 0x10FFFF)))
	            out.append(current);
	    }
	    return out.toString();    
	}
	

	
	/**
	 * This method receives the notifications coming from upnp objects, and pass them to the right updateListener.
	 * @param sid Subscription ID
	 * @param seq Sequence number
	 * @param name Event name 
	 * @param value Changed value
	 */
	public void eventNotifyReceived(String sid, long seq, String name, String value) {
		// Events for an SID with no mapped listener, such as one already unsubscribed, are logged
		// and dropped. The listener runs directly on the calling thread, unlike discovery notices,
		// so a slow listener delays the caller.
		IUpdateListener updateListener = sIdUpdateListenerMap.get(sid);
		if(updateListener == null) {
			logger.warning("Update Listener does not found for subscriptionId '" + sid + "'.");
			return;
		}
		updateListener.eventNotifyReceived(sid, seq, name, value);
	}

	/**
	 * Library callback when a device is added to its device list.
	 */
	public void deviceAdded(Device device) {
		String udn = device.getUDN();
		synchronized (udnTimeStampMap) {
			// The device is stored when it is not stored yet (a search response may have given its
			// UDN a timestamp first), the timestamp is always refreshed and listeners are notified
			// on every call.
			if(!deviceMap.containsKey(udn))
			{
				synchronized (deviceMap) {
					deviceMap.put(device.getUDN(), device);
				}
			}
			udnTimeStampMap.put(udn, new Date().getTime());
		}
		targetDiscovered(device);
	}

	/**
	 * Builds one seven-key property map and passes that same map instance to a new
	 * DeviceDiscoveredThread for each registered listener, so all listeners share it.
	 */
	public void targetDiscovered(Device device) {
		
		logger.info("New Device is discovered with friendlyName '"+device.getFriendlyName()+"'.");
		Map<String, String> deviceProps = new HashMap<String, String>();
    	deviceProps.put("UDN", device.getUDN());
    	deviceProps.put("FriendlyName", device.getFriendlyName());
    	deviceProps.put("Type", device.getDeviceType());
    	deviceProps.put("Location", device.getLocation());
    	deviceProps.put("Manufacturer", device.getManufacture());
    	deviceProps.put("ModelName", device.getModelName());
    	deviceProps.put("ModelNumber", device.getModelNumber());
   
    	synchronized (upnpCPListenerList) {
			for (IUpnpControlPointListener controlPointListener : upnpCPListenerList) {
				new DeviceDiscoveredThread(controlPointListener, deviceProps);
			}
		}
	}

	/**
	 * Starts itself in its constructor, so creating one is enough; calling start again would throw
	 * IllegalThreadStateException.
	 */
	class DeviceDiscoveredThread extends Thread
	{
		private Map<String, String> deviceProps;
		private IUpnpControlPointListener controlPointListener;
		
		private DeviceDiscoveredThread(IUpnpControlPointListener controlPointListener, Map<String, String> deviceProps)
		{
			this.controlPointListener = controlPointListener;
			this.deviceProps = deviceProps;
			this.start();
		}
		
		@Override
		public void run()
		{
			controlPointListener.targetDiscovered(deviceProps);
		}
	}

	/**
	 * Library callback when a device leaves. It drops the device and its timestamp in the usual
	 * lock order, then notifies listeners outside the locks.
	 */
	public void deviceRemoved(Device device) {
		logger.info("Existing Device is discarded with friendlyName '"+device.getFriendlyName()+"'.");
		String udn = device.getUDN();
		synchronized (udnTimeStampMap) {
			synchronized (deviceMap) {
				deviceMap.remove(udn);
			}
			udnTimeStampMap.remove(udn);
		}
		targetDiscarded(device);
	}

	/**
	 * Discard notices carry only UDN, FriendlyName and Type. An exception while creating or
	 * starting one listener's thread skips that listener, and the rest are still notified.
	 */
	private void targetDiscarded(Device device) {
		Map<String, String> deviceProps = new HashMap<String, String>();
    	deviceProps.put("UDN", device.getUDN());
    	deviceProps.put("FriendlyName", device.getFriendlyName());
    	deviceProps.put("Type", device.getDeviceType());
   
		synchronized (upnpCPListenerList) {
			for (IUpnpControlPointListener controlPointListener : upnpCPListenerList) {
				try
				{	
					new DeviceDiscardedThread(controlPointListener, deviceProps).start();
				}
				catch (Exception e) {
					continue;
				}
			}
		}
	}
	
	/**
	 * Unlike DeviceDiscoveredThread, this thread must be started by its creator, as
	 * targetDiscarded does.
	 */
	class DeviceDiscardedThread extends Thread
	{
		private Map<String, String> deviceProps;
		private IUpnpControlPointListener controlPointListener;
		
		private DeviceDiscardedThread(IUpnpControlPointListener controlPointListener, Map<String, String> deviceProps)
		{
			this.controlPointListener = controlPointListener;
			this.deviceProps = deviceProps;
		}
		
		@Override
		public void run()
		{
			controlPointListener.targetDiscarded(deviceProps);
		}
	}

	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#getDeviceProperty(java.lang.String, java.lang.String)
	 */
	public String getDeviceProperty(String deviceUDN, String propertyName) {
		// Returns null for null input, an unknown device or an unrecognised name. The name is
		// trimmed and matched ignoring case, so " friendlyname" returns the friendly name.
		if (deviceUDN == null) {
			logger.warning("Device UDN is null.");
			return null;
		}
		if (propertyName == null) {
			logger.warning("Property Name is null.");
			return null;
		}
		// Looks the device up through the inherited getDevice rather than deviceMap.
		Device device = getDevice(deviceUDN);
		if (device == null) {
			logger.warning("Unable to get device by deviceUDN '" + deviceUDN + "'.");
			return null;
		}
		propertyName = propertyName.trim();
		if (propertyName.equalsIgnoreCase("UDN")) {
			return device.getUDN();
		}
		if (propertyName.equalsIgnoreCase("FriendlyName")) {
			return device.getFriendlyName();
		}
		if (propertyName.equalsIgnoreCase("Type")) {
			return device.getDeviceType();
		}
		if (propertyName.equalsIgnoreCase("Location")) {
			return device.getLocation();
		}
		if (propertyName.equalsIgnoreCase("Manufacturer")) {
			return device.getManufacture();
		}
		if (propertyName.equalsIgnoreCase("ModelNumber")) {
			return device.getModelNumber();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#getDeviceUdnList(java.lang.String)
	 */
	public List<String> getDeviceUdnList(String deviceType) {
		if(deviceType == null)
			return null;
		
		// Only the argument is trimmed; each device type must then match exactly and
		// case-sensitively. An unmatched type gives an empty list, and a null type gives null.
		deviceType = deviceType.trim();

		List<String> udnList = new ArrayList<String>();
		

		synchronized (deviceMap) {
			for (Device device : deviceMap.values()) 
			{
				if(device.getDeviceType().equals(deviceType))
					udnList.add(device.getUDN());
			}
		}
		return udnList;
	}
	
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#isServiceAvailable(java.lang.String, java.lang.String)
	 */
	public boolean isServiceAvailable(String deviceUDN, String serviceName) {
		if (deviceUDN == null) {
			logger.warning("Device UDN is null.");
			return false;
		}
		if (serviceName == null) {
			logger.warning("Service Name is null.");
			return false;
		}

		Device device = getDevice(deviceUDN);
		if (device == null) {
			logger.warning("Unable to get device by deviceUDN '" + deviceUDN + "'.");
			return false;
		}
		// Only the presence of the service in the device description is checked; no request is
		// sent to the device.
		Service service = device.getService(serviceName);
		if (service == null) {
			logger.warning("Service '" + serviceName + "' is not available on device '" + deviceUDN + "'.");
			return false;
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see edu.valdezo.trace.uch.tdm.upnp.lib.IUpnpControlPoint#getServiceDescriptionURI(java.lang.String, java.lang.String)
	 */
	public String getServiceDescriptionURI(String deviceUDN, String serviceName) {
		if (deviceUDN == null) {
			logger.warning("Device UDN is null.");
			return null;
		}
		if (serviceName == null) {
			logger.warning("Service Name is null.");
			return null;
		}

		Device device = getDevice(deviceUDN);
		if (device == null) {
			logger.warning("Unable to get device by deviceUDN '" + deviceUDN + "'.");
			return null;
		}
		Service service = device.getService(serviceName);
		if (service == null) {
			logger.warning("Service '" + serviceName + "' is not available on device '" + deviceUDN + "'.");
			return null;
		}

		String scpdURL = service.getSCPDURL();
		if (scpdURL == null) {
			logger.warning("getServiceXMLPath : scpdURL is null.");
			return null;
		}
		scpdURL = scpdURL.trim();

		String devLocation = device.getLocation();
		if (devLocation == null) {
			logger.warning("getServiceXMLPath : Location is null.");
			return null;
		}
		devLocation = devLocation.trim();

		if (devLocation.indexOf("/") != -1 && devLocation.indexOf(".", devLocation.lastIndexOf("/")) != -1) {
			devLocation = devLocation.substring(0, devLocation.lastIndexOf("/") + 1);
		}
		// An absolute SCPD path is joined to the host: "http://host/desc/" plus "/svc/scpd.xml"
		// gives "http://host/svc/scpd.xml". A relative "scpd.xml" gives "http://host/desc/scpd.xml".
		int hostEnd = devLocation.indexOf("/", devLocation.indexOf("//") + 2);
		if (scpdURL.startsWith("/") && hostEnd != -1) {
			devLocation = devLocation.substring(0, hostEnd);
		}
		return devLocation + scpdURL;
	}

	/**
	 * When the garbage collector finalizes this object, it unsubscribes from each device still in
	 * the library's device list.
	 */
	public void finalize() {
		DeviceList deviceList = getDeviceList();
		for (int i = 0; i < deviceList.size(); i++) {
			Device device = deviceList.getDevice(i);
			this.unsubscribe(device);
		}
	}
}
