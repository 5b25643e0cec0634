/*
 * Discovers thermostats over UDP and keeps a shared list of them up to date. The listener thread
 * repeatedly sends a discovery datagram from port 8666 to the broadcast address on port 1900 and
 * waits for one reply. It turns each reply into a ThermostatDevices entry whose instance id is the
 * UUID CommonUtil derives from the reply's IP. Entries are unique by IP, and new ones are reported
 * through deviceAdded. Devices are dropped, with deviceRemoved, either when their UUID has not
 * replied for over a minute or when a companion ping thread finds them unreachable; both paths
 * edit the list while synchronized on it.
 */
package edu.valdezo.trace.uch.tdm.thermostat.util;

import edu.valdezo.trace.uch.util.LoggerUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Class is used as Thread and send broadcast messages from 8666 port and wait
 * for response on device details
 */
public class StateListener extends Thread{
	private Logger logger = LoggerUtil.getSdkLogger();
	
	/**
	 * Destination of every discovery datagram; it is resolved with InetAddress.getByName on each
	 * send.
	 */
	private String broadcastIP;

	/**
	 * Called from both threads, and only while the thread holds the thermostatDevList lock.
	 */
	private IThermostatDeviceChangeListener deviceChangeListner;

	/**
	 * Shared by the listener thread and CheckAndRemoveDevice, and used as its own monitor for
	 * additions and removals.
	 */
	private List<ThermostatDevices> thermostatDevList;



	/**
	 * Scratch list holding the devices of one expired UUID; it is cleared after they are removed
	 * so the next expired key starts empty.
	 */
	private List<ThermostatDevices> removeDeviceList;

	/**
	 * Maps UUID to the time in milliseconds of its latest reply; only the listener thread reads or
	 * writes it.
	 */
	private Map<String, Long> deviceTimerMap;

	// SSDP discovery message
	private String ssdpMsg;

	/**
	 * Only stores the address and listener and builds empty collections; nothing is sent until the
	 * thread is started. The message is sent as bytes of the platform default charset.
	 */
	public StateListener(String broadcast, IThermostatDeviceChangeListener deviceChangeListner) {
		this.broadcastIP = broadcast;
		this.ssdpMsg = "NOTIFY * HTTP/1.1\r\n"
				+ " M-SEARCH * HTTP/1.1\r\n"
				+ " HTTP/1.1 200 OK\r\n"
				+ "TYPE: WM-DISCOVER\r\n"
				+ "VERSION: 1.0\r\n\r\n"
				+ "services:com.marvell.wm.system*\r\n\r\n";
		this.thermostatDevList = new ArrayList<ThermostatDevices>();
		this.removeDeviceList = new ArrayList<ThermostatDevices>();
		this.deviceTimerMap = new HashMap<String, Long>();
		this.deviceChangeListner=deviceChangeListner;

	}


