/*
 * Feeds hand-built EventRecords of the Task, Hwi and Swi modules straight into
 * Bios6Sys.processEvent, with timestamps rising by 10 per event. It checks which thread is
 * reported as running, each thread's state, its priority and its profiling times. The engine is
 * built on a session configured from a program whose .out lists two entries.
 */
package com.ti.dvt.uia.bios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.uia.Fixture;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.Session;

import java.io.File;

import org.junit.Test;

public class Bios6SysTest extends Fixture
{
	UIAEngine engine;
	/**
	 * Advanced by 10 before each event, so the first event is at 10 and the Hwi start at 30.
	 */
	long time = 0;

	private boolean event(Bios6Sys sys, String module, int id, long... args)
	{
		EventRecord record = new EventRecord();
		record.moduleName = module;
		record.eventName = module + ".event" + id;
		record.eventID = id;
		record.args = args;
		record.timestamp = time += 10;
		return sys.processEvent(new UIAEngine.DvtEventRecord(engine.getEndpoint("CPU"), record, false, 0));
	}

	private static String state(BiosSys.BiosFSM fsm)
	{
		// Turns the machine's current state number into its StateID name.
		return fsm.getName() + ":" + Bios6Sys.Bios6FSM.StateID.values()[fsm.getCurrState()];
	}

	@Test
	public void tracksTheRunningTaskSwiAndHwi() throws Exception
	{
		File program = program("app", "", "");
		write("app.out", "1000 main\n2000 ti_sysbios_knl_Swi_run__I\n");
		IDEAdapterManager.getCurrentIDE().connect("Board/CPU");
		IDEAdapterManager.getCurrentIDE().load("Board/CPU", program.getPath());
		Session session = new Session("bios");
		Session.Config config = new Session.Config();
		config.addEndpoint(endpoint("CPU", 0, program));
		session.setConfig(config);
		// The session is configured before the engine is built on it.
		session.config();
		engine = new UIAEngine(session, null);
		Bios6Sys sys = new Bios6Sys(engine, null);
		sys.setup();
		assertEquals("Task", sys.getBuiltinModules().get(0).getShortName());

		String task = "ti.sysbios.knl.Task";
		String hwi = "ti.sysbios.family.arm.m3.Hwi";
		// Creates task 0x100 with function 0x1010 and priority 5; it starts Ready as "main()".
		event(sys, task, 4, 0x100, 0x1010, 5);
		BiosSys.BiosFSM main = sys.findTask(0x100);
		assertEquals("main():Ready", state(main));
		assertEquals(5, main.getPriority());
		assertEquals(main, sys.findTask("main()"));
		assertTrue(event(sys, task, 1, 0, 0, 0x100, 0x1010));
		assertEquals(main, sys.getRunningTask());

		event(sys, hwi, 1, 0x300, 0x500);
		assertEquals("func@500:Running", state(sys.getRunningTask()));
		assertEquals("main():Preempted", state(main));
		// main ran from the switch at 20 until the Hwi at 30, so its exclusive time is 10.
		assertEquals(30 - 20, ((Bios6Sys.TskFSM) main).prof.excTime, 0);
		event(sys, hwi, 2, 0x300);
		assertEquals(main, sys.getRunningTask());

		event(sys, "ti.sysbios.knl.Swi", 3, 0x200, 0x2000, 2);
		assertEquals("..Swi_run():Ready", state(sys.findTask(0x200)));
		event(sys, "ti.sysbios.knl.Swi", 1, 0x200, 0x2000);
		assertEquals(BiosSys.ExeType.Swi, sys.getRunningTask().getExeType());
		event(sys, "ti.sysbios.knl.Swi", 2, 0x200);
		assertEquals(main, sys.getRunningTask());

		event(sys, task, 5, 0x100, 0x1010);
		assertEquals("main():Blocked", state(main));
		// With main blocked, the scheduler is reported as running.
		assertEquals(BiosSys.STR_BIOS_SCHEDULER, sys.getRunningTask().getName());
		event(sys, task, 6, 0x100, 0x1010);
		// Inclusive time runs from 20, when main started running, to this event at 90: 70.
		assertEquals(90 - 20, ((Bios6Sys.TskFSM) main).prof.incTime, 0);
	}
}
