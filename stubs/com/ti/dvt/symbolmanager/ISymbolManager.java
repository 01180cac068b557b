// Stand-in for the symbol manager of Code Composer Studio: the symbol packages of the loaded programs.
package com.ti.dvt.symbolmanager;

public interface ISymbolManager
{
	public ISymbolPackage[] getSymbolPackages();
}
