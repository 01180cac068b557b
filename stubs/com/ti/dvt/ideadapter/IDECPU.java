// Stand-in for the debugger of Code Composer Studio: a CPU of a board, its program and its events.
package com.ti.dvt.ideadapter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a CPU's connection flag, running state and at most one program; only code of its package
 * sets them and fires numbered events to listeners.
 */
public class IDECPU
{
	public interface IIDECPUEventListener
	{
		public void onIDECPUEvent(int event);
	}

	private IDEBoard board;
	private String name;
	private boolean connected = false;
	private int runningState = 0;
	private IDESymbolFile symbolFile = null;
	private CopyOnWriteArrayList<IIDECPUEventListener> listeners = new CopyOnWriteArrayList<IIDECPUEventListener>();

	IDECPU(IDEBoard board, String name)
	{
		this.board = board;
		this.name = name;
	}

	public String getCPU()
	{
		return name;
	}

	public String toString()
	{
		return board.getBoard() + "/" + name;
	}

	public boolean isTargetConnected()
	{
		return connected;
	}

	void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	/** 0 halted, 1 running. */
	public int getTargetRunningState()
	{
		return runningState;
	}

	void setRunningState(int state, int event)
	{
		runningState = state;
		fire(event);
	}

	public IDESymbolFile[] getSymbolFileList()
	{
		return symbolFile == null ? new IDESymbolFile[0] : new IDESymbolFile[] { symbolFile };
	}

	void setSymbolFile(IDESymbolFile symbolFile)
	{
		this.symbolFile = symbolFile;
	}

	public void addEventListener(IIDECPUEventListener listener)
	{
		listeners.add(listener);
	}

	public void removeEventListener(IIDECPUEventListener listener)
	{
		listeners.remove(listener);
	}

	void fire(int event)
	{
		for (IIDECPUEventListener listener : listeners) {
			listener.onIDECPUEvent(event);
		}
	}
}
