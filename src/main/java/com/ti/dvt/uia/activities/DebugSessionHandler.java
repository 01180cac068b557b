/*
 * Keeps a singleton tree of the IDE's boards and CPUs: a SysHandler maps board names to
 * BoardHandlers, and each BoardHandler maps full CPU names to CPUHandlers. IDE-wide events enter
 * through IDEListener.onIDEEvent and change the selected board and CPU or add and remove handlers.
 * Per-CPU events enter through each CPUHandler's listener. They update that CPU's connection, load
 * and run state, travel up through BoardHandler and SysHandler, and then go to every registered
 * UIAActivity. Reset, restart, start-loading and disconnecting events reset the debug-server IP
 * and disconnect all registered activities. initialize builds the tree and obtains the DS and DVT
 * UIA sessions, and dispose tears them down.
 */
package com.ti.dvt.uia.activities;

import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDEBoard;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Session;

import java.util.ArrayList;
import java.util.HashMap;

public class DebugSessionHandler {
	/**
	 * Splits a full CPU name into board and CPU parts at its last occurrence, e.g. "BoardA/CPU0"
	 * gives board "BoardA" and CPU "CPU0".
	 */
	static char CPUNameSeparator = '/';
	
	/**
	 * Shared lifecycle for the IDE and CPU listeners: initialize attaches the listener, terminate
	 * detaches it.
	 */
	public static abstract class BaseListener{
		boolean registered = false;
		
		public boolean isRegistered() {
			return registered;
		}

		public void setRegistered(boolean registered) {
			this.registered = registered;
		}
		
		abstract public void initialize();
		abstract public void terminate();
	}

	/**
	 * Shared by all inner handlers; set only by IDEListener.initialize and null until a current
	 * IDE is found there.
	 */
	IDE ide = null;
	
	public class IDEListener extends BaseListener implements IDE.IIDEEventListener{
    	
		@Override
    	public void initialize() {
    		// Sets the outer ide field, which the board lookup and the CPU lookups in BoardHandler
    		// depend on.
    		ide = IDEAdapterManager.getCurrentIDE();
    		if (ide != null) {
    			ide.addEventListener(this);
    		}
    	}
    	
		@Override
    	public void terminate() {
    		if(ide != null) {
    			ide.removeEventListener(this);
    		}
    		ide = null;
    	}
    	
    	public void onIDEEvent(int event, String data) {
    		// Event codes map as the case comments say; every event, handled or not, is then
    		// passed on to broadcastIDEEvent.
    		switch (event) {
    		case 2:
    			// the board list changed
				if(sysHandler == null) {break;}
				sysHandler.onBoardChange(data);
    			break;
    		case 5:
    			// cpu activated
				if(sysHandler == null) {break;}
				// With null data the board is cleared here, and the steps below then resolve to a
				// null board name and no handler, so no CPU gets selected.
				if(data == null) {sysHandler.onBoardChange(null);}
    			// data is the full cpu name; the board name is derived from it
				String boardName = getBoardName(data);
				sysHandler.onBoardChange(boardName);
				BoardHandler boardHandler = sysHandler.getBoardHandler(boardName);
				if(boardHandler != null) {
					boardHandler.onCpuChange(data);
				}
    			break;
    		case 6:
    			// cpu added
				if(sysHandler == null) {break;}
				if(data == null) {break;}
				// Reuses the variables declared in the case above, since all cases share the
				// switch scope; adding a CPU also makes its board the current one.
				boardName = getBoardName(data);
				sysHandler.onBoardChange(boardName);
				boardHandler = sysHandler.getBoardHandler(boardName);
				if(boardHandler != null) {
					boardHandler.onCpuAdded(data);
				}
    			break;
    		case 7:
    			// cpu removed
				if(sysHandler == null) {break;}
				if(data == null) {break;}
				// Removing a CPU also makes its board current before the CPU's handler is
				// terminated.
				boardName = getBoardName(data);
				sysHandler.onBoardChange(boardName);
				boardHandler = sysHandler.getBoardHandler(boardName);
				if(boardHandler != null) {
					boardHandler.onCpuRemoved(data);
				}
    			break;
    		case 0:
    			// debug server started
				onDebugServerStarted();
    			break;
    		case 1:
    			// debug server terminated
				onDebugServerTerminated();
     			break;
    		default:
    		break;
    		}        	
			broadcastIDEEvent(event, data);
    	}
    	
	}
	/**
	 * Created eagerly; all handler classes are inner classes, so they read and change this one
	 * instance's fields.
	 */
	private static final DebugSessionHandler instance = new DebugSessionHandler();
	public static DebugSessionHandler getInstance() {
		return instance;
	}
	
