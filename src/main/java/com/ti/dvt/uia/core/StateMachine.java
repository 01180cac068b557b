/*
 * Table-driven finite state machine in which each (event, state) cell holds a Transition naming
 * the next state, plus optional pre- and post-action text. event() runs the hooks, the
 * transition's actions and the state exit and entry timestamps in a fixed order, then returns the
 * new state. Action text such as "this.m(x); *.n()" is parsed lazily, on first execution, into
 * reflective calls bound to this machine, to a named listener, or to every registered listener.
 * Machines can be linked as listeners and notified by name or by broadcast. Each machine also
 * carries string properties, named reference objects, a spare Timer and a Counter.
 */
package com.ti.dvt.uia.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Table driven finite state machine.
 * Transitions are indexed by event and state; each transition may carry
 * pre/post action statements that are invoked reflectively on this machine
 * or on its registered listeners.
 */
public class StateMachine 
{
	private String name = null;
	private String type = null;
	private int numStates = 0;
	private int numEvents = 0;
	/**
	 * Index into the states list and into the table's columns. reset() returns it to 0.
	 */
	private int currState = 0;
	/**
	 * Time of the most recent event that carried a timestamp. Long.MIN_VALUE until such an event
	 * arrives.
	 */
	Timer lastEventTime = new Timer();
	
	Properties properties = new Properties();
	Hashtable<String, Object> refObjs = new Hashtable<String, Object>();
	Timer timer = new Timer();
	Counter counter = new Counter();
	String errorMsg = null;

	/**
	 * Transition Table based on Event (row index) and State (column index)
	 */
	private Transition[][] stateTable = null;

	/**
	 * Expandable list for each state, index is stateId
	 */
	protected ArrayList<State> states = new ArrayList<State>();
	
	/**
	 * Expandable list for all the state machine listeners.
	 */
	private ArrayList<StateMachine> eventListeners = new ArrayList<StateMachine>();

	/**
	 * Table layouts used by createTable. TYP_LINEAR moves to the next state on every event, and
	 * any other value keeps each state where it is.
	 */
	public static int TYP_DEFAULT = 0;
	public static int TYP_LINEAR = 1;

	public class EmbbedExecutable 
	{
		public StateMachine fsmObj = null;
		public Method method = null;
		public Object[] args;

		/**
		 * Resolves a declared method of the given state machine, taking either no
		 * parameter or a single String parameter when arguments are given.
		 * @param parent state machine the method is invoked on
		 * @param sMethod method name
		 * @param sArgs argument string, or null/empty for none
		 */
		public EmbbedExecutable(StateMachine parent, String sMethod, String sArgs)
		{
			fsmObj = null;
			method = null;

			if(parent == null)
			{
				return;
			}
			fsmObj = parent;

			try 
			{
				if(sArgs == null || sArgs.length() == 0)
				{
					// getDeclaredMethod finds only methods declared on the runtime class itself,
					// not those inherited from a superclass. A non-empty argument string selects
					// the single-String overload and is passed verbatim.
					method = fsmObj.getClass().getDeclaredMethod(sMethod);
					args = null;
				}
				else
				{
					method = fsmObj.getClass().getDeclaredMethod(sMethod, String.class);
					args = new Object[] {
						sArgs
					};
				}
			}
			catch(SecurityException e) 
				{}
			catch(NoSuchMethodException e)
				{}
			// A lookup failure is reported through error() and leaves fsmObj null, which turns
			// execute() into a no-op.
			if(method == null)
			{
				error("StateMachine can't find method: " + fsmObj.name + "." + sMethod);
				fsmObj = null;
				return;
			}
		}
		public void execute()
		{
			if(fsmObj == null || method == null)
			{
				return;
			}

			// Each caught reflective failure, including an exception thrown by the target method,
			// is reported through error() instead of being propagated.
			boolean methodErr = true;
			try
			{
				method.invoke(fsmObj, args);
				methodErr = false;
			}
			catch(IllegalArgumentException e) {}
			catch(IllegalAccessException e) {}
			catch(InvocationTargetException e) {}

			if(methodErr)
			{
				error("StateMachine can't invoke method: " +
						fsmObj.name + "." +
						method.getName() + "(String)"
				);
			}
		}
	}

