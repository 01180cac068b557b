// Stand-in for the DVT engine of Code Composer Studio: the activity base, its session place, widgets and properties.
package com.ti.dvt.control.engine.activities;

import com.ti.dvt.control.engine.types.Configure;
import com.ti.dvt.control.engine.types.ContextMenu;
import com.ti.dvt.control.engine.types.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class Activity implements IActivity, Cloneable
{
	protected String dvt_activity_name;
	protected String dvt_activity_description;
	protected String dvt_activity_icon;
	protected int dvt_activity_priority;

	private String name = null;
	private IActivity parent = null;
	private HashMap<String, Object> properties = new HashMap<String, Object>();
	private TreeSet<IActivity> children = new TreeSet<IActivity>();
	private ArrayList<Status> statuses = new ArrayList<Status>();
	private ArrayList<Configure> configures = new ArrayList<Configure>();
	ArrayList<ContextMenu> contextMenus = new ArrayList<ContextMenu>();

	/** Registers this activity as a template of the DVT engine. */
	protected void create()
	{
		ActivityManager.get().getTemplates().add(this);
	}

	public String getName()
	{
		return name != null ? name : dvt_activity_name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IActivity getParent()
	{
		return parent;
	}

	public void setParent(IActivity parent)
	{
		this.parent = parent;
	}

	public TreeSet<IActivity> getActivityChildren()
	{
		return children;
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public Object getSession()
	{
		return ActivityManager.get();
	}

	public void addStatus(Status status)
	{
		statuses.add(status);
	}

	public void addConfigure(Configure configure)
	{
		configures.add(configure);
	}

	public ArrayList<Status> getStatuses()
	{
		return statuses;
	}

	public ArrayList<Configure> getConfigures()
	{
		return configures;
	}

	public ArrayList<ContextMenu> getContextMenus()
	{
		return contextMenus;
	}

	public boolean enable()
	{
		return true;
	}

	/** Joins the current session under the parent, then enables the activity. */
	public void addToCurrentSession()
	{
		if (parent != null) {
			parent.getActivityChildren().add(this);
		} else {
			ActivityManager.get().getSession().add(this);
		}
		enable();
	}

	public void removeFromSession()
	{
		final IActivity self = this;
		if (parent != null) {
			parent.getActivityChildren().removeIf(a -> a == self);
		} else {
			ActivityManager.get().getSession().removeIf(a -> a == self);
		}
	}

	public Object clone()
	{
		try {
			Activity cloned = (Activity) super.clone();
			cloned.properties = new HashMap<String, Object>(properties);
			cloned.children = new TreeSet<IActivity>();
			cloned.statuses = new ArrayList<Status>();
			cloned.configures = new ArrayList<Configure>();
			cloned.contextMenus = new ArrayList<ContextMenu>();
			return cloned;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Activities are ordered by name, then by identity. */
	public int compareTo(IActivity other)
	{
		int result = getName().compareTo(other.getName());
		if (result == 0 && other != this) {
			result = System.identityHashCode(this) < System.identityHashCode(other) ? -1 : 1;
		}
		return result;
	}
}
