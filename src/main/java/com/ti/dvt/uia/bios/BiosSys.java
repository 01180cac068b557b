/*
 * Abstract host-side model of one CPU's BIOS runtime, which turns UIA events into task, Hwi and
 * Swi execution state. Concrete subclasses supply the task table, timing speeds and event
 * processing. This base keeps the engine, the CPU name and the Endpoint looked up from the engine.
 * setCpuName, which the constructor also calls, re-resolves the endpoint and drops the symbol
 * package and function-name cache, so later lookups go back to the symbol manager for the new CPU.
 * BiosFSM is the per-task state-machine base, and Module describes a named module with a derived
 * short name.
 */
package com.ti.dvt.uia.bios;

import com.ti.dvt.symbolmanager.ISymbol;
import com.ti.dvt.symbolmanager.ISymbolManager;
import com.ti.dvt.symbolmanager.ISymbolPackage;
import com.ti.dvt.symbolmanager.SymbolManager;
import com.ti.dvt.uia.core.StateMachine;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.uia.host.core.Endpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

	/**
	 * BiosSys abstract class:
	 * 		Base class for CPU higher level host parsing
	 */
public abstract class BiosSys 
{
	protected UIAEngine uiaEngine = null;
	protected Endpoint uiaEndpoint = null;					// updated when the CPU name is set
	protected String cpuName = null;
	protected ISymbolPackage _symbolPackage = null;
	/**
	 * Maps function addresses to names, including null for addresses that had no symbol. Cleared
	 * whenever setCpuName runs.
	 */
	protected HashMap<Long, String> _cacheFunctionTable = new HashMap<Long, String>();

	public static final String STR_UNKNOWN = "Unknown";
	public static final String STR_BIOS_SCHEDULER = "BIOS Scheduler";

	public enum ExeType
	{
		Task,
		Hwi,
		Swi
	}

	/**
	 * BiosFSM inner class:
	 * 		State Machine base for various task based host parsing
	 */
	public abstract static class BiosFSM extends StateMachine
	{
		protected BiosSys parentSys = null;
		protected long objHandle = Long.MIN_VALUE;	// child class to init
		/**
		 * Long.MIN_VALUE marks that no function handle is set yet. setFuncInfo assigns the handle
		 * and its name together.
		 */
		protected long funcHandle = Long.MIN_VALUE;
		protected String	funcName = "";
		protected int	priority = 0;
		protected ExeType exeType = ExeType.Task;
		protected long stateChangeTime = 0;
		
		public void setFuncInfo(long handle, String name)
		{
			funcHandle = handle;
			funcName = name;
		}
		
		public long getObjHandle()
		{
			return objHandle;
		}
		public String getFuncName()
		{
			return funcName;
		}
		public abstract int getErrorState();

		public int getPriority()
		{
			return priority;
		}
		
		public void setPriority(int priority)
		{
			this.priority = priority;
		}
		
		public ExeType getExeType()
		{
			return exeType;
		}

		public void setExeType(ExeType exeType)
		{
			this.exeType = exeType;
		}
		
		public long getStateChangeTime()
		{
			return stateChangeTime;
		}
		
		public void setStateChangeTime(long value)
		{
			stateChangeTime = value;
		}

	}	// end of BiosFSM inner class
	
	/**
	 * Module class
	 */
	public static class Module
	{
		protected String name = "";
		protected String shortName = STR_UNKNOWN;
		protected String namePattern = null;
		Module endptModule = null;
		
		public Module(String name)
		{
			super();
			setName(name);
		}
		public String getName()
		{
			return name;
		}
		/**
		 * The short name is the text after the last dot, or the whole name if there is no dot. For
		 * example, "ti.sysbios.knl.Task" gives "Task". A null name throws here, because
		 * lastIndexOf is called on it.
		 */
		public void setName(String name)
		{
			this.name = name;
			
			// calculate short name if any
			int lastDot = name.lastIndexOf('.');
			if(lastDot == -1)
			{
				shortName = name;
			}
			else
			{
				shortName = name.substring(lastDot + 1);
			}
		}
		public String getShortName()
		{
			return shortName;
		}

