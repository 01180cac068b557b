// Stand-in for the DVT engine of Code Composer Studio: a context menu and its items.
package com.ti.dvt.control.engine.types;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.analysis.framework.AnalysisPlugin;

import java.util.ArrayList;

public class ContextMenu
{
	private String text = "";
	private Object session = null;
	private AnalysisFeature analysisFeature = null;
	private ArrayList<ContextMenu> items = new ArrayList<ContextMenu>();
	private boolean shown = false;

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public void setSession(Object session)
	{
		this.session = session;
	}

	public void setAnalysisFeature(AnalysisFeature analysisFeature)
	{
		this.analysisFeature = analysisFeature;
	}

	public void add(ContextMenu item)
	{
		items.add(item);
	}

	public ArrayList<ContextMenu> getItems()
	{
		return items;
	}

	public void execute() throws Exception
	{
		shown = true;
	}

	public void dispose() throws Exception
	{
		shown = false;
	}

	public boolean isShown()
	{
		return shown;
	}

	public void run()
	{
	}

	/** The user clicks the item: it runs, then the analysis features started by it. */
	public void click()
	{
		run();
		AnalysisPlugin.getDefault().runPending();
	}
}
