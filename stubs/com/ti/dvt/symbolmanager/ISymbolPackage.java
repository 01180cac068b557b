// Stand-in for the symbol manager of Code Composer Studio: the symbols of the program loaded on one CPU.
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDECPU;

public interface ISymbolPackage
{
	public IDECPU getIDECPU();

	public ISymbol getFunctionSymbolByAddress(long address, long size, boolean exact);
}
