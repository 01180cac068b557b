// Replacement for TI's UIA host library: a runtime endpoint (one CPU) of a configured session.
package com.ti.uia.host.core;

import com.ti.uia.host.service.RtaService;
import com.ti.uia.host.servicesframework.IUIAService;
import com.ti.uia.host.transferagent.EventAgent;
import com.ti.uia.host.transferagent.MsgAgent;

import java.util.Properties;

/**
 * Bundles one endpoint's identity, metadata and agents: the constructor builds its RTA service on
 * the given message agent and an event agent tied to the session, while the link only flips a
 * flag.
 */
public class Endpoint
{
	/** The endpoint's own event link (JTAG): the transfer is started and stopped by the debugger. */
	public static class Link
	{
		private boolean transferring = false;

		public void startTransfer()
		{
			transferring = true;
		}

		public void stopTransfer()
		{
			transferring = false;
		}
	}

	public class ServiceMgr
	{
		/** Service 3 is the RTA service. */
		public IUIAService getService(int id)
		{
			return id == 3 ? rtaService : null;
		}
	}

	private String name;
	private int destID;
	private String outFile;
	private EndpointMetaModel metaModel;
	private Properties customProperties = new Properties();
	private EventAgent eventAgent;
	private MsgAgent msgAgent;
	private RtaService rtaService;
	private Link link = new Link();
	private ServiceMgr serviceMgr = new ServiceMgr();

	public Endpoint(Session session, String name, int destID, String outFile, EndpointMetaModel metaModel, MsgAgent msgAgent)
	{
		this.name = name;
		this.destID = destID;
		this.outFile = outFile;
		this.metaModel = metaModel;
		this.msgAgent = msgAgent;
		this.rtaService = new RtaService(msgAgent);
		this.eventAgent = new EventAgent(session, this);
	}

	public String getName()
	{
		return name;
	}

	public int getDestID()
	{
		return destID;
	}

	public String getOutFile()
	{
		return outFile;
	}

	public EndpointMetaModel getMetaModel()
	{
		return metaModel;
	}

	public Properties getCustomProperties()
	{
		return customProperties;
	}

	public EventAgent getEventTransferAgent()
	{
		return eventAgent;
	}

	public MsgAgent getMessageTransferAgent()
	{
		return msgAgent;
	}

	public Link getEventTransport()
	{
		return link;
	}

	public ServiceMgr getServiceMgr()
	{
		return serviceMgr;
	}
}
