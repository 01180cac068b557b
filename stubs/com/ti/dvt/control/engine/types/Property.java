// Stand-in for the DVT engine of Code Composer Studio: sets a property on a view or a data processor of an analysis feature.
package com.ti.dvt.control.engine.types;

import com.ti.dvt.analysis.framework.AnalysisFeature;

public class Property
{
	private String name;
	private String value;
	private AnalysisFeature analysisFeature = null;
	private String view = null;
	private String dataprocessor = null;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setAnalysisFeature(AnalysisFeature analysisFeature)
	{
		this.analysisFeature = analysisFeature;
	}

	public void setView(String view)
	{
		this.view = view;
	}

	public void setDataprocessor(String dataprocessor)
	{
		this.dataprocessor = dataprocessor;
	}

	public void execute() throws Exception
	{
		if (analysisFeature == null)
			return;
		if (view != null) {
			analysisFeature.getView(view).setProperty(name, value);
		} else if (dataprocessor != null) {
			analysisFeature.getDataProcessor(dataprocessor).setProperty(name, value);
		}
	}
}
