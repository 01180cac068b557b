// Stand-in for the debugger of Code Composer Studio: its boards and CPUs, and the debugger's own actions that fire its events.
package com.ti.dvt.ideadapter;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class IDE
{
	public interface IIDEEventListener
	{
		public void onIDEEvent(int event, String data);
	}

	private ArrayList<IDEBoard> boards = new ArrayList<IDEBoard>();
	private CopyOnWriteArrayList<IIDEEventListener> listeners = new CopyOnWriteArrayList<IIDEEventListener>();

	public IDEBoard[] getBoardList()
	{
		return boards.toArray(new IDEBoard[0]);
	}

	public IDECPU[] getCPUList()
	{
		ArrayList<IDECPU> cpus = new ArrayList<IDECPU>();
		for (IDEBoard board : boards) {
			for (IDECPU cpu : board.getCPUList()) {
				cpus.add(cpu);
			}
		}
		return cpus.toArray(new IDECPU[0]);
	}

	/** @param name the full name "Board/CPU" */
	public IDECPU getCPUByName(String name)
	{
		for (IDECPU cpu : getCPUList()) {
			if (cpu.toString().equals(name))
				return cpu;
		}
		return null;
	}

	public void addEventListener(IIDEEventListener listener)
	{
		listeners.add(listener);
	}

	public void removeEventListener(IIDEEventListener listener)
	{
		listeners.remove(listener);
	}

	void fire(int event, String data)
	{
		for (IIDEEventListener listener : listeners) {
			listener.onIDEEvent(event, data);
		}
	}

	/** The debugger connects to "Board/CPU": cpu added (6), then the CPU's connected (5). */
	public IDECPU connect(String name)
	{
		IDECPU cpu = getCPUByName(name);
		if (cpu == null) {
			int separator = name.lastIndexOf('/');
			String boardName = separator > 0 ? name.substring(0, separator) : "Board";
			IDEBoard board = null;
			for (IDEBoard known : boards) {
				if (known.getBoard().equals(boardName))
					board = known;
			}
			if (board == null) {
				board = new IDEBoard(boardName);
				boards.add(board);
			}
			cpu = new IDECPU(board, name.substring(separator + 1));
			board.add(cpu);
		}
		cpu.setConnected(true);
		fire(6, cpu.toString());
		cpu.fire(5);
		return cpu;
	}

	/** Loads a program: start loading (10), then program loaded (8). */
	public void load(String name, String programFile)
	{
		IDECPU cpu = getCPUByName(name);
		cpu.fire(10);
		cpu.setSymbolFile(new IDESymbolFile(programFile));
		cpu.fire(8);
	}

	public void run(String name)
	{
		getCPUByName(name).setRunningState(1, 3);
	}

	public void halt(String name)
	{
		getCPUByName(name).setRunningState(0, 2);
	}

	public void reset(String name)
	{
		getCPUByName(name).fire(7);
	}

	public void restart(String name)
	{
		getCPUByName(name).fire(9);
	}

	/** Disconnecting (11), then disconnected (6). */
	public void disconnect(String name)
	{
		IDECPU cpu = getCPUByName(name);
		cpu.fire(11);
		cpu.setConnected(false);
		cpu.fire(6);
	}

	public void startServer()
	{
		fire(0, null);
	}

	/** The debug session ends: its boards and CPUs are gone. */
	public void stopServer()
	{
		fire(1, null);
		boards.clear();
	}
}
