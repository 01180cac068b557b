// Replacement for TI's UIA host library: one event record decoded with the endpoint's metadata.
package com.ti.uia.host.core;

public class EventRecord
{
	/** module + "." + event */
	public String eventName;
	public String moduleName;
	/** the event's number in its module */
	public int eventID;
	public long[] args;
	public long timestamp;
	/** the record's 16-bit sequence number */
	public int seq;
	/** (endpoint destID << 16) | logger instance id */
	public int loggerId;
	/** bytes of the record */
	public int size;
}
