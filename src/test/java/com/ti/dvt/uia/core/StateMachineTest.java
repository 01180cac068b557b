package com.ti.dvt.uia.core;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class StateMachineTest
{
	public static class Machine extends StateMachine
	{
		ArrayList<String> calls = new ArrayList<String>();

		public Machine(String name)
		{
			super(name, 3, 2, TYP_LINEAR);
		}

		public void note(String arg)
		{
			calls.add(getName() + ".note(" + arg + ") in " + getCurrState());
		}

		public void tick()
		{
			calls.add(getName() + ".tick()");
		}

		public void error(String msg)
		{
			calls.add(msg);
		}
	}

	@Test
	public void tableTransitionsRunActionsAndNotifyListeners()
	{
		Machine fsm = new Machine("fsm");
		Machine listener = new Machine("listener");
		fsm.addListener(listener);
		fsm.setTransition(1, 0, fsm.new Transition(fsm, "t", 2, "this.note(pre);listener.tick()", "*.note(post);this.note(after)"));
		fsm.setTransition(1, 2, fsm.new Transition(fsm, "bad", 2, "nonsense", null));
		fsm.setTransition(0, 1, fsm.new Transition(fsm, "missing", 2, "this.missing(x)", null));

		assertEquals(2, fsm.event(1));
		assertEquals("[fsm.note(pre) in 0, fsm.note(after) in 2]", fsm.calls.toString());
		assertEquals("[listener.tick(), listener.note(post) in 0]", listener.calls.toString());

		assertEquals(0, fsm.event(0));
		assertEquals(1, fsm.event("0"));
		fsm.event(0);
		assertEquals(2, fsm.event(1));
		assertEquals("[StateMachine can't find method: fsm.missing, Invalid StateMachine action: nonsense;]", fsm.calls.subList(2, 4).toString());

		// listeners already registered are not added twice
		fsm.addListener(new ArrayList<StateMachine>(fsm.getEventListeners()));
		fsm.notifyListener("listener", fsm.createEvent(0));
		fsm.notifyListener(null, fsm.createEvent(0));
		assertEquals(2, listener.getCurrState());

		// a copy has states of its own
		StateMachine copy = new StateMachine(fsm);
		StateMachine.Event event = copy.createEvent(0);
		event.time = 7L;
		copy.event(event);
		assertEquals(7, copy.states.get(1).getEnterTime());
		assertEquals(Long.MIN_VALUE, fsm.states.get(1).getEnterTime());
	}
}
