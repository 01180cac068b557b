/*
 * Drives a UIAEngine built from a session with one configured endpoint per CPU name. It checks
 * sequence-gap counting, timestamp conversion, waiting for sync under event correlation, and
 * pausing. Raw records are pushed straight into an endpoint's event transfer agent. Each record
 * the engine passes on reaches the UIALogSource callback and is collected in handedOn, so
 * assertions index it in arrival order.
 */
package com.ti.dvt.uia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.uia.Fixture;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.uia.host.core.Session;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class UIAEngineTest extends Fixture
{
	/**
	 * JUnit 4 makes a new test instance per test method, so this list starts empty in every test.
	 */
	ArrayList<UIAEngine.DvtEventRecord> handedOn = new ArrayList<UIAEngine.DvtEventRecord>();

	/**
	 * The endpoint IDs are the CPU indexes, and every endpoint's program gets the same correlation
	 * text. At 100 MHz and 2 cycles per tick, a timestamp of 50 is expected to become 50 × 2 /
	 * 100000000 s = 1000 ns.
	 */
	private UIAEngine engine(String correlation, String... cpus) throws Exception
	{
		Session.Config config = new Session.Config();
		for (int i = 0; i < cpus.length; i++) {
			Session.Config.Endpoint endpoint = endpoint(cpus[i], i, program(cpus[i], "", correlation));
			endpoint.setClockFreq(100000000L);
			endpoint.setCyclePerTick(2);
			config.addEndpoint(endpoint);
		}
		Session session = new Session("test");
		session.setConfig(config);
		session.config();
		return new UIAEngine(session, new UIALogSource() {
			public void onRecord(UIAEngine.DvtEventRecord record)
			{
				handedOn.add(record);
			}
		});
	}

	private static void feed(UIAEngine engine, String cpu, byte[] record)
	{
		// The low 16 bits of the ID (1) match the second argument later given to
		// getRecordFlowMonitor and getLoggerReceived.
		engine.getEndpoint(cpu).getEventTransferAgent().decodeRecords(engine.getEndpoint(cpu).getDestID() << 16 | 1, record, 0, record.length);
	}

	@Test
	public void sequenceGapsCountAcross16BitWrap() throws Exception
	{
		UIAEngine engine = engine("", "CPU");
		// 0xffff to 0 counts as consecutive across the 16-bit wrap, while 0 to 3 skips 1 and 2.
		// That gives one gap and two lost records out of four processed. The percentage is 4 of 6
		// = 66 after integer division, and 4 records of 16 bytes each give 64 bytes received.
		for (int seq : new int[] { 0xfffe, 0xffff, 0, 3 })
			feed(engine, "CPU", record(seq, 50, 1, 1));
		UIAEngine.RecordFlowMonitor monitor = engine.getRecordFlowMonitor("CPU", 1);
		assertEquals(1, monitor.getLostCount());
		assertEquals(2, monitor.getLost());
		assertEquals(4, monitor.getProcessed());
		assertEquals(66, engine.getRecordFlowMonitor("CPU").getProcessedInPercent());
		assertEquals(64, engine.getLoggerReceived("CPU", 1));
		// Index 2 is the record with sequence 0 and index 3 the one with sequence 3; only the
		// second follows a gap.
		assertFalse(handedOn.get(2).getErrorCode().isSeqDiscontinuity());
		assertTrue(handedOn.get(3).getErrorCode().isSeqDiscontinuity());
		assertEquals(1000, handedOn.get(0).getTime());

		engine.resetTrackers();
		assertEquals(0, engine.getRecordFlowMonitor("CPU").getTotal());
		// The time server is given the raw timestamp, so 50 + 7 = 57 replaces the clock-based 1000
		// ns.
		engine.setTimeServer((cpu, timestamp) -> timestamp + 7);
		feed(engine, "CPU", record(4, 50, 1, 1));
		assertEquals(57, handedOn.get(4).getTime());
		assertFalse(handedOn.get(4).getErrorCode().isSeqDiscontinuity());
	}

	@Test
	public void recordsWaitForEveryCorrelatedEndpointsSync() throws Exception
	{
		// With correlation, nothing is passed on until every endpoint has synced. The first record
		// from A leaves A on the list, and the second takes it off.
		UIAEngine engine = engine("<eventCorrelation/>", "A", "B");
		feed(engine, "A", record(0, 1, 1, 1));
		assertTrue(engine.isWaitingForSync());
		assertEquals(Arrays.asList("A", "B"), engine.getEndpointsWithoutSync());
		// The 16 bytes of the held record count as available until the records are released, then
		// drop to 0.
		assertEquals(16, engine.getLoggerAvailable("A", 1));

		feed(engine, "A", record(1, 2, 2, 1));
		assertEquals(Arrays.asList("B"), engine.getEndpointsWithoutSync());
		assertEquals(0, handedOn.size());
		assertEquals(2, engine.getRecordFlowMonitor("A").getTotal());

		feed(engine, "B", record(0, 3, 2, 1));
		assertFalse(engine.isWaitingForSync());
		assertEquals(3, handedOn.size());
		assertEquals(0, engine.getLoggerAvailable("A", 1));
		// B's record has the latest timestamp (3, after 1 and 2) and arrives last.
		assertEquals("B", handedOn.get(2).getEndpoint().getName());
	}

	@Test
	public void pauseHoldsRecordsUntilResumed() throws Exception
	{
		UIAEngine engine = engine("<eventCorrelation/>", "CPU");
		// A lone endpoint is not waiting for sync before any record arrives.
		assertFalse(engine.isWaitingForSync());
		engine.setPaused(true);
		feed(engine, "CPU", record(0, 1, 1, 1));
		assertEquals(0, handedOn.size());
		// A paused record is counted in the total but not processed until setPaused(false) passes
		// it on.
		assertEquals(1, engine.getRecordFlowMonitor("CPU").getTotal());
		engine.setPaused(false);
		assertEquals(1, handedOn.size());
		assertEquals(1, engine.getRecordFlowMonitor("CPU").getProcessed());
	}
}
