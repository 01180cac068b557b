// Stand-in for the DVT analysis framework of Code Composer Studio: starts, resets and clears analysis features.
package com.ti.dvt.analysis.framework;

import java.util.ArrayList;

public class AnalysisPlugin
{
	private static final AnalysisPlugin plugin = new AnalysisPlugin();

	private ArrayList<AnalysisFeature> pending = new ArrayList<AnalysisFeature>();

	public static AnalysisPlugin getDefault()
	{
		return plugin;
	}

	/** The feature runs at once; its data processors start when the user's action is done, as DVT's own jobs do. */
	public synchronized void startAnalysisFeature(AnalysisFeature feature, Object monitor)
	{
		feature.setRunning(true);
		pending.add(feature);
	}

	public void runPending()
	{
		ArrayList<AnalysisFeature> started;
		synchronized (this) {
			started = new ArrayList<AnalysisFeature>(pending);
			pending.clear();
		}
		for (AnalysisFeature feature : started) {
			feature.start();
		}
	}

	public void resetAnalysisFeature(AnalysisFeature feature)
	{
		feature.clear();
	}

	public void clearData(AnalysisFeature feature)
	{
		feature.clear();
	}
}
