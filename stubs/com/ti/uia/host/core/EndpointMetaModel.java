// Replacement for TI's UIA host library: the metadata of an endpoint, as SimpleMetaDataParser reads it.
package com.ti.uia.host.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * Holds metadata as plain fields and lists, filled through setters and add methods. Event names
 * are keyed by the module id in the upper 32 bits and the event number in the lower, so module 2
 * event 5 is key 0x200000005; unknown keys fall back to generated names such as "event5". Logger
 * lookups scan the list, and getLogger gives the first matching id or null.
 */
public class EndpointMetaModel
{
	public static class Logger
	{
		public int id;
		public String name;
		public String type;
		public String description = "";
		public Properties customProperties = new Properties();
	}

	public static class Clock
	{
		public long frequency;
	}

	public static class EventCorrelation
	{
		public static class Timer
		{
			public Clock clock = new Clock();
			public long cyclesPerTick = 1;
		}

		public Timer cpuTimer = null;
	}

	public static class Services
	{
		public static class Service
		{
			public String name;
		}

		ArrayList<Service> items = new ArrayList<Service>();

		public ArrayList<Service> getItems()
		{
			return items;
		}
	}

	public static class Transport
	{
		public static class Upload
		{
			public static final String None = "NONE";
			public static final String Sim = "SIMULATOR";
			public static final String Probe = "PROBEPOINT";
			public static final String JtagHalt = "JTAGSTOPMODE";
			public static final String JtagRun = "JTAGRUNMODE";
			public static final String NonJtag = "NONJTAGTRANSPORT";
			public static final String NonJtagAndJtagHalt = "NONJTAG_AND_JTAGSTOPMODE";
		}

		public static class NonJtag
		{
			public static final String Ethernet = "ETHERNET";
			public static final String Uart = "UART";
			public static final String Usb = "USB";
			public static final String STM = "STM";
		}

		public String uploadMode;
		public String nonJtagTransport;
		public String address;
		public String eventPort;
		public String messagePort;
		public boolean ndk = false;
		public Properties customProperties = new Properties();
	}

	public static class ETBDrainers
	{
		public static final String Type_STM = "STM";
		public static final String Type_CPU = "CPU";

		public static class ETBDrainer
		{
			public String type;
		}

		public ArrayList<ETBDrainer> drainers = new ArrayList<ETBDrainer>();
	}

	public ETBDrainers etbDrainers = null;

	ArrayList<Logger> loggers = new ArrayList<Logger>();
	EventCorrelation eventCorrelation = null;
	Clock cpuClock = null;
	Services services = null;
	Transport transport = null;
	int wordSize = 4;
	HashMap<Integer, String> modules = new HashMap<Integer, String>();
	HashMap<Long, String> events = new HashMap<Long, String>();

	public ArrayList<Logger> getLoggers()
	{
		return loggers;
	}

	public ArrayList<Logger> getLoggersByType(String type)
	{
		ArrayList<Logger> result = new ArrayList<Logger>();
		for (Logger logger : loggers) {
			if (type.equals(logger.type))
				result.add(logger);
		}
		return result;
	}

	public Logger getLogger(int id)
	{
		for (Logger logger : loggers) {
			if (logger.id == id)
				return logger;
		}
		return null;
	}

	public EventCorrelation getEventCorrelation()
	{
		return eventCorrelation;
	}

	public void setEventCorrelation(EventCorrelation eventCorrelation)
	{
		this.eventCorrelation = eventCorrelation;
	}

	public Clock getCpuClock()
	{
		return cpuClock;
	}

	public void setCpuClock(Clock cpuClock)
	{
		this.cpuClock = cpuClock;
	}

	public Services getServices()
	{
		return services;
	}

	public void setServices(Services services)
	{
		this.services = services;
	}

	public Transport getTransport()
	{
		return transport;
	}

	public void setTransport(Transport transport)
	{
		this.transport = transport;
	}

	public int getWordSize()
	{
		return wordSize;
	}

	public void setWordSize(int wordSize)
	{
		this.wordSize = wordSize;
	}

	public void addModule(int id, String name)
	{
		modules.put(id, name);
	}

	public void addEvent(int moduleId, int number, String name)
	{
		events.put(((long) moduleId << 32) | number, name);
	}

	/** The module's name, "module<id>" when the metadata does not name it. */
	public String getModuleName(int moduleId)
	{
		String name = modules.get(moduleId);
		return name != null ? name : "module" + moduleId;
	}

	public String getEventName(int moduleId, int number)
	{
		String name = events.get(((long) moduleId << 32) | number);
		return name != null ? name : "event" + number;
	}
}
