/*
 * Checks the System Analyzer root activity: the registered templates and its four buttons, CSV
 * viewing, and the rule that only one live or binary-file session may exist at a time.
 */
package com.ti.dvt.uia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.ActivityManager;
import com.ti.dvt.uia.Fixture;
import com.ti.uia.host.core.Session;

import java.io.File;

import org.junit.Test;

public class SystemAnalyzerTest extends Fixture
{
	@Test
	public void startRegistersTemplatesAndSystemAnalyzer()
	{
		assertNotNull(ActivityManager.get().getTemplate("UIA-Java/UIA Log Viewer"));
		assertNotNull(ActivityManager.get().getTemplate("Viewers-Java/Java CSV Viewer"));
		Activity systemAnalyzer = systemAnalyzer();
		assertEquals("Features/System Analyzer", systemAnalyzer.getName());
		for (String text : new String[] { "Live", "Open Binary File", "Open CSV File", "UIA Config" })
			assertNotNull(text, button(systemAnalyzer, text));
	}

	@Test
	public void csvRowsPrintWithRowNumbersAndPropertiesOpensAnother() throws Exception
	{
		File first = write("first.csv", "time,name\n1,a\n2,b\n");
		File second = write("second.csv", "time,name\n3,c\n");
		// first.csv answers the open prompt, second.csv the Properties... prompt, and "" the Open
		// File... prompt, which adds no rows.
		answer(first.getPath(), second.getPath(), "");
		button(systemAnalyzer(), "Open CSV File").press();
		// Rows are numbered from 1, and the second file continues at #3.
		assertOut("Log| #1 time=1 name=a\nLog| #2 time=2 name=b\n");

		Activity csv = child("CSV File");
		button(csv, "Properties...").press();
		assertOut("Log| #3 time=3 name=c");

		click(csv, "Open File...");
		assertEquals(3, count("Log| #"));
	}

	/** A live session that cannot connect stays in the session. */
	private Activity failedLive() throws Exception
	{
		int port = freePort();
		File cfg = config(transport(Session.TRANSPORT_UDP, "127.0.0.1", port), transport(Session.TRANSPORT_TCPIP, "127.0.0.1", port),
				endpoint("CPU", 0, program("app", "", "")));
		// Both transports use the same free port with nothing listening, so connecting fails.
		answer(cfg.getPath(), "2", "", "", "", "");
		button(systemAnalyzer(), "Live").press();
		assertOut("[UIA Connection failed]");
		return child("Live");
	}

	@Test
	public void onlyOneLiveOrBinaryFileSessionAndUiaConfig() throws Exception
	{
		File cfg = config(transport(Session.TRANSPORT_NONE, null, 0), null, endpoint("CPU", 0, program("app", "", "")));
		answer(capture("cap.bin", packet(1, 0, record(0, 200, 1, 1))).getPath(), cfg.getPath(), "");
		button(systemAnalyzer(), "Open Binary File").press();
		button(systemAnalyzer(), "UIA Config").press();
		assertOut("UIA Config| Endpoint 0: CPU");
		button(systemAnalyzer(), "Live").press();
		// Live is refused while a binary-file session exists, and the child count stays 1.
		assertOut("[ERROR] Binary File Session Exists!");
		assertEquals(1, systemAnalyzer().getActivityChildren().size());
		child("Binary File").removeFromSession();

		assertNotNull(failedLive());
		// "No" keeps the existing live session.
		answer("No");
		button(systemAnalyzer(), "Live").press();
		assertOut("[QUESTION] Live Session Exists!");
		assertEquals(1, systemAnalyzer().getActivityChildren().size());
		button(systemAnalyzer(), "Open Binary File").press();
		assertOut("[ERROR] Live Session Exists!");
		assertEquals(1, systemAnalyzer().getActivityChildren().size());

		// "Yes" removes the existing session, and cancelling the new one leaves no Live child.
		answer("Yes", "cancel");
		button(systemAnalyzer(), "Live").press();
		assertNull(child("Live"));
	}
}