	/**
	 * Actions statements and executable
	 */
	public class Actions
	{
		public String statement = null;
		public ArrayList<EmbbedExecutable> actions = null;

		public Actions(){}
		public Actions(String statement)
		{
			this.statement = statement;
		}

		/**
		 * Setting actions to null forces the new text to be parsed again on the next execution.
		 */
		public void setStatement(String text)
		{
			statement = text;
			actions = null;
		}
		/**
		 * Does nothing until parseActions has filled the action list, which executeActions does on
		 * first use.
		 */
		void execute()
		{
			if(actions == null)
			{
				return;
			}

			for(EmbbedExecutable eobj: actions)
			{
				eobj.execute();
			}
		}
	}

	/**
	 * Counter is similar as Timer but increase/decrease by a count
	 */
	public class Counter
	{
		String name = null;
		long count = 0;

		public long getCount()
		{
			return count;
		}
		public void setCount(long count)
		{
			this.count = count;
		}
		public void reset()
		{
			count = 0;
		}
		public long inc()
		{
			count += 1;
			return count;
		}
		public long inc(int delta)
		{
			count += delta;
			return count;
		}
		public long dec()
		{
			count -= 1;
			return count;
		}
		public long dec(int delta)
		{
			count -= delta;
			return count;
		}
	}

	public class Timer
	{
		String name = null;
		/**
		 * Long.MIN_VALUE is the unset marker that isUninitialized tests for.
		 */
		long time = Long.MIN_VALUE;
		public long getTime()
		{
			return time;
		}
		public void setTime(long time)
		{
			this.time = time;
		}
		public boolean isUninitialized()
		{
			return (time == Long.MIN_VALUE);
		}
	}
	public class State 
	{
		public String name = null;
		public int	id = -1;
		public StateMachine parent = null;
		Actions entryActions = null;
		Actions doActions = null;
		Actions exitActions = null;
		Timer enterTime = new Timer();
		Timer exitTime = new Timer();
		public State(String name, int id)
		{
			super();
			this.name = name;
			this.id = id;
		}
		/**
		 * A null time, as in events built by createEvent, leaves the previous enter time in place.
		 * exit() behaves the same way.
		 */
		public void enter(Long time)
		{
			if(time != null)
			{
				enterTime.setTime(time);
			}
		}
		public long getEnterTime()
		{
			return enterTime.time;
		}
		public void exit(Long time)
		{
			if(time != null)
			{
				exitTime.setTime(time);
			}
		}
		public long getExitTime()
		{
			return exitTime.time;
		}
	}
	public class Transition 
	{
		public String name = null;
		public StateMachine parent = null;
		Actions preActions = null;
		Actions postActions = null;
		public int nextState = 0;
		
		public Transition(StateMachine parent, String name, int nextState, String preActions, String postActions)
		{
			this.name = name;
			set(parent, name, nextState, preActions, postActions);
		}
		public void set(StateMachine parent, String name, int nextState, String preActions, String postActions)
		{
			this.parent = parent;
			this.name = name;
			this.nextState = nextState;
			// Always wraps the text in Actions, even when the text is null, so the copy
			// constructor can read preActions.statement without a null check. Parsing waits until
			// the first execution.
			this.preActions = new Actions(preActions);
			this.postActions = new Actions(postActions);
			
		}
		/**
		 * @param actionsObj statements separated by ";", e.g.
		 * this.method1(param);
		 *	listenerName.method2(param)
		 *	* - all the listeners
		 */
		private void parseActions(Actions actionsObj)
		{
			if(actionsObj == null)
			{
				return;
			}
			if(actionsObj.statement == null || actionsObj.statement.length() == 0)
			{
				return;
			}

			if(actionsObj.actions == null)
			{
				actionsObj.actions = new ArrayList<EmbbedExecutable>();
			}
			else
			{
				actionsObj.actions.clear();
			}
			// For example, "this.a(); *.b(x)" splits into "this.a()" and " *.b(x)". Each piece is
			// trimmed and given back its ";" so that it matches the pattern in parseAction.
			String[] ss = actionsObj.statement.split(";");
			for(int i = 0; i < ss.length; i++)
			{
				String act = ss[i].trim() + ";";
				parseAction(act, actionsObj.actions);
			}
		}

