// Stand-in for the debugger of Code Composer Studio: the current IDE.
package com.ti.dvt.ideadapter;

public class IDEAdapterManager
{
	private static final IDE ide = new IDE();

	public static IDE getCurrentIDE()
	{
		return ide;
	}
}
