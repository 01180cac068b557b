// Stand-in for the DVT engine of Code Composer Studio: a button of an activity.
package com.ti.dvt.control.engine.types;

import com.ti.dvt.analysis.framework.AnalysisPlugin;

import java.util.ArrayList;

public class ConfigButton
{
	private String text = "";
	private String icon = null;
	private ArrayList<IRun> runs = new ArrayList<IRun>();

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public void addRun(IRun run)
	{
		runs.add(run);
	}

	/** The user presses the button: its actions run, then the analysis features started by them. */
	public void press()
	{
		for (IRun run : runs) {
			run.run();
		}
		AnalysisPlugin.getDefault().runPending();
	}
}