		/**
		 * in the format of obj.method(args);
		 * obj could be "this", listener name, or "*"
		 * method means the method of the listener
		 */
		private void parseAction(String action, ArrayList<EmbbedExecutable> eobjs)
		{
			// The object group is greedy and takes everything up to the dot before the method
			// name, so "this.setPriority(5);" gives this, setPriority and 5. Empty parentheses
			// give an empty argument, which selects the no-argument method.
			Pattern p = Pattern.compile("(.*)\\.(.*)\\((.*)\\);");
			Matcher m = p.matcher(action);
			int gc = m.groupCount();
			StateMachine fsmObj = null;
			if(m.matches() &&
					gc == 3)
			{
				String sObj = m.group(1);
				String sMethod = m.group(2);
				String sArgs = m.group(3);

				// "*" expands to one call per listener registered at parse time. Listeners added
				// later are not included until setStatement forces a re-parse.
				if(sObj.equalsIgnoreCase("*"))
				{
					for(int i = 0; i < eventListeners.size(); i++)
					{
						fsmObj = eventListeners.get(i);
						if(fsmObj != null)
						{
							EmbbedExecutable eobj = new EmbbedExecutable(
									fsmObj, sMethod, sArgs);
							eobjs.add(eobj);
						}
					}
				}
				else if(sObj.equalsIgnoreCase("this"))
				{
					// "this" resolves to the Transition's parent. The copy constructor sets that
					// parent to the new machine.
					EmbbedExecutable eobj = new EmbbedExecutable(
							parent, sMethod, sArgs);
					eobjs.add(eobj);
				}
				else 
				{
					// An unknown listener name adds nothing and reports no error.
					fsmObj = findListener(sObj);
					if(fsmObj == null)
					{
						return;
					}
					EmbbedExecutable eobj = new EmbbedExecutable(
							fsmObj, sMethod, sArgs);
					eobjs.add(eobj);
				}
			}
			else
			{
				error("Invalid StateMachine action: " + action);
			}
		}
		private void executeActions(Actions actionsObj)
		{
			if(actionsObj == null)
			{
				return;
			}

			// Parsing is lazy. Only the first execution, or the first execution after
			// setStatement, builds the call list. With a null statement, nothing runs.
			if(actionsObj.statement != null &&
					actionsObj.actions == null)
			{
				parseActions(actionsObj);
			}
			actionsObj.execute();
		}
		public void executePreActions()
		{
			executeActions(preActions);
		}
		public void executePostActions()
		{
			executeActions(postActions);
		}
	}

	public class Event
	{
		public int id = 0;
		public String idStr = null;
		public Long time = null;	//track event occurred time around the action
		public Object data = null;
	}

	public StateMachine()
	{
	}
	/**
	 * Constructor
	 */
	public StateMachine(String name, int numStates, int numEvents, int type)
	{
		this.name = name;
		this.numStates = numStates;
		this.numEvents = numEvents;

		// create and initialize state table
		createTable(type);
	}
	/**
	 * Copies the name, the sizes, the state names, and each non-null transition's next state and
	 * action text, rebinding those transitions to this machine. The current state, listeners,
	 * properties and reference objects are not copied, and the action text is re-parsed against
	 * this machine on first use.
	 */
	public StateMachine(StateMachine src)
	{
		name = src.name;
		numStates = src.numStates;
		numEvents = src.numEvents;

		states.clear();
		for(State state : src.states)
		{
			states.add(new State(state.name, state.id));
		}

		stateTable = new Transition[numEvents][numStates];
		Transition[][] srcTable = src.getStateTable();
		for(int state = 0; state < src.numStates; state++)
		{
			for(int event = 0; event < src.numEvents; event++)
			{
				Transition trans = srcTable[event][state];
				if(trans != null)
				{
					setTransition(event, state,
						new Transition(this, trans.name, trans.nextState,
								trans.preActions.statement,
								trans.postActions.statement));
				}
			}
		}
	}

	public void reset()
	{
		// Only the current state is reset. Timers, the counter and listeners keep their values.
		currState = 0;
	}
	//time and data are not set
	public Event createEvent(int id)
	{
		Event simpleEvent = new Event();
		simpleEvent.id = id;
		return simpleEvent;
	}
	public Event createEvent(String idStr)
	{
		Event simpleEvent = new Event();
		simpleEvent.idStr = idStr;
		// idStr must hold a decimal integer, because Integer.parseInt throws NumberFormatException
		// otherwise.
		simpleEvent.id = Integer.parseInt(idStr);
		return simpleEvent;
	}

