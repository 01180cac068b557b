// Stand-in for the debugger of Code Composer Studio: a board of the debug session.
package com.ti.dvt.ideadapter;

import java.util.ArrayList;

public class IDEBoard
{
	private String name;
	private ArrayList<IDECPU> cpus = new ArrayList<IDECPU>();

	IDEBoard(String name)
	{
		this.name = name;
	}

	void add(IDECPU cpu)
	{
		cpus.add(cpu);
	}

	public String getBoard()
	{
		return name;
	}

	public IDECPU[] getCPUList()
	{
		return cpus.toArray(new IDECPU[0]);
	}

	public String toString()
	{
		return name;
	}
}
