/*
 * Runs live captures against a TargetStandIn that is started before and closed after each test on
 * two free ports. The target replays the three records of events.txt, one per line in the column
 * order its header line gives. The first test makes a timed live capture with recording, pause and
 * resume, then opens the recording as a binary file. The second shows a live session that waits
 * until the debugger publishes the target IP through custom properties of the UIA_DS session.
 */
package com.ti.dvt.uia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.uia.Fixture;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Session;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import target.TargetStandIn;

public class LiveTest extends Fixture
{
	int messagePort;
	int eventPort;
	TargetStandIn target;

	@Before
	public void startTarget() throws Exception
	{
		messagePort = freePort();
		eventPort = freePort();
		target = new TargetStandIn(messagePort, eventPort, write("events.txt", "# logger seq timestamp module event args\n"
				+ "1 0 200 1 1 0x10\n2 0 400 1 1\n1 1 600 1 1 0x11\n").getPath());
		target.start();
	}

	@After
	public void stopTarget() throws Exception
	{
		target.close();
	}

	@Test
	public void liveCapturesForTheDurationAndRecords() throws Exception
	{
		File cfg = config(transport(Session.TRANSPORT_UDP, "127.0.0.1", eventPort), transport(Session.TRANSPORT_TCPIP, "127.0.0.1", messagePort),
				endpoint("CPU", 0, program("app", "", "")));
		File capture = new File(folder.getRoot(), "live.bin");
		answer(cfg.getPath(), "1", capture.getPath(), "", "", "true");
		button(systemAnalyzer(), "Live").press();
		await("Logs| Time=", 3);
		assertOut("Target: loggerReset -1\n");
		assertOut("Target: ChangePeriod 100\n");
		// Timestamp 600 scaled by 5 prints as 3000.
		assertOut("Logs| Time=3000 CPU=CPU Logger=Main Logger SeqNo=1 Module=ti.uia.events.UIABenchmark Event=start Args=0x11 Error=\n");
		await("Target: Stop", 1);
		await("Transfer paused", 1);

		click(child("Live"), "Resume Transfer");
		await("Target: Start", 2);
		click(child("Live"), "Pause Transfer");
		await("Target: Stop", 2);
		button(child("Live"), "Stop").press();
		// Three packets of one record each: 12 + 20 for each record with an argument, 12 + 16 for
		// the one without.
		assertEquals(32 + 28 + 32, capture.length());

		// a missing config file is reported; the last connection's config is not used again
		answer(new File(folder.getRoot(), "none.usmxml").getPath(), "0", capture.getPath(), "", "", "");
		click(child("Live"), "Connect");
		assertOut("Cannot open the UIA configuration file");
		// Still two starts, so the failed Connect never reached the target.
		assertEquals(2, count("Target: Start"));

		child("Live").removeFromSession();
		answer(capture.getPath(), cfg.getPath());
		button(systemAnalyzer(), "Open Binary File").press();
		// The file replay adds the same three lines to the three from the live run, so the 3000
		// line appears twice.
		assertEquals(6, count("Logs| Time="));
		assertEquals(2, count("Logs| Time=3000 CPU=CPU Logger=Main Logger SeqNo=1"));
	}

	@Test
	public void pendingIpConnectsWhenTheDebuggerReportsIt() throws Exception
	{
		File program = program("ndk", "<transport uploadMode=\"NONJTAGTRANSPORT\" nonJtagTransport=\"ETHERNET\" address=\"localhost\" eventPort=\""
				+ eventPort + "\" messagePort=\"" + messagePort + "\"/>", "");
		IDEAdapterManager.getCurrentIDE().connect("Board/CPU");
		IDEAdapterManager.getCurrentIDE().load("Board/CPU", program.getPath());
		answer("-", "0", new File(folder.getRoot(), "ndk.bin").getPath(), "", "", "");
		button(systemAnalyzer(), "Live").press();
		// The transport address is "localhost" and the config comes from the debugger, so the
		// session waits for an IP.
		assertOut("Pending on IP address from target.");
		assertEquals(0, count("Target: Start"));

		// The session already exists here; setting these properties makes the pending live session
		// connect, as the await below shows.
		Session session = SessionManager.getDefault().getSession(Util.UIA_DS);
		session.setCustomProperty(Util.UIA_NDKLINK, "100");
		session.setCustomProperty(Util.UIA_NDKMASTER, "1");
		session.setCustomProperty(Util.UIA_NDKIP, "127.0.0.1");
		await("Logs| Time=", 3);
		assertTrue(((UIAActivity) child("Live")).isUiaSessionConnected());
	}
}
