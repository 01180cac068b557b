// Stand-in for the DVT engine of Code Composer Studio: an action behind a button or a menu item.
package com.ti.dvt.control.engine.types;

public interface IRun
{
	public void run();

	public static class Run
	{
		/** Runs the action now. */
		public static void run(IRun runnable)
		{
			runnable.run();
		}
	}
}