	public int event(int id)
	{
		Event simpleEvent = createEvent(id);
		return event(simpleEvent);
	}
	public int event(String idStr)
	{
		Event simpleEvent = createEvent(idStr);
		return event(simpleEvent);
	}
	public int event(int id, Object data)
	{
		Event simpleEvent = createEvent(id);
		simpleEvent.data = data;
		return event(simpleEvent);
	}
	public int event(String idStr, Object data)
	{
		Event simpleEvent = createEvent(idStr);
		simpleEvent.data = data;
		return event(simpleEvent);
	}
	/**
	 * Order for each event: the preAction hook, the transition's pre-actions, the exit of the
	 * current state, then the move and entry if nextState is within 0..numStates-1. After that
	 * come the transition's post-actions, the postAction hook, and lastEventTime if the event has
	 * a time. The event id selects the table row. For example, a 3-state TYP_LINEAR machine in
	 * state 2 moves to state 0 on any event and returns 0.
	 */
	public int event(Event event)
	{
		// callback
		preAction(event);

		// execute state transition preAction
		Transition trans = stateTable[event.id][currState];
		trans.executePreActions();

		// execute state exit action
		if(currState >= 0 && currState < numStates)
		{
			State state = states.get(currState);
			state.exit(event.time);
		}

		int nextState = stateTable[event.id][currState].nextState;
		// An out-of-range next state leaves currState unchanged and records no entry, although the
		// exit time was already recorded.
		if(nextState >= 0 && nextState < numStates)
		{
			currState = nextState;
			State afterState = states.get(currState);
			afterState.enter(event.time);
		}
		
		// execute state transition postAction
		trans.executePostActions();

		// callback
		postAction(event);

		if(event.time != null)
		{
			lastEventTime.setTime(event.time);
		}

		return currState;
	}

	/**
	 * Find an event listener (StateMachine) by name
	 */
	private StateMachine findListener(String name)
	{
		StateMachine result = null;
		// Listener names compare case-insensitively, but "this" must be lower case here.
		if(name.compareTo("this") == 0)
		{
			return this;
		}

		Iterator<StateMachine> it	= eventListeners.iterator();	
		while(it.hasNext())
		{
			StateMachine obj = it.next();
			if(obj.name.equalsIgnoreCase(name))
			{
				result = obj;
				break;
			}
		}
		return result;
	}

	/**
	 * Listeners management: add, remove, etc
	 */
	public void addListener(StateMachine listener)
	{
		// contains uses equals, so adding a listener that is already present is a no-op.
		if(eventListeners.contains(listener))
		{
			//already exist
			return;
		}
		eventListeners.add(listener);
	}
	public void removeListener(StateMachine listener)
	{
		eventListeners.remove(listener);
	}
	public void removeAllListeners()
	{
		eventListeners.clear();
	}
	public void addListener(ArrayList<StateMachine> listeners)
	{
		Iterator<StateMachine> it = listeners.iterator();
		while(it.hasNext())
		{
			StateMachine fsm = it.next();
			addListener(fsm);
		}
	}

