/*
 * Opens binary captures through the "Open Binary File" button, answering its two prompts with the
 * capture path and a .usmxml path. The tests then check the printed log lines, the stop summary,
 * the exported XML summary report, the session menu items, sync-point handling across two
 * endpoints and STM metadata counting. Captures are assembled with Fixture.packet and
 * Fixture.record.
 */
package com.ti.dvt.uia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.uia.Fixture;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.core.Session;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Document;

public class BinaryFileTest extends Fixture
{
	File cfg;

	/** Two loggers, a sequence gap in logger 1, a packet of an unknown logger. */
	private UIAActivity open(String cpu) throws Exception
	{
		// UDP event transport, no message transport, one endpoint with destID 0.
		cfg = config(transport(Session.TRANSPORT_UDP, "127.0.0.1", 1235), null, endpoint(cpu, 0, program("app", "", "")));
		// Logger 1 carries seq 0 and 1, then seq 3 in its next packet, leaving a gap; raw id 9
		// names a logger the metadata lacks.
		File cap = capture("cap.bin",
				packet(1, 0, record(0, 200, 1, 1, 0x10), record(1, 400, 1, 1, 0x11)),
				packet(2, 0, record(0, 600, 1, 1)),
				packet(9, 0, record(0, 700, 1, 1)),
				packet(1, 1, record(3, 800, 1, 1, 0x20)));
		answer(cap.getPath(), cfg.getPath());
		button(systemAnalyzer(), "Open Binary File").press();
		return (UIAActivity) child("Binary File - cap.bin");
	}

	@Test
	public void openBinaryFileDecodesRecordsAndSummarizes() throws Exception
	{
		UIAActivity activity = open("CPU");
		// Timestamps scale by 5 (1e9 / 200000000), so 200 prints as 1000, 600 as 3000 and 800 as
		// 4000.
		assertOut("Logs| Time=1000 CPU=CPU Logger=Main Logger SeqNo=0 Module=ti.uia.events.UIABenchmark Event=start Args=0x10 Error=\n");
		assertOut("Logs| Time=3000 CPU=CPU Logger=Load Logger SeqNo=0");
		assertOut("Logs| Time=4000 CPU=CPU Logger=Main Logger SeqNo=3 Module=ti.uia.events.UIABenchmark Event=start Args=0x20 Error=SeqDiscontinuity");
		// Five records in the capture, but the one of logger 9 is not printed.
		assertEquals(4, count("Logs| Time="));

		button(activity, "Stop").press();
		assertOut("[INFO] UIA record processed summary");
		// 28 bytes is the whole logger-9 packet: a 12-byte header plus a 16-byte record.
		assertOut("[WARNING] Discarded: 28 bytes");
		assertOut("Status| Data loss: 1 records lost in 1 gaps");
		// One lost out of four is 25.00%.
		assertOut("    Main Logger: Received 4 records, lost 1 (25.00%). Number of gaps = 1");
		assertEquals(Session.TRANSPORT_UDP, activity.getConfig().getEventTransport().getType());

		// the exported summary imports with the values of the report
		UIAActivity.SessionSummaryReport report = activity.getSessionSummaryReport();
		Document doc = report.importXML(new File(System.getProperty("dvt.workspace"), "UIADataSummary.xml").getPath());
		assertEquals("1", doc.getElementsByTagName("Lost").item(0).getTextContent());
		assertEquals(Long.valueOf(1), report.getEndpointItemValue(null, "Lost"));
		// 5 counts all five records, including the discarded one, while Main Logger processed 3.
		assertEquals(Long.valueOf(5), report.getEndpointItemValue("CPU", "Total"));
		assertEquals(Long.valueOf(3), report.getLoggerItemValue("CPU", "Main Logger", "Processed"));
		assertEquals(Long.valueOf(1), report.getLoggerItemValue("CPU", "Main Logger", "SeqNumGaps"));
	}

