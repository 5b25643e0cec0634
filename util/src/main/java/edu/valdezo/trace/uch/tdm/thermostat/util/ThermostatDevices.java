/*
 * Holds one thermostat's property map and gives string lookups of its values plus a graded
 * comparison. The caller's map is stored as is, so later changes to it show through. compare tries
 * the strongest match first: 1 when both ip and uuid match, 2 for uuid only, 3 for ip only,
 * otherwise 0.
 */
package edu.valdezo.trace.uch.tdm.thermostat.util;

import java.util.Map;

/**
 * This class holds the properties of a thermostat device
 *
 */


public class ThermostatDevices {

	Map<String, Object> themoProps;

	public ThermostatDevices(Map<String, Object> themoProps) {
		this.themoProps = themoProps;
	}

	/**
	 * Example: equal uuid with different ip fails the all-props check and returns 2.
	 */
	public int compare(ThermostatDevices Thdev) {

		if (compareAllProps(this.themoProps, Thdev.themoProps))
			
			return 1;

		if (compareProps(this.themoProps, Thdev.themoProps,Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID))
			
			return 2;

		if (compareProps(this.themoProps, Thdev.themoProps,Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP))
			
			return 3;

		return 0;

	}

	protected boolean compareAllProps(Map<String, Object> map,
			Map<String, Object> map2) {

		if (compareProps(map, map2, Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_IP) && compareProps(map,
				map2, Constants.CONSTANT_THERMOSTAT_DEVICE_PROPS_UUID))
			return true;

		return false;
	}

	protected boolean compareProps(Map<String, Object> map,
			Map<String, Object> map2, String propsName) {

		// Both values are compared by toString ignoring case, so a missing property makes this
		// throw NullPointerException.
		String temStr = map.get(propsName).toString();

		if (temStr.equalsIgnoreCase(map2.get(propsName).toString()))
			return true;

		return false;

	}

	protected boolean campareMACAdd(String mac1, String mac2) {
		if (mac1.equalsIgnoreCase(mac2))
			return true;

		return false;
	}

	protected boolean campareIpAdd(String ip1, String ip2) {
		if (ip1.equalsIgnoreCase(ip2))
			return true;

		return false;
	}

	public String getThemoPropsValue(String props) {
		// Returns toString of the stored value, so any Object property can be read as text.
		return themoProps.get(props).toString();
	}

	public Map<String, Object> getThemoProps() {
		return themoProps;
	}

	public void setThemoProps(Map<String, Object> themoProps) {
		this.themoProps = themoProps;
	}

}