		/**
		 * Exact, case-sensitive comparison through compareTo. Returns false only when this
		 * module's name is null.
		 */
		public boolean isNameMatched(String name)
		{
			if (this.name == null)
			{
				return false;
			}
			return (this.name.compareTo(name) == 0)? true : false;
		}

		
		/**
		 * Returns false when no pattern is set or the pattern is empty. Otherwise the whole name
		 * must match the regex, because Pattern.matches anchors at both ends.
		 */
		protected boolean namePatternMatches(String name)
		{
			boolean result = false;
			if (namePattern == null || namePattern.length() == 0)
			{
				return result;
			}
			
			return Pattern.matches(namePattern, name);
		}
}

	// define common built-in tasks info
	public abstract ArrayList<Module> getBuiltinModules();

	// define interface to return load modules
	public interface ILoadModule
	{
		public boolean isCpuLoad(int moduleID);
		public boolean isTaskLoad(int moduleID);
		public boolean isHwiLoad(int moduleID);
		public boolean isSwiLoad(int moduleID);
	}
	
	/**
	 * Constructor and interface
	 */
	public BiosSys(UIAEngine uiaEngine, String name)
	{
		// uiaEngine must be assigned before setCpuName, because setCpuName asks the engine for the
		// endpoint.
		this.uiaEngine = uiaEngine;
		setCpuName(name);
	}
	
	public void setCpuName(String name)
	{
		cpuName = name;

		// The endpoint, the symbol package and the cache all depend on the CPU, so all three are
		// refreshed together. The package is found again lazily on the next lookup.
		uiaEndpoint  = uiaEngine.getEndpoint(cpuName);
		_symbolPackage = null;
		_cacheFunctionTable.clear();
	}

	public abstract void setup();
	public abstract void reset();
	public abstract void restart();
	public abstract void terminate();

	public abstract long getCpuSpeed();
	public abstract void setCpuSpeed(long freq);
	public abstract long getTimestampSpeed();
	public abstract void setTimestampSpeed(long speed);
	
	/**
	 * Task interface
	 */
	public abstract ArrayList<BiosFSM> getAllTasks();
	public abstract BiosFSM getRunningTask( ); 
	public abstract BiosFSM findTask(long moduleID);
	public abstract BiosFSM findTask(String name);


	public abstract void setRunningTask( BiosFSM task );
	public abstract BiosFSM addTask(ExeType type, String name, long moduleID);
	public abstract void removeTask(String taskName);
	public abstract void removeTask(long moduleId);

	// to parse and process 
	public abstract boolean processEvent(UIAEngine.DvtEventRecord eventObj);

	// built-in module name
	public abstract String[] getBuiltinTaskNames();
	public abstract String getLoadModuleName();
	public abstract String getStsModuleName();
	
	// look up function name
	public String lookupFunctionName(long fptr)
	{
		// Resolution order: the cache first, then the symbol package (found lazily and kept), and
		// the outcome is stored either way. A miss is cached as null, so an address without a
		// symbol is not searched again until setCpuName clears the cache. A missing package also
		// yields null.
		String fname = null;
	
		// lookup cache table
		fname = _cacheFunctionTable.get(new Long(fptr));
		if(fname != null)
		{
			return fname;
		}

		// get symbol package if need
		if(_symbolPackage == null)
		{
			_symbolPackage = findSymbolPackage();
		}
		
		// look up function name from symbol package 
		if(_symbolPackage != null)
		{
		ISymbol symFunc = _symbolPackage.getFunctionSymbolByAddress(fptr, -1L, false);
		if(symFunc != null)
		{
			fname = symFunc.getSymbolName();
		}
		}

		// add to cache table
		_cacheFunctionTable.put(new Long(fptr), fname);

		return fname;
	}

	protected ISymbolPackage findSymbolPackage()
	{
		// With no CPU name, uses the first registered package, or null if none exist. Otherwise
		// returns the first package whose IDE CPU string equals cpuName exactly, or null if none
		// matches.
		ISymbolPackage symPackage = null;
		
		ISymbolManager mgr = SymbolManager.get();
		ISymbolPackage[] symPackages = mgr.getSymbolPackages();
		
		if(cpuName == null)
		{
			return symPackages.length > 0? symPackages[0] : null;
		}
		
		for (ISymbolPackage somePackage : symPackages)
		{
			if(somePackage.getIDECPU().toString().compareTo(cpuName) == 0)
			{
				symPackage = somePackage;
				break;
			}
		}
		
		return symPackage;
	}
}
