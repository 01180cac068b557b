// Stand-in for the DVT engine of Code Composer Studio: brings a view of an analysis feature to the front.
package com.ti.dvt.control.engine.types;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.control.engine.activities.IActivity;

public class ViewShow
{
	private AnalysisFeature analysisFeature = null;
	private String view = null;

	public void setAnalysisFeature(AnalysisFeature analysisFeature)
	{
		this.analysisFeature = analysisFeature;
	}

	public void setView(String view)
	{
		this.view = view;
	}

	public void setActivity(IActivity activity)
	{
	}

	/** The console shows every view at all times: only the view's existence is checked. */
	public void execute() throws Exception
	{
		if (analysisFeature != null)
			analysisFeature.getView(view);
	}
}
