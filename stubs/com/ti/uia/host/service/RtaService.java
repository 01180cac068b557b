// Replacement for TI's UIA host library: the RTA service (id 3) that sends an endpoint's commands through its message agent.
package com.ti.uia.host.service;

import com.ti.uia.host.servicesframework.IUIAService;
import com.ti.uia.host.transferagent.MsgAgent;

public class RtaService implements IUIAService
{
	private MsgAgent msgAgent;

	public RtaService(MsgAgent msgAgent)
	{
		this.msgAgent = msgAgent;
	}

	/** One text line: the command, then its parameters, separated by spaces. */
	public void sendCommand(String command, String[] params)
	{
		StringBuilder line = new StringBuilder(command);
		if (params != null) {
			for (String param : params) {
				line.append(' ').append(param);
			}
		}
		msgAgent.send(line.toString());
	}

	/** Commands not yet acknowledged by the target. */
	public int getSendQueueLength()
	{
		return msgAgent.msgInQueue();
	}
}
