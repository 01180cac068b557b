// Replacement for TI's UIA host library: the event agent of an endpoint; it counts the endpoint's packets
// and decodes their records with the endpoint's metadata.
//
// Packets and capture files, little-endian 32-bit words: a packet header (length in bytes with the header,
// raw logger id = (destID << 16) | logger id, packet sequence number), then records: a header word
// (type << 27 | record length << 16 | 16-bit sequence number), a 64-bit timestamp, an event word
// (event number << 16 | module id), then the argument words. A capture file is packets back to back.
package com.ti.uia.host.transferagent;

import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EndpointMetaModel;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.Session;

import java.util.Collection;
import java.util.TreeMap;

public class EventAgent
{
	public static class PacketFlowMonitor
	{
		private int id;
		private long receivedPackets = 0;
		private long receivedBytes = 0;
		private long lostPackets = 0;
		private long discardedPackets = 0;
		private long discardedBytes = 0;
		private long lastSeq = -1;
		private TreeMap<Integer, PacketFlowMonitor> children = new TreeMap<Integer, PacketFlowMonitor>();

		PacketFlowMonitor(int id)
		{
			this.id = id;
		}

		/** The raw logger id of a logger's monitor. */
		public int getId()
		{
			return id;
		}

		public long getReceivedPackets()
		{
			return receivedPackets;
		}

		public long getReceivedBytes()
		{
			return receivedBytes;
		}

		public long getLostPackets()
		{
			return lostPackets;
		}

		public long getDiscardedPackets()
		{
			return discardedPackets;
		}

		public long getDiscardedBytes()
		{
			return discardedBytes;
		}

		public Collection<PacketFlowMonitor> getChildren()
		{
			return children.values();
		}
	}

	private Session session;
	private Endpoint endpoint;
	private PacketFlowMonitor monitor = new PacketFlowMonitor(0);

	public EventAgent(Session session, Endpoint endpoint)
	{
		this.session = session;
		this.endpoint = endpoint;
	}

	public PacketFlowMonitor getPacketFlowMonitor()
	{
		return monitor;
	}

	/** The little-endian 32-bit word at off. */
	public static int word(byte[] buf, int off)
	{
		return (buf[off] & 0xff) | (buf[off + 1] & 0xff) << 8 | (buf[off + 2] & 0xff) << 16 | (buf[off + 3] & 0xff) << 24;
	}

	/** A packet of this endpoint: counted, then decoded unless its logger is unknown (discarded). */
	public synchronized void onPacket(byte[] buf, int off, int len)
	{
		int rawLoggerId = word(buf, off + 4);
		long seq = word(buf, off + 8) & 0xffffffffL;
		PacketFlowMonitor logger = monitor.children.get(rawLoggerId);
		if (logger == null) {
			logger = new PacketFlowMonitor(rawLoggerId);
			monitor.children.put(rawLoggerId, logger);
		}
		if (endpoint.getMetaModel().getLogger(rawLoggerId & 0xffff) == null) {
			logger.discardedPackets++;
			logger.discardedBytes += len;
			monitor.discardedPackets++;
			monitor.discardedBytes += len;
			return;
		}
		if (logger.lastSeq >= 0 && seq != ((logger.lastSeq + 1) & 0xffffffffL)) {
			long lost = (seq - logger.lastSeq - 1) & 0xffffffffL;
			logger.lostPackets += lost;
			monitor.lostPackets += lost;
		}
		logger.lastSeq = seq;
		logger.receivedPackets++;
		logger.receivedBytes += len;
		monitor.receivedPackets++;
		monitor.receivedBytes += len;
		decodeRecords(rawLoggerId, buf, off + 12, len - 12);
	}

	/** Records of one logger, without packet header, handed to the session's record listeners. */
	public void decodeRecords(int rawLoggerId, byte[] buf, int off, int len)
	{
		EndpointMetaModel model = endpoint.getMetaModel();
		while (len >= 16) {
			int header = word(buf, off);
			int size = (header >>> 16) & 0x7ff;
			if (size < 16 || size > len)
				break;
			int eventWord = word(buf, off + 12);
			EventRecord record = new EventRecord();
			record.seq = header & 0xffff;
			record.timestamp = (word(buf, off + 4) & 0xffffffffL) | ((long) word(buf, off + 8) << 32);
			record.eventID = eventWord >>> 16;
			int moduleId = eventWord & 0xffff;
			record.moduleName = model.getModuleName(moduleId);
			record.eventName = record.moduleName + "." + model.getEventName(moduleId, record.eventID);
			record.args = new long[(size - 16) / 4];
			for (int i = 0; i < record.args.length; i++) {
				record.args[i] = word(buf, off + 16 + 4 * i) & 0xffffffffL;
			}
			record.loggerId = rawLoggerId;
			record.size = size;
			session.deliver(endpoint, record);
			off += size;
			len -= size;
		}
	}
}
