/*
 * Covers the path from the debugger to a UIA configuration. After connect and load,
 * Util.autoConfig(0) builds a config from the loaded program's metadata, Util.checkConfig lists
 * problems keyed by field path, and Util.testTransport probes a transport. The tests also check
 * the Live button's message at each failing stage. Against a TargetStandIn on real ports, they
 * check that a debugger reset disconnects the live session and that stopping the server removes
 * it.
 */
package com.ti.dvt.uia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.uia.Fixture;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.transport.UARTTransport;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

import target.TargetStandIn;

public class DebuggerTest extends Fixture
{
	/**
	 * The same IDE adapter that ConsoleHost drives.
	 */
	IDE ide = IDEAdapterManager.getCurrentIDE();

	private File ethernet(String name, String address, int eventPort, int messagePort) throws Exception
	{
		// An ETHERNET transport element with address and both ports, and no extra metadata.
		return program(name, "<transport uploadMode=\"NONJTAGTRANSPORT\" nonJtagTransport=\"ETHERNET\" address=\"" + address
				+ "\" eventPort=\"" + eventPort + "\" messagePort=\"" + messagePort + "\"/>", "");
	}

	private void live()
	{
		// "-" is answered instead of a config path; the first test shows the config then comes
		// from what the debugger has loaded.
		answer("-", "0", new File(folder.getRoot(), "live.bin").getPath(), "", "", "");
		button(systemAnalyzer(), "Live").press();
	}

	@Test
	public void liveAutoConfiguresFromTheLoadedProgram() throws Exception
	{
		live();
		// Nothing is connected yet.
		assertOut("Cannot detect a valid UIA session");
		assertNull(child("Live"));

		ide.connect("Board/CPU");
		live();
		// Connected but no program is loaded.
		assertOut("Invalid UIA configuration.\nError items:\n");
		assertOut("Endpoints:No valid instrumented endpoint detected.. Check loaded program");
		assertNull(child("Live"));

		// The malformed address is reported and no Live child is created.
		ide.load("Board/CPU", ethernet("bad", "not.an.address", 1, 2).getPath());
		live();
		assertOut("EventTransport.address:invalid format not.an.address.");
		assertNull(child("Live"));

		// Nothing listens on the free port, so connecting fails, yet the Live child stays.
		int port = freePort();
		ide.load("Board/CPU", ethernet("app", "127.0.0.1", port, port).getPath());
		live();
		assertOut("[UIA Connection failed]");
		assertOut("Summary|     [OK] Event Transport: UDP, 127.0.0.1\nSummary|         [OK] Port: " + port);
		assertOut("Summary|     [OK] Message Transport: TCPIP, 127.0.0.1");
		assertOut("[OK] Freq: 200000000");
		assertNotNull(child("Live"));
		assertTrue(Util.testTransport(Util.autoConfig(0), 1000).contains("refused"));
	}

	private Session.Config autoConfig(String transport) throws Exception
	{
		// Each call rewrites and reloads the app files with a new transport element.
		ide.load("Board/CPU", program("app", transport, "").getPath());
		return Util.autoConfig(0);
	}

	@Test
	public void autoConfigChoosesTheTransportOfTheMetadata() throws Exception
	{
		ide.connect("Board/CPU");
		// JTAGRUNMODE gives a JTAG event transport and no message transport.
		Session.Config cfg = autoConfig("<transport uploadMode=\"JTAGRUNMODE\"/>");
		assertEquals(Session.TRANSPORT_JTAG, cfg.getEventTransport().getType());
		assertEquals(Session.TRANSPORT_NONE, cfg.getMsgTransport().getType());

		// JTAGSTOPMODE gives no event transport but marks the endpoint as a JTAG monitor, and the
		// config is still valid.
		cfg = autoConfig("<transport uploadMode=\"JTAGSTOPMODE\"/>");
		assertEquals(Session.TRANSPORT_NONE, cfg.getEventTransport().getType());
		assertTrue(cfg.getEndpoints().get(0).isJtagMonitor());
		assertTrue(Util.checkConfig(cfg).isValid());

		cfg = autoConfig("<transport uploadMode=\"NONJTAGTRANSPORT\" nonJtagTransport=\"UART\" baudRate=\"115200\" dataBits=\"8\" parity=\"N\" stopBits=\"1\"/>");
		Vector<String> ports = UARTTransport.getPortList();
		assertEquals(Session.TRANSPORT_UART, cfg.getEventTransport().getType());
		// The expected value depends on the machine's serial ports: the first one plus baud, data
		// bits, parity and stop bits, or "" when there are none.
		assertEquals(ports.isEmpty() ? "" : ports.firstElement() + ":115200/8N1", cfg.getEventTransport().getAddress());
		assertEquals(ports.isEmpty() ? "Port not available." : null, Util.testTransport(cfg, 100));

		cfg = autoConfig("<transport nonJtagTransport=\"STM\"/>");
		assertEquals(Session.TRANSPORT_STM, cfg.getEventTransport().getType());

		// No eventPort is given, so the 1235 checked below is chosen by autoConfig.
		cfg = autoConfig("<transport uploadMode=\"NONJTAGTRANSPORT\" nonJtagTransport=\"ETHERNET\" address=\"127.0.0.1\"/><services/>");
		assertEquals(Session.TRANSPORT_UDP, cfg.getEventTransport().getType());
		assertEquals(1235, cfg.getEventTransport().getPort());
		assertEquals(Session.TRANSPORT_NONE, cfg.getMsgTransport().getType());
		assertEquals(200000000L, cfg.getEndpoints().get(0).getClockFreq());

		// A program with only a LoggerBuf logger yields no endpoint.
		write("buf.rta.xml", "<rta><logger id=\"1\" name=\"a\" type=\"LoggerBuf\"/></rta>");
		write("buf.uia.xml", "<uia/>");
		ide.load("Board/CPU", write("buf.out", "").getPath());
		assertEquals(0, Util.autoConfig(0).getEndpoints().size());
	}

