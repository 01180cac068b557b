/*
 * Checks a table-driven state machine through a subclass that logs every action it is asked to run
 * into a list. The test installs transitions whose action strings call methods on "this", on a
 * named listener or on "*". It then compares the logs and the values that event returns, and
 * finally the listener's state after direct notifications.
 */
package com.ti.dvt.uia.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class StateMachineTest
{
	public static class Machine extends StateMachine
	{
		/**
		 * The log, in call order; the tests compare it through List.toString, so entries must
		 * match exactly.
		 */
		ArrayList<String> calls = new ArrayList<String>();

		public Machine(String name)
		{
			super(name, 3, 2, TYP_LINEAR);
		}

		public void note(String arg)
		{
			// The current state is logged so the test can see when each action runs: the pre
			// action runs in state 0 and the post action runs in state 2.
			calls.add(getName() + ".note(" + arg + ") in " + getCurrState());
		}

		public void tick()
		{
			calls.add(getName() + ".tick()");
		}

		public void error(String msg)
		{
			// Receives the machine's error text; the test expects an unknown action string to
			// arrive here, ending with a semicolon.
			calls.add(msg);
		}
	}

	@Test
	public void tableTransitionsRunActionsAndNotifyListeners()
	{
		Machine fsm = new Machine("fsm");
		Machine listener = new Machine("listener");
		fsm.addListener(listener);
		// Expected result: the fsm log gets only the pre note and the "after" note, and the
		// listener gets tick and the "*" note. So "*" reaches the listener but not fsm itself.
		fsm.setTransition(1, 0, fsm.new Transition(fsm, "t", 2, "this.note(pre);listener.tick()", "*.note(post);this.note(after)"));
		fsm.setTransition(1, 2, fsm.new Transition(fsm, "bad", 2, "nonsense", null));

		assertEquals(2, fsm.event(1));
		assertEquals("[fsm.note(pre) in 0, fsm.note(after) in 2]", fsm.calls.toString());
		assertEquals("[listener.tick(), listener.note(post) in 0]", listener.calls.toString());

		assertEquals(0, fsm.event(0));
		assertEquals(1, fsm.event("0"));
		fsm.event(0);
		assertEquals(2, fsm.event(1));
		// The error is the third entry: the events in between added nothing to the fsm log.
		assertEquals("Invalid StateMachine action: nonsense;", fsm.calls.get(2));

		fsm.notifyListener("listener", fsm.createEvent(0));
		fsm.notifyListener(null, fsm.createEvent(0));
		// The listener is expected to end in state 2 after one notification by its name and one
		// with a null name.
		assertEquals(2, listener.getCurrState());
	}
}
