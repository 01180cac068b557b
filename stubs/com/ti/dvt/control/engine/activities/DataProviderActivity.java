// Stand-in for the DVT engine of Code Composer Studio: an activity that adds a data provider (analysis feature) to the session.
package com.ti.dvt.control.engine.activities;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.control.engine.types.ContextMenu;

public class DataProviderActivity extends Activity
{
	protected String dataProviderName;

	private AnalysisFeature dataProvider = null;

	protected void createStandardContextMenu() throws Exception
	{
	}

	protected void createContextMenu() throws Exception
	{
	}

	protected void createConfigurationActions()
	{
	}

	protected void preAddDataProvider() throws Exception
	{
	}

	protected void postAddDataProvider() throws Exception
	{
	}

	protected void preDisable()
	{
	}

	public AnalysisFeature getDataProvider()
	{
		return dataProvider;
	}

	protected ContextMenu makeContextMenu()
	{
		ContextMenu menu = new ContextMenu();
		contextMenus.add(menu);
		return menu;
	}

	public boolean enable()
	{
		try {
			createStandardContextMenu();
			createContextMenu();
			createConfigurationActions();
			preAddDataProvider();
			dataProvider = AnalysisFeature.create(dataProviderName);
			postAddDataProvider();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void removeFromSession()
	{
		preDisable();
		super.removeFromSession();
	}
}
