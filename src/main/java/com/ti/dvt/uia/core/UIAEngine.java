/*
 * Receives decoded event records from one UIA session and delivers them to a UIALogSource in
 * arrival order. Each record updates byte and record counters per endpoint and per logger, is
 * checked for a gap in its 16-bit sequence number, gets its timestamp converted to nanoseconds,
 * and is queued. The queue is flushed as a whole unless the engine is paused or is still waiting
 * for a LogSync record from every endpoint that declares event correlation. The monitors, the
 * queue and the set of synced endpoints are shared state, guarded by the engine's monitor. The
 * constructor registers the engine with the session, and stop unregisters it.
 */
package com.ti.dvt.uia.core;

import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.TreeMap;

/**
 * UIA engine on one UIA session: takes the session's decoded event records,
 * tracks their sequence numbers, converts their time, holds them for a
 * multicore sync or a pause, then hands them to its consumer.
 */
public class UIAEngine implements Session.IRecordListener
{
	/**
	 * When a record comes from this module, onRecord marks the sending endpoint as synced.
	 */
	public static final String LogSyncModule = "ti.uia.runtime.LogSync";

	/** Converts an endpoint's timestamp to nanoseconds. */
	public static interface ITimeServer 
	{
		long toNanoseconds(String endpointName, long timestamp);
	}

	/**
	 * Record counts of a logger (or, summed up, of an endpoint)
	 */
	public static class RecordFlowMonitor
	{
		/**
		 * processed, lost and held count records; lostCount counts gaps; received and available
		 * count bytes taken from record.size.
		 */
		long processed = 0;
		long lost = 0;
		long lostCount = 0;
		long held = 0;
		long received = 0;
		long available = 0;
		/**
		 * -1 means no record seen yet, so the first record of a logger is never flagged as a gap.
		 */
		int lastSeq = -1;

		public long getProcessed() { return processed; }
		public long getLost() { return lost; }
		public long getLostCount() { return lostCount; }
		/**
		 * Only record counts go into the total; received and available are byte counts and are
		 * left out.
		 */
		public long getTotal() { return processed + lost + held; }

		public int getProcessedInPercent()
		{
			long total = getTotal();
			// Integer division truncates, e.g. processed 90, lost 5, held 5 gives 90; an empty
			// total returns 0 instead of dividing by zero.
			return total == 0 ? 0 : (int) (processed * 100 / total);
		}

		/**
		 * lastSeq is not summed, so a summed monitor keeps -1.
		 */
		void add(RecordFlowMonitor other)
		{
			processed += other.processed;
			lost += other.lost;
			lostCount += other.lostCount;
			held += other.held;
			received += other.received;
			available += other.available;
		}
	}

	public static class ErrorCode
	{
		boolean seqDiscontinuity;

		ErrorCode(boolean seqDiscontinuity)
		{
			this.seqDiscontinuity = seqDiscontinuity;
		}

		/** True on the first record after a sequence gap. */
		public boolean isSeqDiscontinuity() { return seqDiscontinuity; }
	}

	public static class DvtEventRecord
	{
		Endpoint endpoint;
		EventRecord record;
		ErrorCode errorCode;
		long time;

		public DvtEventRecord(Endpoint endpoint, EventRecord record, boolean seqDiscontinuity, long time)
		{
			this.endpoint = endpoint;
			this.record = record;
			this.errorCode = new ErrorCode(seqDiscontinuity);
			this.time = time;
		}

		public EventRecord getRecord() { return record; }
		public ErrorCode getErrorCode() { return errorCode; }
		public Endpoint getEndpoint() { return endpoint; }

		/** Time in ns */
		public long getTime() { return time; }
	}