	/**
	 * Each outer pass is a 60 s window of send-and-wait rounds: sleep 3 s, bind a new socket,
	 * send, then wait up to 20 s for a reply. When every wait times out, rounds end near 23 s, 46
	 * s and 69 s, so the window holds three rounds before the elapsed check fails.
	 */
	public void run() {
		
		DatagramSocket socket = null;
		DatagramPacket packet = null;
		// The ping thread is started once here and loops for as long as the process runs.
		new CheckAndRemoveDevice().start(); // drops listed devices that no longer answer ping
		
		while (true) {
			long start_time = System.currentTimeMillis();
			logger.info("Start time : "+start_time);
			while(System.currentTimeMillis() - start_time <= 60*1000) {
				
				try {
					Thread.sleep(3000);	
					logger.info("Difference = "+(System.currentTimeMillis() - start_time));

					
					// creating Broadcast socket
					socket = new DatagramSocket(Constants.CONSTANT_THERMOSTAT_BROADCAST_LISTEN_PORT);
					// Broadcast SSDP discovery service on network.
					socket.send(new DatagramPacket(ssdpMsg.getBytes(),ssdpMsg.getBytes().length,InetAddress.getByName(broadcastIP), Constants.CONSTANT_THERMOSTAT_CONNECTION_PORT));

	
					// Replies longer than 256 bytes are truncated by receive.
					byte[] buf = new byte[256];
					packet = new DatagramPacket(buf, buf.length);
					// A silent 20 s wait throws SocketTimeoutException, which triggers the expiry
					// check below.
					socket.setSoTimeout(20000);
					socket.receive(packet);
										
					// getData returns the whole buffer, including bytes past the received length,
					// so the parser sees all 256 bytes.
					byte[] data = packet.getData();
					String ipOfRadioDevice = CommonUtil.getIPFromPacket(data);
					String deviceUUID = CommonUtil.getDeviceUUID(ipOfRadioDevice);
					
					// The instanceId value is the same UUID used as the timer key, which is what
					// prepareRemoveDeviceList matches devices by.
					Map<String, Object> temp = new HashMap<String, Object>();
					temp.put(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP, ipOfRadioDevice);
					temp.put(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID, deviceUUID);
					temp.put("http://openurc.org/ns/res#instanceId",deviceUUID);
					temp.put("http://openurc.org/ns/res#targetFriendlyName","Thermostat CT-80");
					temp.put("http://openurc.org/ns/res#deviceType","http://openurc.org/devicetypes#thermostat");

					ThermostatDevices tempDevProps = new ThermostatDevices(temp);
					// A repeat reply from a listed IP is not added again, but it still refreshes
					// the UUID's timer below.
					if (addDeviceToList(tempDevProps))
						logger.info("Device added Successfully with IP : " + ipOfRadioDevice);

					// A device whose UUID is null is never timed, so only the ping thread can
					// remove it.
					if (deviceUUID != null) {
						// The last-seen time is keyed by UUID, the device's instance id.
						deviceTimerMap.put(deviceUUID, System.currentTimeMillis());
						logger.info("UUID : "+deviceUUID);
					}

					logger.info("Device Map : "+deviceTimerMap+" => "+System.currentTimeMillis());
					packet.setLength(buf.length);
					
				} 

				catch (SocketTimeoutException ste) {
					// Each timed-out wait runs the expiry check, in addition to the check after
					// every 60 s window.
					logger.warning("Error Message : "+ste.getMessage());
					if (socket != null) socket.close();
					prepareRemoveDeviceList();	//starts checking if any device is dead
					
				} catch (IOException e) {
					if (socket != null) socket.close();
					logger.warning("Error message : "+e.getMessage());
					
				} catch (InterruptedException e) {
					logger.warning("Interrupted Exception : "+e.getMessage());
				
				}
				 finally {
					// Closing each round's socket frees port 8666 for the next round to bind.
					if (socket != null) socket.close();
				}
			if (socket != null) socket.close();
		}	prepareRemoveDeviceList();		//Starts checking if any device is dead
		
		}
	}


	/**
	 * Checks every timed UUID, and when its last reply is more than 60000 ms old, removes the
	 * listed devices with that instanceId, notifies the listener and drops the timer entry.
	 * Example: last seen at 100000 and now 165000 gives 65000, so the device is removed; last seen
	 * at 150000 gives 50000, so it is kept.
	 */
	private void prepareRemoveDeviceList(){
		
		Set<String> keys = deviceTimerMap.keySet();
		for(Iterator<String> keyIterator = keys.iterator(); keyIterator.hasNext();){
			String key = keyIterator.next();
			
			long timeDifference = System.currentTimeMillis() - deviceTimerMap.get(key);
			logger.info("Time Difference : "+timeDifference);
			if(timeDifference > 60*1000){
				logger.info("One device is found with dead time...");
				logger.info("Before Timer map : "+deviceTimerMap);
				for(ThermostatDevices device : thermostatDevList ){
					
					// The stored instanceId is the UUID string, so equals matches it exactly, case
					// included.
					if(key.equals(device.getThemoProps().get("http://openurc.org/ns/res#instanceId"))){
						removeDeviceList.add(device);
					}
				}
				logger.info(key+"  is going to be removed...");
					
				logger.info("Before dev list : "+thermostatDevList);
				synchronized (thermostatDevList) {
					
					for(ThermostatDevices t : removeDeviceList){
						logger.info("One device is goint to removed from the thermo-device list...");
						thermostatDevList.remove(t);
						deviceChangeListner.deviceRemoved(t);
					}
				}
				logger.info("After dev list : "+thermostatDevList);
				
				removeDeviceList.clear();
				// Removing through the iterator is what lets the map be edited during this loop.
				keyIterator.remove();
				logger.info("After Timer map : "+deviceTimerMap);
			}
		}
		
		
	}
	// This method is used to add newly discovered Device to
	// thermostatDevList
	public boolean addDeviceToList(ThermostatDevices temp) {

		boolean flag = true; // This flag indicates if devices was added

		synchronized (thermostatDevList) {

			if (thermostatDevList.size() != 0) {

				for (ThermostatDevices t : thermostatDevList) {

					String sourceDeviceIp = t
							.getThemoPropsValue(
									Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP)
									.trim();
					String newDeviceIp = temp
							.getThemoPropsValue(
									Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP)
									.trim();
					if (sourceDeviceIp.equals(newDeviceIp)) {
						flag = false;
					}
				}
			}

			if (flag == true) {
				thermostatDevList.add(temp);
				logger.info("IP address of device to be added in the list : "+ temp.getThemoPropsValue(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP));
				logger.info("Device added in HBeatListener with props  : "+ temp.getThemoProps());

				// The listener runs while the list lock is held.
				deviceChangeListner.deviceAdded(temp);
			}
		}
		return flag;
	}

