// Stand-in for the DVT engine of Code Composer Studio: a provider of activity templates.
package com.ti.dvt.control.engine.activities;

import java.util.TreeSet;

public class ActivityProvider
{
	private TreeSet<IActivity> activities = new TreeSet<IActivity>();

	public void addActivity(IActivity activity)
	{
		activities.add(activity);
	}

	public TreeSet<IActivity> getActivities()
	{
		return activities;
	}
}