	Session session;
	UIALogSource consumer;
	Properties customProperties = new Properties();
	ITimeServer timeServer = null;
	/**
	 * Endpoint name maps to logger instance ID (low 16 bits of loggerId), which maps to a monitor;
	 * entries are created lazily.
	 */
	HashMap<String, TreeMap<Integer, RecordFlowMonitor>> monitors = new HashMap<String, TreeMap<Integer, RecordFlowMonitor>>();
	/**
	 * Queued records from all endpoints, in arrival order, until release hands them on.
	 */
	ArrayList<DvtEventRecord> heldRecords = new ArrayList<DvtEventRecord>();
	HashSet<String> syncedEndpoints = new HashSet<String>();
	boolean paused = false;
	boolean multicoreCorrelation = true;

	public UIAEngine(Session session, UIALogSource consumer)
	{
		this.session = session;
		this.consumer = consumer;
		session.addRecordListener(this);
	}

	/** Stops taking the session's records. */
	public void stop()
	{
		session.removeRecordListener(this);
	}

	public Session getUiaSession() { return session; }

	public Properties getCustomProperties() { return customProperties; }

	public void setTimeServer(ITimeServer timeServer) { this.timeServer = timeServer; }

	/**
	 * @param name endpoint name; null: the only endpoint
	 */
	public Endpoint getEndpoint(String name)
	{
		TreeMap<String, Endpoint> endpoints = session.getEndpoints();
		if (name == null)
			return endpoints.size() == 1 ? endpoints.firstEntry().getValue() : null;
		return endpoints.get(name);
	}

	public Endpoint getEndpoint(int destID)
	{
		for (Endpoint endpoint : session.getEndpoints().values()) {
			if (endpoint.getDestID() == destID)
				return endpoint;
		}
		return null;
	}

	public String[] getEndpointNames()
	{
		return session.getEndpoints().keySet().toArray(new String[0]);
	}

	public synchronized RecordFlowMonitor getRecordFlowMonitor(String endpointName, int loggerId)
	{
		// Looking up an unknown endpoint or logger creates and stores a zeroed monitor, so
		// read-only queries also add entries.
		TreeMap<Integer, RecordFlowMonitor> loggers = monitors.get(endpointName);
		if (loggers == null) {
			loggers = new TreeMap<Integer, RecordFlowMonitor>();
			monitors.put(endpointName, loggers);
		}
		RecordFlowMonitor monitor = loggers.get(loggerId);
		if (monitor == null) {
			monitor = new RecordFlowMonitor();
			loggers.put(loggerId, monitor);
		}
		return monitor;
	}

	/** The sum of the endpoint's loggers; null for an unknown endpoint. */
	public synchronized RecordFlowMonitor getRecordFlowMonitor(String endpointName)
	{
		// Existence is checked against the session, not the monitors, so a known endpoint with no
		// records yet gets an all-zero sum.
		if (getEndpoint(endpointName) == null)
			return null;
		RecordFlowMonitor sum = new RecordFlowMonitor();
		if (monitors.containsKey(endpointName)) {
			for (RecordFlowMonitor monitor : monitors.get(endpointName).values()) {
				sum.add(monitor);
			}
		}
		return sum;
	}

	/** Bytes of the logger's records received */
	public long getLoggerReceived(String endpointName, int loggerId)
	{
		return getRecordFlowMonitor(endpointName, loggerId).received;
	}

	/** Bytes of the logger's records received but not yet handed on */
	public long getLoggerAvailable(String endpointName, int loggerId)
	{
		return getRecordFlowMonitor(endpointName, loggerId).available;
	}

	/** Zeroes the counts; what is held stays held. */
	public synchronized void resetTrackers()
	{
		// held and available are kept because release still subtracts the queued records from
		// them; zeroing them would drive them negative. lastSeq is kept so gap detection carries
		// on.
		for (TreeMap<Integer, RecordFlowMonitor> loggers : monitors.values()) {
			for (RecordFlowMonitor monitor : loggers.values()) {
				monitor.processed = 0;
				monitor.lost = 0;
				monitor.lostCount = 0;
				monitor.received = 0;
			}
		}
	}

