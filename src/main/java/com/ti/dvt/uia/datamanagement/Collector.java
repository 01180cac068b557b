package com.ti.dvt.uia.datamanagement;

/**
 * Collects the UIA data of the loggers of the endpoints.
 */
public class Collector 
{
	/**
	 * Logger ID as carried in each packet header:
	 * (endpoint destID << 16) | logger instance ID
	 */
	public static class LoggerID
	{
		int raw;

		public LoggerID(int raw)
		{
			this.raw = raw;
		}

		public int getInstanceID()
		{
			return raw & 0xffff;
		}
	}
}