	SysHandler sysHandler = null;
	
	public class SysHandler{
		IDEListener ideListener = null;
		/**
		 * Keyed by each board's toString() value; currentBoardName selects one entry or none.
		 */
		HashMap<String, BoardHandler> boardHandlers = new HashMap<String, BoardHandler>();
		String currentBoardName = null;

		public void initialize() {
			// On re-initialization the old listener is detached first, so the IDE does not hold
			// two listeners from this handler.
			if(ideListener != null) {
				ideListener.terminate();
				ideListener = null;
			}
			ideListener = new IDEListener();
			ideListener.initialize();
			
			// Boards already in the map are skipped, so calling initialize again does not create
			// duplicate handlers.
			if(ide != null) {
				IDEBoard[] boards = ide.getBoardList();
				if(boards != null) {
					for(IDEBoard board : boards) {
						String boardName = board.toString();
						if(!boardHandlers.containsKey(boardName)) {
							onBoardAdded(board); 
							
						}
					}
				}
			}
		}
		
		public void terminate() {
			if(ideListener != null) {ideListener.terminate();}
			ideListener = null;
			removeAllBoards(); 
		}
		
		public void onConnected() {
			// nothing to do
		}
		
		public void onDisconnected() {
			removeAllBoards();// just clear all board.
		}
		
		public void onBoardChange(String boardName) {
			// Returns early only when both names are non-null and equal. E.g. going from "BoardA"
			// to "BoardB" deselects BoardA's CPU, creates a handler for BoardB if the IDE lists
			// it, and makes "BoardB" current even if it does not.
			if(currentBoardName != null && boardName != null && currentBoardName.compareTo(boardName) == 0) {return;} // no change
			
			// deselect the cpu of the previous board
			BoardHandler currBoardHandler = getCurrentBoardHandler();
			if(currBoardHandler != null) {
				currBoardHandler.onCpuChange(null);
			}
			
			if(boardName != null && !(boardHandlers.containsKey(boardName))) {
				onBoardAdded(boardName); 
			}
			
			currentBoardName = boardName;
		}
		
		public BoardHandler onBoardAdded(IDEBoard board) {
			BoardHandler newBoardHandler = new BoardHandler(board, this);
			boardHandlers.put(board.toString(), newBoardHandler);
			if(boardHandlers.size() == 1) {
				// first board added
			}
			return newBoardHandler;
		}

		public BoardHandler onBoardAdded(String boardName) {
			// Returns null both for a board that already has a handler and for a name the IDE does
			// not list.
			if(boardHandlers.containsKey(boardName)) {return null;} // the board is already added
			
			IDEBoard board = findBoardByName(boardName);
			if(board != null) {
				return onBoardAdded(board);
			}else {
				return null;
			}
		}
		
		public BoardHandler getCurrentBoardHandler() {
			if(currentBoardName == null) {return null;}
			return boardHandlers.get(currentBoardName);
		}
		
		public BoardHandler getBoardHandler(String name) {
			if(name == null) {return null;}
			return boardHandlers.get(name);
		}
		