	/** Endpoints that declare event correlation and have not sent a sync point yet */
	public synchronized ArrayList<String> getEndpointsWithoutSync()
	{
		ArrayList<String> result = new ArrayList<String>();
		for (Endpoint endpoint : session.getEndpoints().values()) {
			if (endpoint.getMetaModel().getEventCorrelation() != null && !syncedEndpoints.contains(endpoint.getName()))
				result.add(endpoint.getName());
		}
		return result;
	}

	public synchronized boolean isWaitingForSync()
	{
		// A single-endpoint session never waits. With several endpoints, the engine waits while
		// any endpoint that declares correlation lacks a LogSync record.
		return multicoreCorrelation && session.getEndpoints().size() > 1 && !getEndpointsWithoutSync().isEmpty();
	}

	public synchronized void disableMulticoreCorrelation()
	{
		multicoreCorrelation = false;
		// Records held back for the sync can now flow.
		release();
	}

	public synchronized boolean isPaused() { return paused; }

	public synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
		// Unpausing flushes the queue. Pausing makes release return at once.
		release();
	}

	/**
	 * Conversion tries the time server first, then the config entry with the same name and a
	 * positive clock frequency, and otherwise returns the raw timestamp. Example: timestamp 1000,
	 * cyclePerTick 1, clockFreq 200e6 gives 1000*1*1e9/2e8 = 5000 ns. The arithmetic is done in
	 * double to keep timestamp*1e9 from overflowing a long, and the result is truncated.
	 */
	long toNanoseconds(Endpoint endpoint, long timestamp)
	{
		if (timeServer != null)
			return timeServer.toNanoseconds(endpoint.getName(), timestamp);
		Session.Config config = session.getConfig();
		if (config != null) {
			for (Session.Config.Endpoint cfgEndpoint : config.getEndpoints()) {
				if (cfgEndpoint.getName().equals(endpoint.getName()) && cfgEndpoint.getClockFreq() > 0)
					return (long) (timestamp * (double) cfgEndpoint.getCyclePerTick() * 1e9 / cfgEndpoint.getClockFreq());
			}
		}
		return timestamp;
	}

	@Override
	public synchronized void onRecord(Endpoint endpoint, EventRecord record)
	{
		RecordFlowMonitor monitor = getRecordFlowMonitor(endpoint.getName(), record.loggerId & 0xffff);
		monitor.received += record.size;
		boolean gap = false;
		if (monitor.lastSeq >= 0) {
			// The mask makes the difference wrap at 16 bits. With lastSeq 65535 and seq 0,
			// (0-65535-1)&0xffff is 0, so there is no gap. With lastSeq 10 and seq 14, three
			// records are counted lost in one gap.
			int missing = (record.seq - monitor.lastSeq - 1) & 0xffff;
			if (missing != 0) {
				gap = true;
				monitor.lostCount++;
				monitor.lost += missing;
			}
		}
		monitor.lastSeq = record.seq;
		// The sync record itself is queued and delivered like any other record.
		if (LogSyncModule.equals(record.moduleName))
			syncedEndpoints.add(endpoint.getName());

		// The counts rise before release runs, so its decrements balance them.
		monitor.held++;
		monitor.available += record.size;
		heldRecords.add(new DvtEventRecord(endpoint, record, gap, toNanoseconds(endpoint, record.timestamp)));
		release();
	}

	/** Hands the held records on, unless paused or waiting for a sync point */
	void release()
	{
		// The queue is flushed all or nothing. Every caller shown here holds the engine lock, so
		// consumer.onRecord also runs under it.
		if (paused || isWaitingForSync())
			return;
		for (DvtEventRecord held : heldRecords) {
			RecordFlowMonitor monitor = getRecordFlowMonitor(held.endpoint.getName(), held.record.loggerId & 0xffff);
			monitor.held--;
			monitor.available -= held.record.size;
			monitor.processed++;
			// Records count as processed even when there is no consumer.
			if (consumer != null)
				consumer.onRecord(held);
		}
		heldRecords.clear();
	}
}
