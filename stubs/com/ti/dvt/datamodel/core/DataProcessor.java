// Stand-in for the DVT data model of Code Composer Studio: the base of a data processor of an analysis feature.
package com.ti.dvt.datamodel.core;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.datamodel.metadata.StatusInfo;

import java.util.HashMap;
import java.util.Map;

public class DataProcessor
{
	private AnalysisFeature analysisFeature = null;
	private HashMap<String, String> properties = new HashMap<String, String>();

	public void setAnalysisFeature(AnalysisFeature analysisFeature)
	{
		this.analysisFeature = analysisFeature;
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	public String getProperty(String name)
	{
		return properties.get(name);
	}

	/** Called when the analysis feature starts. */
	public void start()
	{
	}

	protected void sendData(Map<String, Object> row)
	{
		if (analysisFeature != null)
			analysisFeature.onData(row);
	}

	/** Status and data loss information: a status line (a status without message clears the status bar). */
	public void sendMetadata(Object metadata)
	{
		if (metadata instanceof StatusInfo && ((StatusInfo) metadata).getMessage() == null)
			return;
		System.out.println("Status| " + metadata);
	}
}
