// Stand-in for the DVT engine of Code Composer Studio: an activity of a DVT session.
package com.ti.dvt.control.engine.activities;

import java.util.TreeSet;

public interface IActivity extends Comparable<IActivity>
{
	public String getName();

	public IActivity getParent();

	public TreeSet<IActivity> getActivityChildren();

	public void removeFromSession();
}
