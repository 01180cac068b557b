// Stand-in for the DVT engine of Code Composer Studio: the registered templates and the activities of the current session.
package com.ti.dvt.control.engine.activities;

import java.util.ArrayList;

public class ActivityManager
{
	private static final ActivityManager manager = new ActivityManager();

	private ArrayList<IActivity> templates = new ArrayList<IActivity>();
	private ArrayList<IActivity> session = new ArrayList<IActivity>();

	public static ActivityManager get()
	{
		return manager;
	}

	public void onActivityChanged(IActivity activity)
	{
	}

	public ArrayList<IActivity> getTemplates()
	{
		return templates;
	}

	public IActivity getTemplate(String name)
	{
		for (IActivity template : templates) {
			if (template.getName().equals(name))
				return template;
		}
		return null;
	}

	/** The top activities of the current session; the others are their children. */
	public ArrayList<IActivity> getSession()
	{
		return session;
	}
}
