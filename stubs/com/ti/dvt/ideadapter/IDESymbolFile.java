// Stand-in for the debugger of Code Composer Studio: the program loaded on a CPU.
package com.ti.dvt.ideadapter;

public class IDESymbolFile
{
	private String fileName;

	IDESymbolFile(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
