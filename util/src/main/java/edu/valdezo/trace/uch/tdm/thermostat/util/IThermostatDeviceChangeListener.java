/*
 * Callback pair notified when a thermostat device is added or removed.
 */
package edu.valdezo.trace.uch.tdm.thermostat.util;

public interface IThermostatDeviceChangeListener {
	
	
	public void deviceAdded(ThermostatDevices device);
	
	public void deviceRemoved(ThermostatDevices device);

}