	@Test
	public void missingConfigFileIsReported() throws Exception
	{
		answer(capture("cap.bin").getPath(), new File(folder.getRoot(), "none.usmxml").getPath());
		button(systemAnalyzer(), "Open Binary File").press();
		assertOut("[UIA configuration] Cannot open the UIA configuration file " + new File(folder.getRoot(), "none.usmxml").getPath());
		assertEquals(null, child("Binary File"));
	}

	@Test
	public void sessionControls() throws Exception
	{
		UIAActivity activity = open("Core_0");
		click(activity, "Restart");
		// Restart decodes the capture again, so the 4 lines become 8.
		assertEquals(8, count("Logs| Time="));

		click(activity, "Pause Data Decoding");
		// While decoding is paused nothing is printed, but 40 bytes wait on logger 0 until the
		// resume prints two more lines.
		activity.testLoggerSTM();
		assertEquals(8, count("Logs| Time="));
		assertEquals(40, activity.uiaEngine.getLoggerAvailable("Core_0", 0));
		click(activity, "Resume Data Decoding");
		assertEquals(10, count("Logs| Time="));
		assertOut("CPU=Core_0 Logger=0 SeqNo=0 Module=module32810 Event=event4494 Args=0x12345678");

		click(activity, "Clear Log View");
		assertOut("Logs| (cleared)");
		// Clearing the view also resets the endpoint's record flow total.
		assertEquals(0, activity.uiaEngine.getRecordFlowMonitor("Core_0").getTotal());

		click(activity, "Disconnect");
		assertFalse(activity.isUiaSessionConnected());
		click(activity, "Connect");
		assertTrue(activity.isUiaSessionConnected());
	}

	@Test
	public void skipSyncPointsReleasesHeldRecords() throws Exception
	{
		String sync = "<eventCorrelation/>";
		File cfg = config(transport(Session.TRANSPORT_UDP, "127.0.0.1", 1235), null,
				endpoint("CPU0", 0, program("a", "", sync)), endpoint("CPU1", 1, program("b", "", sync)));
		// Raw id 1 << 16 | 1 is destID 1 (CPU1), instance 1, per Collector.LoggerID; the first
		// packet uses module 2, LogSync in the metadata.
		File cap = capture("sync.bin", packet(1, 0, record(0, 200, 2, 1)), packet(1 << 16 | 1, 0, record(0, 300, 1, 1)));
		answer(cap.getPath(), cfg.getPath());
		button(systemAnalyzer(), "Open Binary File").press();
		// With eventCorrelation on both endpoints, no record is printed until sync points are
		// skipped.
		assertEquals(0, count("Logs| Time="));

		click(child("Binary File"), "Skip sync points for correlation");
		assertEquals(2, count("Logs| Time="));
		assertOut("[WARNING] Ignore correlation sync points from: CPU1");
	}

	@Test
	public void stmInfoCountsStmLoggersAndDrainers() throws Exception
	{
		// Two LoggerSTM loggers and one STM drainer for CPU0; CPU1's program() metadata only has
		// LoggerStopMode loggers.
		write("stm.rta.xml", "<rta><logger id=\"1\" name=\"a\" type=\"LoggerSTM\"/><logger id=\"2\" name=\"b\" type=\"LoggerSTM\"/>"
				+ "<etbDrainer type=\"STM\"/></rta>");
		Session.Config config = new Session.Config();
		config.addEndpoint(endpoint("CPU0", 0, write("stm.out", "")));
		config.addEndpoint(endpoint("CPU1", 1, program("app", "", "")));
		UIAActivity.STMInfo info = new UIAActivity.STMInfo();
		info.parse(config);
		assertEquals(2, info.numLoggerSTM);
		assertEquals(1, info.numETBDrainer);
		// Model 0 is CPU0, whose drainer type is STM.
		assertTrue(info.hasSTMDrainer(info.getEndpointModels().get(0)));
		assertFalse(info.hasCPUDrainer(info.getEndpointModels().get(0)));
		assertEquals("[CPU0, CPU1]", Util.getEndPointNames(config).toString());
	}
}
