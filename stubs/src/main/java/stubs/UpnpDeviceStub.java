/*
 * Stand-in for a UPnP device: a BinaryLight with a SwitchPower service, built on the served
 * stack's own Device from the description and SCPD XML beside it (upnp/). Its action listener
 * keeps the real state: what SetTarget sets, GetTarget and GetStatus return, and Status is evented.
 * Run: UpnpDeviceStub [friendlyName [udn]]; stopping it says bye-bye.
 */
package stubs;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.control.ActionListener;

public class UpnpDeviceStub extends Device implements ActionListener {

	private final Service switchPower;

	public UpnpDeviceStub(String friendlyName, String udn) throws Exception {
		super(UpnpDeviceStub.class.getResourceAsStream("/upnp/BinaryLight.xml"));
		setFriendlyName(friendlyName);
		setUDN(udn);
		switchPower = getService("urn:schemas-upnp-org:service:SwitchPower:1");
		switchPower.loadSCPD(UpnpDeviceStub.class.getResourceAsStream("/upnp/SwitchPower.xml"));
		switchPower.getStateVariable("Target").setValue("0");
		switchPower.getStateVariable("Status").setValue("0");
		setActionListener(this);
	}

	public boolean actionControlReceived(Action action) {
		switch (action.getName()) {
		case "SetTarget":
			String value = action.getArgumentValue("newTargetValue");
			switchPower.getStateVariable("Target").setValue(value);
			switchPower.getStateVariable("Status").setValue(value);
			return true;
		case "GetTarget":
			action.setArgumentValue("RetTargetValue", switchPower.getStateVariable("Target").getValue());
			return true;
		case "GetStatus":
			action.setArgumentValue("ResultStatus", switchPower.getStateVariable("Status").getValue());
			return true;
		default:
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		UpnpDeviceStub device = new UpnpDeviceStub(args.length > 0 ? args[0] : "Stand-in light",
				args.length > 1 ? args[1] : "uuid:stand-in-light-1");
		Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
		System.out.println("UPnP device stand-in " + device.getUDN() + " started: " + device.start());
	}
}