		public IDEBoard findBoardByName(String name) {
			if(ide == null) {return null;}
			IDEBoard[] boards = ide.getBoardList();
			if(boards == null) {return null;}
			
			for(IDEBoard board : boards) {
				// Matches the board's getBoard() name, ignoring case; the first match wins.
				if(board.getBoard().compareToIgnoreCase(name) == 0) {
					return board; 
				}
			}
			return null;
		}
		
		public void removeAllBoards() {
			// Each board terminates its CPU handlers, detaching their listeners, before the map
			// and the current selection are cleared.
			for(String boardName : boardHandlers.keySet()) {
				boardHandlers.get(boardName).terminate();
			}
			boardHandlers.clear();
			currentBoardName = null;
		}
		
		public void actCpuEvent(BoardHandler boardHandler, CPUHandler cpuHandler, int event) {
			
			// Reached for every CPU event through BoardHandler.actCpuEvent, but only these four
			// codes act.
			switch(event) {
			case 7:  // reset
			case 9:  // restart
			case 10: // start loading
			case 11: // disconnecting
				Util.resetDS_IP();
				disconnectAllSysUIAActivity();
				break;
			default:
				break;
			}
		}
	}
	
	String getBoardName(String longCpuName) {
		if(longCpuName == null) {return null;}
		// E.g. "A/B/CPU0" gives "A/B"; a name with no separator, or one at index 0 such as
		// "/CPU0", gives null.
		int idxSeparator = longCpuName.lastIndexOf(CPUNameSeparator);
		if(idxSeparator <= 0) {return null;}
		return longCpuName.substring(0, idxSeparator);
		
	}

	String getCpuName(String longCpuName) {
		if(longCpuName == null) {return null;}
		int idxSeparator = longCpuName.lastIndexOf(CPUNameSeparator);
		// E.g. "A/B/CPU0" gives "CPU0"; a name with no separator is returned whole.
		if(idxSeparator < 0) {return longCpuName;}
		return longCpuName.substring(idxSeparator + 1);
		
	}

	
	public class BoardHandler{
		SysHandler parent;
		public BoardHandler(IDEBoard board, SysHandler parent) {
			this.parent = parent;
			// Must be assigned before initialize, which reads the board's CPU list; that step also
			// needs the outer ide, because each CPU is looked up by name through it.
			this.board = board;
			initialize();
		}
		IDEBoard board;
		HashMap<String, CPUHandler> cpuHandlers = new HashMap<String, CPUHandler>();
		String currentCPU = null;
		
		public void initialize() {
			cpuHandlers.clear();
			IDECPU[] cpus = board.getCPUList();
			if(cpus != null) {
				for(IDECPU cpu: cpus) {
					String cpuFullName = cpu.toString();
					onCpuAdded(cpuFullName);
				}
			}
		}
		
		public void terminate() {
			for(String cpuName : cpuHandlers.keySet()) {
				cpuHandlers.get(cpuName).terminate();
			}
			cpuHandlers.clear();
		}
		
		protected void onCpuChange(String cpuName) {
			// Recorded even when the IDE cannot find the CPU; null only deselects. A handler is
			// created on first selection if the CPU has none yet.
			currentCPU = cpuName;
			if(cpuName == null) {return;}
			
			if( !(cpuHandlers.containsKey(cpuName)) ){ // put if not exists
				IDECPU _cpu = ide.getCPUByName(cpuName);
				if(_cpu != null) {
					cpuHandlers.put(cpuName, new CPUHandler(_cpu, this));
				}
			}
		}
		protected void onCpuAdded(String cpuName) {
			if(cpuName == null) {return;}
			if( !(cpuHandlers.containsKey(cpuName)) ) {
				IDECPU _cpu = ide.getCPUByName(cpuName);
				if(_cpu != null) {
					cpuHandlers.put(cpuName, new CPUHandler(_cpu, this));
				}
			}
		}
		/**
		 * The handler is terminated before removal, so its CPU event listener is detached.
		 */
		protected void onCpuRemoved(String cpuName) {
			if(cpuName == null) {return;}
			if(cpuHandlers.containsKey(cpuName)) {
				cpuHandlers.get(cpuName).terminate();
				cpuHandlers.remove(cpuName);
			}
		}
		
