/*
 * Registers the System Analyzer features with the activity framework and links the debug-session
 * handler to this provider. Constructing the provider initializes the DebugSessionHandler
 * singleton, hands it this instance, and then adds three activities.
 * SystemAnalyzerActivity.enable() builds the status and configure panels, and each button carries
 * an IRun that runs when the button is pressed. The Live and File runs scan the activity's child
 * activities by name prefix, so that at most one Live or Binary File session is started. They then
 * open the session dialog through Util.RunDialog with the matching data type.
 */
package com.ti.dvt.uia.activities;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.ActivityProvider;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.types.ConfigButton;
import com.ti.dvt.control.engine.types.ConfigMessage;
import com.ti.dvt.control.engine.types.Configure;
import com.ti.dvt.control.engine.types.IRun;
import com.ti.dvt.control.engine.types.Status;
import com.ti.dvt.uia.utils.IUtilUI;
import com.ti.dvt.uia.utils.Util;

import java.util.TreeSet;

public class UIAActivityProvider extends ActivityProvider
{

	/**
	 * Default Constructor.
	 */
	public UIAActivityProvider()
	{
		
		/* Initializing handler that manages the debug sessions */
		DebugSessionHandler.getInstance().initialize();
		DebugSessionHandler.getInstance().setUiaActivityProvider(this);
		
		/* Register the activities */
		addActivity(new UIAActivity());
		addActivity(new CSVActivity());
		addActivity(new SystemAnalyzerActivity());
	}
	
	/**
	 * Activity offering buttons to launch Live, Binary File, or CSV sessions
	 * and to open the UIA configuration.
	 */
	public class SystemAnalyzerActivity extends Activity
	{
		/**
		 * Name, description, icon and priority are assigned before create() and
		 * addToCurrentSession() are called, so both calls see the final values.
		 */
		public SystemAnalyzerActivity()
		{
			/** Define the activity name */
			dvt_activity_name="Features/System Analyzer";

			/** Define the activity description */
			dvt_activity_description="System Analyzer";
			dvt_activity_icon = "platform:/plugin/com.ti.dvt.ui/icons/views/open_views.gif";
			/** Define activity priority. */
			dvt_activity_priority=0;
			
			create();
			
			addToCurrentSession();

		}

		/**
		 * Builds two panels. The Status group holds the Live, Open Binary File and Open CSV File
		 * buttons, and the Configure group holds the UIA Config button. Each button's action is
		 * the matching inner IRun. Always returns true.
		 */
		public boolean enable()
		{
			Status m_status=new Status();

			ConfigButton button1=new ConfigButton();
			button1.setText("Live");
			button1.addRun(new Live());
			m_status.addWidget(button1);
			
			ConfigButton button2=new ConfigButton();
			button2.setText("Open Binary File");
			button2.addRun(new File());
			m_status.addWidget(button2);	

			ConfigButton button3=new ConfigButton();
			button3.setText("Open CSV File");
			button3.addRun(new CSV());
			m_status.addWidget(button3);			
			
			addStatus(m_status);
			
			Configure m_configure=new Configure();

			ConfigButton sysAConfig=new ConfigButton();
			sysAConfig.setText("UIA Config");
			
			sysAConfig.setIcon("platform:/plugin/com.ti.uia.sessionmgr.view/icons/view16/sessionmgrview.gif");
			
			
			sysAConfig.addRun(new UIAConfig());
			m_configure.addWidget(sysAConfig);

			addConfigure(m_configure);

			return true;
		}

		public void removeFromSession()
		{
		}

		/**
		 * Starts a Live session only if no existing child session blocks it. A Live child triggers
		 * a Yes/No prompt: Yes removes that child and the scan goes on, and No aborts. A Binary
		 * File child shows an error and aborts. For example, with children {Live A} and the answer
		 * Yes, Live A is removed and the Live dialog opens.
		 */
		public class Live implements IRun
		{
			public void run()
			{
				TreeSet<IActivity> sessionActivities = getActivityChildren();
				
				
				for (IActivity sessionActivity : sessionActivities)
				{
					if (sessionActivity.getName().startsWith("Live"))
					{
						ConfigMessage configMessage = new ConfigMessage();
						configMessage.setTitle("Live Session Exists!");
						configMessage.setText("Can only have one UIA Live or Binary File session running at any time. " + 
											  "\nDo you want to remove the existing session, and start a new one?");
						configMessage.setIcon("QUESTION");
						configMessage.setButtons(new String[] { "Yes", "No" });
						// Any exception thrown while showing the prompt is swallowed, and the
						// answer is still read from getResult() afterwards.
						try
						{
							configMessage.execute();
						}
						catch (Exception e)
						{
						}
						
						String result = configMessage.getResult();
						
						// Only an exact "Yes" removes the existing session. Any other result
						// returns without opening the dialog.
						if (result.equals("Yes")) 
							sessionActivity.removeFromSession();
						else 
							return;
					}
					else if (sessionActivity.getName().startsWith("Binary File"))
					{
						ConfigMessage configMessage = new ConfigMessage();
						configMessage.setTitle("Binary File Session Exists!");
						configMessage.setText("Can only have one Live or Binary File session running at any time.\n" + 
											  "Please remove the existing session before starting a new one.");
						configMessage.setIcon("ERROR");
						configMessage.setButtons(new String[] { "OK" });
						try
						{
							configMessage.execute();
						}
						catch (Exception e)
						{
						}
						
						return;
					}
				}

				Util.RunDialog(SystemAnalyzerActivity.this, IUtilUI.LIVE_DATA_TYPE);
			}
		}
		/**
		 * Stricter than Live: any existing Live or Binary File child session aborts with an error
		 * message, and there is no option to replace it.
		 */
		public class File implements IRun
		{
			public void run()
			{
				TreeSet<IActivity> sessionActivities = getActivityChildren();
				
				
				for (IActivity sessionActivity : sessionActivities)
				{
					if (sessionActivity.getName().startsWith("Live"))
					{
						ConfigMessage configMessage = new ConfigMessage();
						configMessage.setTitle("Live Session Exists!");
						configMessage.setText("Can only have one UIA Live or Binary File session running at any time. \n" + 
											  "Please remove the existing session before starting a new one.");
						configMessage.setIcon("ERROR");
						configMessage.setButtons(new String[] { "OK" });
						try
						{
							configMessage.execute();
						}
						catch (Exception e)
						{
						}
						
						return;
					}
					else if (sessionActivity.getName().startsWith("Binary File"))
					{
						ConfigMessage configMessage = new ConfigMessage();
						configMessage.setTitle("Binary File Session Exists!");
						configMessage.setText("Can only have one Live or Binary File session running at any time. \n" +
											  "Please remove the existing session before starting a new one.");
						configMessage.setIcon("ERROR");
						configMessage.setButtons(new String[] { "OK" });
						try
						{
							configMessage.execute();
						}
						catch (Exception e)
						{
						}
						
						return;
					}
				}
				
				Util.RunDialog(SystemAnalyzerActivity.this, IUtilUI.FILE_DATA_TYPE);
			}
		}
		/**
		 * CSV sessions skip the existing-session scan and go straight to the dialog.
		 */
		public class CSV implements IRun
		{
			public void run()
			{
				Util.RunDialog(SystemAnalyzerActivity.this, IUtilUI.CSV_DATA_TYPE);
			}
		}
		public class UIAConfig implements IRun
		{
			public void run()
			{
				Util.OpenConfig();
			}
		}
	}

	@Override
	public TreeSet<IActivity> getActivities()
	{
		return super.getActivities();
	}



}
