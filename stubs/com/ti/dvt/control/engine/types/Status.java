// Stand-in for the DVT engine of Code Composer Studio: the status bar widgets of an activity.
package com.ti.dvt.control.engine.types;

import java.util.ArrayList;

public class Status
{
	private ArrayList<ConfigButton> widgets = new ArrayList<ConfigButton>();

	public void addWidget(ConfigButton widget)
	{
		widgets.add(widget);
	}

	public ArrayList<ConfigButton> getWidgets()
	{
		return widgets;
	}
}
