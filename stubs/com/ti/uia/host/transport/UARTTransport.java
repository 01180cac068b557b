// Replacement for TI's UIA host library: the serial ports of the host.
package com.ti.uia.host.transport;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class UARTTransport
{
	/** /dev/ttyS*, ttyUSB* and ttyACM*, sorted. */
	public static Vector<String> getPortList()
	{
		Vector<String> ports = new Vector<String>();
		File[] devices = new File("/dev").listFiles((dir, name) -> name.matches("tty(S|USB|ACM)\\d+"));
		if (devices != null) {
			for (File device : devices) {
				ports.add(device.getPath());
			}
		}
		Collections.sort(ports);
		return ports;
	}
}