	/**
	 * @param mac
	 * @param ipAddress
	 * @return
	 * Confirms the MAC address against local ARP table.
	 */
	public String confirmMAC(String mac, String ipAddress) {
	
		// Spaces in the given MAC become hyphens before it is searched for in the arp output.
		mac = mac.replaceAll(" ", "-");
		// ARP command to get list of mac address and its corresponding ip
		String[] preCmd = { "ping", ipAddress };
		String cmd = "arp -a";
	
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));
	
			String s = null;
			while ((s = stdInput.readLine()) != null) {
	
				if (s.contains(mac)) {
	
					// The first output line containing the MAC yields the text before the MAC,
					// with every space removed.
					return s.substring(0,s.indexOf(mac)).replaceAll(" ", "");
				}
			}
	
			// When no line matches, a ping to ipAddress is launched without waiting for it, the
			// arp error output is logged, and null is returned.
			Runtime.getRuntime().exec(preCmd);
			logger.info("Here is the standard error of the command (if any):\n");
			while ((s = stdError.readLine()) != null) {
				logger.info(s);
			}
			return null;
		} catch (IOException e) {
	
			e.printStackTrace();
		}
	
		return null;
	
	}

	/**
	 * @param ipAddress
	 * @return Confirms whether the devices is reachable or not.
	 */

	public int confirmDevice(String ipAddress) {

		// ping command, counting the timed out replies

		String[] preCmd = { "ping", ipAddress };

		// Counts the output lines that equal "Request timed out." ignoring case; lines with any
		// other text do not count. Reading until end of stream blocks until ping closes its
		// output, and an IOException leaves the count at 0.
		int i = 0;
		try {
			Process p = Runtime.getRuntime().exec(preCmd);
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(
					p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					p.getErrorStream()));

			String s = null;
			while ((s = stdInput.readLine()) != null) {

				if (s.equalsIgnoreCase("Request timed out.")) {

					i++;

				}
			}
			return i;
		} catch (IOException e) {

			e.printStackTrace();
		}

		return i;
	}
	
	/**
	 * Thread that periodically pings every listed device and removes the
	 * unreachable ones from the list, notifying the device change listener.
	 */
	class CheckAndRemoveDevice extends Thread {

		

		/**
		 * Every 10 s, while holding the list lock, pings each device; the device is removed only
		 * when two pings in a row each report exactly 4 timeouts. Example: counts of 4 then 3, or
		 * a single count of 5, keep the device. Because the lock is held during the pings,
		 * addDeviceToList on the listener thread waits until they finish.
		 */
		public void run() {

			while (true) {

				logger.info("checkAndRemoveDevice : at run of checkAndRemoveDevice");
				logger.info("DEVICE LIST " + thermostatDevList);

				logger.info("DEVICE LIST = " + thermostatDevList);
				synchronized (thermostatDevList) {

					// Removals are collected first, because removing from thermostatDevList inside
					// its own for-each would throw ConcurrentModificationException.
					List<ThermostatDevices> deviceToRemove = new ArrayList<ThermostatDevices>();

					for (ThermostatDevices t : thermostatDevList) {

						@SuppressWarnings("unused")
						String cMacAdd = t
								.getThemoPropsValue(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID);
						String ipAdd = t
								.getThemoPropsValue(Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP);
						if (confirmDevice(ipAdd) == 4) {
							if (confirmDevice(ipAdd) == 4) {

								logger.info("checkAndRemoveDevice : DEVICE REMOVED");
								deviceToRemove.add(t);
							}

						}
					}
					for (ThermostatDevices t : deviceToRemove) {
						thermostatDevList.remove(t);
						deviceChangeListner.deviceRemoved(t);

					}

				}

				// waiting for 10 seconds
				try {
					Thread.sleep(1000 * 10);

				} catch (InterruptedException e) {

					e.printStackTrace();
				}

			}
		}

		
	}
}
