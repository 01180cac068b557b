// Replacement for TI's UIA host library: the message agent on the session's message transport (TCP/IP);
// every line that the target sends back acknowledges one command.
package com.ti.uia.host.transferagent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MsgAgent
{
	private Socket socket = null;
	private int pending = 0;

	public void open(Socket socket)
	{
		this.socket = socket;
		pending = 0;
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				while (in.readLine() != null) {
					acknowledge();
				}
			} catch (IOException e) {
				// the transport is closed
			}
		}, "UIA message agent");
		reader.setDaemon(true);
		reader.start();
	}

	private synchronized void acknowledge()
	{
		if (pending > 0)
			pending--;
	}

	/** Without a message transport the line is dropped. */
	public synchronized void send(String line)
	{
		if (socket == null)
			return;
		try {
			OutputStream out = socket.getOutputStream();
			out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
			pending++;
		} catch (IOException e) {
			close();
		}
	}

	public synchronized int msgInQueue()
	{
		return pending;
	}

	public synchronized void close()
	{
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closed already
		}
		socket = null;
		pending = 0;
	}
}
