// Stand-in for the symbol manager of Code Composer Studio: a symbol of a program.
package com.ti.dvt.symbolmanager;

public interface ISymbol
{
	public String getSymbolName();
}