		/**
		 * Codes 0 to 16 are forwarded to the SysHandler; any other code stops here.
		 */
		public void actCpuEvent(CPUHandler cpuHandler, int event) {
			switch(event) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				if(parent != null) {parent.actCpuEvent(this, cpuHandler, event);}
				break;
			default:
				break;
			}
		}
		
	    /**
	     * True when every CPU has a program loaded, and also for a board with no CPUs.
	     */
	    boolean isLoaded() {
	    	for(CPUHandler cpuHandler: cpuHandlers.values()) {
	    		if( !cpuHandler.loaded) {
	    			return false;
	    		}
	    	}
	    	
	    	return true;
	    }
	    
	    /**
	     * True when every CPU is in the Running state, and also for a board with no CPUs.
	     */
	    boolean isRunning() {    	
	    	for(CPUHandler cpuHandler : cpuHandlers.values()) {
	    		if(cpuHandler.state != CPUState.Running) {
	    			return false;
	    		}
	    	}
	    	
	    	return true;
	    }
	}
	
	enum CPUState{
		Unknown,
		Error,
		Disconnected,
		Connected,
		Reset,
		Loaded,
		Running,
		Halted,
	}
	
	/**
	 * The CPU event listener is attached as soon as the handler is built; the fields below change
	 * only through its events.
	 */
	public class CPUHandler{
		BoardHandler parent;
		public CPUHandler(IDECPU cpu, BoardHandler parent) {
			this.parent = parent;
			this.cpu = cpu;
			listener = new IDECPUEventListener();
			listener.initialize();
		}
		IDECPUEventListener listener;
		
		IDECPU cpu;
		boolean connected = false;
		boolean loaded = false;
		String programFile = null;
		String rtaFile = null;
		String uiaFile = null;
		CPUState state = CPUState.Unknown;

		class IDECPUEventListener extends BaseListener implements IDECPU.IIDECPUEventListener{

			@Override
			public void initialize() {
				if(cpu != null) {
					cpu.addEventListener(this);
				}
			}

			@Override
			public void terminate() {
				// Also clears cpu, so a terminated handler skips the symbol-file lookup in
				// onProgramLoaded.
				if(cpu != null) {
					cpu.removeEventListener(this);
					cpu = null;
				}
			}

			public void onIDECPUEvent(int event) {
				// Updates this handler's own state first, then passes the event up to the board
				// and on to the registered activities, so a reset disconnects the activities
				// before they receive the event.
				switch (event) {
				case 5:
					onConnected();
					break;
				case 11:
					onDisconnecting();
					break;
				case 6:
					onDisconnected();
					break;
				case 8:
					onProgramLoaded();
					break;
				case 14:
					onFatel();
					break;
				case 10:
					onStartLoading();
					break;
				case 7:
					onReset();
					break;
				case 9:
					onRestart();
					break;
				case 2:
					onHalted();
					break;
				case 3:
					onRunning();
					break;					
				default:
					break;
				}
				
				if(parent != null) {parent.actCpuEvent(CPUHandler.this, event);}
				broadcastIDECPUEvent(cpu, event);
			}
			
		}
		public void initialize() {
		}
		
		public void dispose() {
		}
		public void terminate() {
			// performed once, when this cpu object is destroyed.
			if(listener != null) {listener.terminate();}
		}
		
	    public boolean isUiaReady() {
		    // Requires a connection, a loaded program and at least one metadata file found by
		    // checkMetadataFiles.
		    return connected && loaded && ( (rtaFile != null) || (uiaFile!= null) );
	    }
	
		public void onStartLoading() {
			// do nothing
		}
		
	    public void onProgramLoaded() {
	    	// clear programFile first.
	    	programFile = null;
	    	if(cpu == null) {return;}

	    	// take the first symbol file as the program file
			String newProgramName = null;
			IDESymbolFile[] symFiles = cpu.getSymbolFileList();
	    	if(symFiles != null && symFiles.length > 0) {
	    		newProgramName = symFiles[0].getFileName();
	    		if(newProgramName != null) {
	    			programFile = newProgramName;
	    			checkMetadataFiles();
	    		}
	    	} 
			loaded = ( newProgramName != null);
	    }
	    
	    /**
	     * Both files are cleared first; the UIA file is looked up only when an RTA file is found,
	     * and any exception leaves both null.
	     */
	    private void checkMetadataFiles() {
	    	rtaFile = null;
	    	uiaFile = null;
	    	if(programFile == null) {return;}
	    	
			try {
				rtaFile = Util.getRtaMetaFile(null, programFile);
				if(rtaFile != null) {
					uiaFile = Util.getUiaMetaFile(rtaFile);
				}
			}catch(Exception e) {
				rtaFile = null;
				uiaFile = null;
			}
	    }
	    
	    public void onHalted() {state = CPUState.Halted;}
	    public void onRunning() {state = CPUState.Running;}
		public void onConnected() {
			connected = true;
			state = CPUState.Connected;
		}
		public void onDisconnecting() {

		}
		public void onDisconnected() {
			connected = false;
			state = CPUState.Disconnected;
		}
			
		public void onReset() {
		}
		public void onRestart() {}
		
		public void onFatel() {state = CPUState.Error;}

		
		UIAActivity cpuActivity = null;
		public UIAActivity getCpuActivity() {
			return cpuActivity;
		}

		public void registerCpuActivity(UIAActivity cpuActivity) {
			this.cpuActivity = cpuActivity;
		}
		public void unregisterCpuActivity(UIAActivity cpuActivity) {
			this.cpuActivity = null;
		}
		
	}
	
	public void initialize() {
		sysHandler = new SysHandler();
		sysHandler.initialize();
		// The DS session is set up only when at least one board is already known; otherwise
		// onDebugServerStarted sets it up later.
		if(sysHandler.boardHandlers.size() > 0) {
			initUiaSessionDS();
		}
		// An existing DVT session is reused before a new one is created.
		uiaSessionDVT = SessionManager.getDefault().getSession(Util.UIA_DVT);
		if(uiaSessionDVT == null) {
			uiaSessionDVT = SessionManager.getDefault().createSession(Util.UIA_DVT);
		}
	}
	
	public void dispose() {
		if(sysHandler != null) {
			sysHandler.terminate();
		}
		terminateUiaSessionDS();
		if(uiaSessionDVT != null) {
			uiaSessionDVT.disconnect();
		}
		uiaSessionDVT = null;
	}
	
	Session uiaSessionDS = null;
	Session uiaSessionDVT = null;
	UIASessionPropertyListener uiaSessionDSListener = null;
	
	void initUiaSessionDS() {
		// The old listener is unregistered before a new one replaces it.
		if(uiaSessionDS != null) {uiaSessionDS.unregisterChangeListener(uiaSessionDSListener);}
		uiaSessionDS = SessionManager.getDefault().getSession(Util.UIA_DS);
		if(uiaSessionDS == null) {
			uiaSessionDS = SessionManager.getDefault().createSession(Util.UIA_DS);
		}
		uiaSessionDSListener = new UIASessionPropertyListener();
		uiaSessionDS.registerChangeListener(uiaSessionDSListener);
	}
	void terminateUiaSessionDS() {
		if(uiaSessionDS != null) {
			uiaSessionDS.unregisterChangeListener(uiaSessionDSListener);
			uiaSessionDS.disconnect();
		}
		uiaSessionDSListener = null;
		uiaSessionDS = null;
	}

	
	CPUHandler findCpuHandler(String name) {
		// Searches every board for a CPU whose getCPU() name matches, ignoring case, and returns
		// the first hit; needs sysHandler to be set by initialize.
		for (BoardHandler bh: sysHandler.boardHandlers.values()) {
			for (CPUHandler ch: bh.cpuHandlers.values()) {
				if(ch.cpu.getCPU().compareToIgnoreCase(name) == 0) {
					return ch;
				}
			}
		}
		return null;
	}
	
	public class UIASessionPropertyListener implements Session.IChangeListener{
		public void onConfigChanged() {
		}

		public void onStateChanged(Session.State oldState, Session.State newState){
		}
	
		public void onCustomPropertyChanged(String key) {
		}
	}
	
	protected void onDebugServerStarted() {
		// re-initialize UIA session here:
		initUiaSessionDS();
		if(sysHandler != null) {
			sysHandler.onConnected();
		}
	}
	
	protected void onDebugServerTerminated() {
		// terminate UIA session here:
		terminateUiaSessionDS();
		if(sysHandler != null) {
			sysHandler.onDisconnected();
		}
		
		// Registered activities are told they are removed; then the whole list is cleared,
		// unregistered entries included.
		for(DebuggerActivity _act: sysUIAActivities) {
			if(_act.registered) {
				_act.uiaActivity.onRemove();
			}
		}
		sysUIAActivities.clear();
	}
	
	/**
	 * One entry per activity; unregistering only clears the flag, and the entry stays in the list
	 * until a cleanup or a debug-server stop removes it.
	 */
	class DebuggerActivity{
		public DebuggerActivity(UIAActivity uiaActivity) {
			this.uiaActivity = uiaActivity;
			registered = true;
		}
		boolean registered = false;
		UIAActivity uiaActivity = null; 
	}
	ArrayList<DebuggerActivity> sysUIAActivities = new ArrayList<DebuggerActivity>();

	DebuggerActivity findDActivity(UIAActivity sysActivity) {
		for (DebuggerActivity _act: sysUIAActivities) {
			if(_act.uiaActivity == sysActivity) {
				return _act;
			}
		}
		return null;
	}
	
	public synchronized void registerSysUIAActivities(UIAActivity sysActivity) {
		// Matches by object identity, so registering the same activity again re-flags its entry
		// instead of adding a second one.
		DebuggerActivity _act = findDActivity(sysActivity) ;
		if(_act == null) {
			sysUIAActivities.add(new DebuggerActivity(sysActivity));
		}else {
			_act.registered = true;
		}
	}

	public void unregisterSysUIAActivity(UIAActivity sysActivity) {
		DebuggerActivity _act = findDActivity(sysActivity);
		if(_act != null) {
			_act.registered = false;
		}
	}
	
	void cleanupSysUIAActivityList() {
		// remove every unregistered activity
		for(int j = 0; j < sysUIAActivities.size(); ) {
			DebuggerActivity _act = sysUIAActivities.get(j);
			if(!_act.registered) {
				sysUIAActivities.remove(_act);
			}else {
				j++;
			}
		}
	}
	
	synchronized void disconnectAllSysUIAActivity() {	
		for (DebuggerActivity _act: sysUIAActivities) {
			if(_act.registered) {
				_act.uiaActivity.disconnect(); // only disconnect here, unregistered activities are removed below
			}
		}
		cleanupSysUIAActivityList();
	}
	
	synchronized void broadcastIDECPUEvent(IDECPU cpu, int event) {		
		for(DebuggerActivity act: sysUIAActivities) {
			if(act.registered) {
				// Activities receive the CPU's getCPU() name rather than the IDECPU object.
				act.uiaActivity.onIDECPUEvent(cpu.getCPU(), event);
			}
		}
	}
	
	void broadcastIDEEvent(int event, String data) {
	}
	
	
	UIAActivityProvider uiaActivityProvider = null;
	public UIAActivityProvider getUiaActivityProvider() {
	    return uiaActivityProvider;
	}
	
	public void setUiaActivityProvider(UIAActivityProvider uiaActivityProvider) {
	    this.uiaActivityProvider = uiaActivityProvider;
	}	
}