	@Test
	public void checkConfigListsTheProblems()
	{
		assertTrue(Util.checkConfig(null).getProblems().containsKey("Configuration"));

		Session.Config cfg = new Session.Config();
		cfg.setEventTransport(transport(Session.TRANSPORT_UDP, null, 1));
		cfg.setMsgTransport(transport(Session.TRANSPORT_TCPIP, "1.2.3", 1));
		Session.Config.Endpoint endpoint = new Session.Config.Endpoint();
		endpoint.setClockFreq(-1);
		endpoint.setDestID(-1);
		cfg.addEndpoint(endpoint);
		// Sorted through a TreeSet so the comparison does not depend on map order; endpoint fields
		// are keyed by index.
		assertEquals("[Endpoints[0].clockFreq, Endpoints[0].destID, Endpoints[0].outFile, Endpoints[0].rtaFile, Endpoints[0].uiaFile, "
				+ "EventTransport.address, MessageTransport.address]", new java.util.TreeSet<String>(Util.checkConfig(cfg).getProblems().keySet()).toString());
		assertEquals("Cannot detect", Util.checkConfig(cfg).getProblems().get("EventTransport.address").problem);

		cfg.setEventTransport(transport(Session.TRANSPORT_UART, "/dev/none", 0));
		// Whether uiaFile is reported depends on the event transport: not with UART, yes with
		// none.
		assertFalse(Util.checkConfig(cfg).getProblems().containsKey("Endpoints[0].uiaFile"));
		assertEquals("Port not available.", Util.testTransport(cfg, 100));
		cfg.setEventTransport(null);
		assertTrue(Util.checkConfig(cfg).getProblems().containsKey("Endpoints[0].uiaFile"));
		cfg.getEndpoints().clear();
		assertTrue(Util.checkConfig(cfg).getProblems().containsKey("Endpoints"));
	}

	@Test
	public void debuggerEventsDisconnectAndRemoveTheLiveSession() throws Exception
	{
		// Separate free ports for the target's message and event sockets.
		int messagePort = freePort();
		int eventPort = freePort();
		TargetStandIn target = new TargetStandIn(messagePort, eventPort, write("events.txt", "1 0 200 1 1\n").getPath());
		target.start();
		try {
			ide.connect("Board/CPU");
			ide.load("Board/CPU", ethernet("app", "127.0.0.1", eventPort, messagePort).getPath());
			Util.setDS_IP("127.0.0.1");
			live();
			UIAActivity activity = (UIAActivity) child("Live");
			assertTrue(activity.isUiaSessionConnected());

			// The reset disconnects the session and clears the IP set above.
			ide.reset("Board/CPU");
			assertFalse(activity.isUiaSessionConnected());
			assertNull(Util.getDS_IP());

			// Six blank answers to Connect's prompts.
			answer("", "", "", "", "", "");
			click(activity, "Connect");
			assertTrue(activity.isUiaSessionConnected());
			// Stopping the server removes the Live child and disconnects it.
			ide.stopServer();
			assertNull(child("Live"));
			assertFalse(activity.isUiaSessionConnected());

			ide.startServer();
			// Starting the server sets uiaSessionDS to the SessionManager's UIA_DS session.
			assertNotNull(DebugSessionHandler.getInstance().uiaSessionDS);
			assertEquals(SessionManager.getDefault().getSession(Util.UIA_DS), DebugSessionHandler.getInstance().uiaSessionDS);
		} finally {
			target.close();
		}
	}
}
