// Stand-in for the symbol manager of Code Composer Studio: the program file stands in for the ELF file,
// one symbol a line: "<hex address> <name>".
package com.ti.dvt.symbolmanager;

import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class SymbolManager implements ISymbolManager
{
	private static final SymbolManager manager = new SymbolManager();

	public static ISymbolManager get()
	{
		return manager;
	}

	/** A package for each CPU with a loaded program. */
	public ISymbolPackage[] getSymbolPackages()
	{
		ArrayList<ISymbolPackage> packages = new ArrayList<ISymbolPackage>();
		for (IDECPU cpu : IDEAdapterManager.getCurrentIDE().getCPUList()) {
			for (IDESymbolFile file : cpu.getSymbolFileList()) {
				packages.add(new SymbolPackage(cpu, file.getFileName()));
			}
		}
		return packages.toArray(new ISymbolPackage[0]);
	}

	static class SymbolPackage implements ISymbolPackage
	{
		private IDECPU cpu;
		private TreeMap<Long, String> symbols = new TreeMap<Long, String>();

		SymbolPackage(IDECPU cpu, String fileName)
		{
			this.cpu = cpu;
			try {
				for (String line : Files.readAllLines(Paths.get(fileName))) {
					String[] words = line.trim().split("\\s+");
					if (words.length == 2 && words[0].matches("(0x)?[0-9a-fA-F]+"))
						symbols.put(Long.parseLong(words[0].replaceFirst("^0x", ""), 16), words[1]);
				}
			} catch (IOException e) {
				symbols.clear();
			}
		}

		public IDECPU getIDECPU()
		{
			return cpu;
		}

		/** The nearest symbol at or below the address. */
		public ISymbol getFunctionSymbolByAddress(long address, long size, boolean exact)
		{
			final Map.Entry<Long, String> entry = symbols.floorEntry(address);
			if (entry == null)
				return null;
			return new ISymbol() {
				public String getSymbolName()
				{
					return entry.getValue();
				}
			};
		}
	}
}