	/**
	 * Notify listener(s)
	 * @param name - name of the listener, null means broadcast event
	 * @param event
	 */
	public void notifyListener(String name, Event event)
	{
		// A broadcast drives each listener's own event() with the same Event object, so its id
		// indexes every listener's table.
		if(name == null)
		{
			Iterator<StateMachine> it = eventListeners.iterator();
			while(it.hasNext())
			{
				StateMachine listener = it.next();
				listener.event(event);
			}
		}
		else
		{
			StateMachine listener = findListener(name);
			if(listener != null)
			{
				listener.event(event);
			}
		}
	}
	/**
	 * Set transition table entry by event and state indexes, invoked by constructor and user
	 * @param event
	 * @param state
	 * @param trans
	 */
	public void setTransition(int event, int state, Transition trans)
	{
		// Out-of-range indexes and a null transition are ignored silently.
		if(event < 0 || event >= numEvents ||
				state < 0 || state >= numStates ||
				trans == null)
		{
			return ;
		}
		stateTable[event][state] = trans;
	}
	public void setStateName(int state, String name)
	{
		if(state < 0 || state >= states.size())
		{
			return ;
		}
		(states.get(state)).name = name;
	}
	public String getStateName(int state)
	{
		if(state < 0 || state >= states.size())
		{
			return null;
		}
		return states.get(state).name;
	}
	private void createTable(int type)
	{
		// Sizes of zero or less leave the table and the states unset. For example, numStates 3
		// with TYP_LINEAR gives 0→1, 1→2 and 2→0 for every event, while any other type maps each
		// state to itself. Transition names join the event and state numbers, so event 1 at state
		// 2 is named "t12".
		if(numStates <= 0 || numEvents <= 0)
			return;

		stateTable = null;
		stateTable = new Transition [numEvents][numStates];

		for(int state = 0; state < numStates; state++)
		{
			for(int event = 0; event < numEvents; event++)
			{
				Transition trans = null;
				if(type == TYP_LINEAR)
				{
					trans = new Transition(this, "t"+event+state, (state+1) % numStates, null, null);
				}
				else
				{
					trans = new Transition(this, "t"+event+state, (state) % numStates, null, null);
				}
				setTransition(event, state, trans);
			}

		}

		// create state table
		states.clear();
		// Default names are "state0", "state1" and so on, each with an id equal to its list index.
		for(int i = 0; i < numStates; i++)
		{
			String defaultName = "state" + i;
			states.add(new State(defaultName, i));
		}
	}

	/**
	 * interfaces for abnormal events
	 */
	public void criticalError(String msg){}
	/**
	 * These error and logging hooks do nothing here. Reflective and parsing failures reach them,
	 * so a subclass must override them to see those failures.
	 */
	public void error(String msg){}
	public void warn(String msg){}
	public void log(String msg){}

	/**
	 * Event callback 
	 * @param event
	 */
	public void preAction(Event event){}
	/**
	 * preAction runs before the transition's actions, and postAction runs after the state change
	 * and the post-actions. Both do nothing by default.
	 */
	public void postAction(Event event){}

	/**
	 * Get number of events and states
	 * @return
	 */
	public int getNumEvents()
	{
		return numEvents;
	}
	public int getNumStates()
	{
		return numStates;
	}

	/**
	 * Properties setter/getter
	 * @param name
	 * @param value
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}
	/**
	 * A missing or non-numeric property yields 0, the same value a stored "0" gives.
	 */
	public long getPropertyValue(String name)
	{
		long val = 0;
		String sval = properties.getProperty(name);
		if(sval == null)
		{
			return val;
		}
		try
		{
			val = Long.parseLong(sval);
		}
		catch(NumberFormatException e)
		{}
		
		return val;	
	}

	/**
	 * Reference object setter/getter
	 * @param name
	 * @param obj
	 */
	public void setRefObj(String name, Object obj)
	{
		refObjs.put(name, obj);
	}
	public Object getRefObj(String name)
	{
		return refObjs.get(name);
	}
	/**
	 * Getter and setter
	 */
	public Transition[][] getStateTable()
	{
		return stateTable;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	/**
	 * Sizes come from the new table: the row count gives numEvents, and the first row's length
	 * gives numStates. The states list is left as it is.
	 */
	public void setStateTable(Transition[][] table)
	{
		stateTable = null;
		stateTable = table;
		numEvents = table.length;
		numStates = table[0].length;
	}
	public int getCurrState()
	{
		return currState;
	}
	public void setCurrState(int currState)
	{
		this.currState = currState;
	}
	public void setCurrState(String currState)
	{
		// Integer.parseInt throws NumberFormatException for text that is not an integer.
		setCurrState(Integer.parseInt(currState));
	}

	public ArrayList<StateMachine> getEventListeners()
	{
		return eventListeners;
	}
	/**
	 * Stores the caller's list itself, so later changes made through either reference affect this
	 * machine's listeners. getEventListeners likewise returns the live list.
	 */
	public void setEventListeners(ArrayList<StateMachine> listeners)
	{
		this.eventListeners = listeners;
	}


	public long getLastEventTime()
	{
		return lastEventTime.time;
	}
}
