/*
 * Couples a data provider activity to a UIALogSource and its UIAEngine so that a UIA session can
 * be connected, captured, decoded and summarised, either live from a target or replayed from a
 * capture file. Toolbar buttons and context menu entries are built from UserControlAction objects,
 * and their labels follow the connection, transfer and decoding state. connect() chooses a
 * RunParam, then loads, reuses or auto-detects a Session.Config, validates it and calls the
 * synchronized connect(boolean,int,String), which runs preConnect, Util.Connect and openDS and
 * then starts transfer according to the capture period. disconnect() stops transfer, waits for the
 * message queues to empty, calls Util.Disconnect and closeDS, and logs a data summary. The
 * ExUiaSession instance holds the session, configuration and collecting flag that every path reads
 * and changes, and SessionSummaryReport gathers per-endpoint and per-logger counters into
 * Properties and exports them as XML.
 */
package com.ti.dvt.uia.activities;

import com.ti.dvt.analysis.framework.AnalysisFeature;
import com.ti.dvt.analysis.framework.AnalysisPlugin;
import com.ti.dvt.control.engine.activities.ActivityManager;
import com.ti.dvt.control.engine.activities.DataProviderActivity;
import com.ti.dvt.control.engine.types.ConfigButton;
import com.ti.dvt.control.engine.types.ContextMenu;
import com.ti.dvt.control.engine.types.IRun;
import com.ti.dvt.control.engine.types.Property;
import com.ti.dvt.control.engine.types.Status;
import com.ti.dvt.control.engine.types.ViewShow;
import com.ti.dvt.datamodel.core.DataModel;
import com.ti.dvt.datamodel.metadata.DataLossInfo;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.dvt.uia.datamanagement.Collector;
import com.ti.dvt.uia.dp.UIALogSource;
import com.ti.dvt.uia.utils.IUtilUI.IStatus;
import com.ti.dvt.uia.utils.RunParam;
import com.ti.dvt.uia.utils.Util;
import com.ti.dvt.util.install.Install;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EndpointMetaModel;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.service.RtaService;
import com.ti.uia.host.servicesframework.IUIAService;
import com.ti.uia.host.transferagent.EventAgent;
import com.ti.uia.host.transferagent.MsgAgent;
import com.ti.uia.host.util.SimpleMetaDataParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class captures basic properties of a UIA system. 
 * The default connection established during run time is in "connect",
 * which can be reconfigured by providing a new UIA configuration file.
 * 
 * All run-time UIA connection actions can be initiated with methods provided by this class.
 * 
 * UIA analysis functions are provided via UIAEngine object.
 */
public class UIAActivity extends DataProviderActivity 
{

	/**
	 * File replays a capture: preConnect switches the event transport to file and file-only
	 * address problems are ignored in connect(). Live talks to the target and may wait on a
	 * pending IP address.
	 */
	public static enum SourceMode 
	{ 
		File, 
		Live 
	};
	
	/**
	 * projectName forms dvt_activity_name, dataSourceName is the processor key that getDataSource
	 * looks up, and logViewName is the view that postAddDataProvider sorts by time and shows.
	 */
	static String projectName = "UIA Log Viewer";
	static String providerName = "UiaLogViewer";
	static String description = "View UIA event logs.";
	static String dataSourceName = "UIALogSource";
	static String logViewName = "Logs";
	

	/*
	 * DVT property keys:
	 * 	dvt.auto.run		: boolean value to indicate whether to run the activiy right after it is created
	 * 
	 * Property fields to support UI operation:
	 * 	m_runParam 			: provide UIA connection parameters: e.g., capture time, capture file name, etc
	 * 	autoRun 			: boolean to tell the run time whether to automatically run the activity
	 */
	
	/* Property keys for UI properties */
	public static final String Property_RunParm = "runParam";
	/**
	 * This property holds a Session.Config that connect() copies into exUiaSession before any
	 * dialog runs, and getConfig() prefers it over the session's stored configuration.
	 */
	public static final String Property_UiaConfig = "uiaConfig";

	/* default data capture file for live target */
	public static String DefaultDataFileName = "systemAnalyzerData.bin";
	
	/*
	 * instances hold the references of all UIAActivity components running within the DVT environment.
	 */
	static ArrayList<UIAActivity> instances = new ArrayList<UIAActivity>();
	/**
	 * Returns the shared list itself, not a copy. postAddDataProvider adds each activity and
	 * preDisable removes it, so callers see those changes as they happen.
	 */
	public static ArrayList<UIAActivity> getInstances() { return instances; }

	/**
	 * boolean to indicate whether to run the activity automatically. 
	 */
	boolean autoRun = true;

	/**  
	 * provide a reference to UIA log source object.
	 */
	UIALogSource uiaSource = null;
	
	/**  provide a reference to UIA engine object. */
	UIAEngine uiaEngine = null;
	
	/**  provide the standard context pull-down menu for this activity. */
	protected ContextMenu contextMenu;
	
	/** RunParam instances to support UI-oriented operation. 
	 * Note m_runParam holds run-time configuration values, which could be taken directly from related properties
	 */
	protected RunParam m_runParam = new RunParam();
	
	/**  RunParam to hold run-time configuration values for live data capture mode. This object is re-used across sessions. */
	protected RunParam m_runLiveParam = new RunParam();
	
	/**  RunParam to hold run-time configuration values for file import mode. This object is re-used across sessions. */
	protected RunParam m_runFileParam = new RunParam();
	
	/**
	 * connect() may replace m_runLiveParam with the object a dialog returns, so a reference
	 * fetched earlier can point to an object the activity no longer uses.
	 */
	public RunParam getRunParamLive() {
		return m_runLiveParam;
	}
	
	/**
	 * Set by setName when the name contains " - Dialog". It makes connect() show the live or file
	 * dialog instead of taking a RunParam from a property.
	 */
	protected boolean m_bPromptDialog;
	
	/** Provide a factory that can create instance of ITimeServer object */
	static ITimeServerFactory timeserverFactory = null;

	/**
	 * The factory is static, so one factory serves every UIAActivity in the process.
	 */
	public static ITimeServerFactory getTimeserverFactory() {
		return timeserverFactory;
	}

	/**
	 * Only openDS calls that run after this setter install a time server, so engines opened
	 * earlier keep whatever time server they had.
	 */
	public static void setTimeserverFactory(ITimeServerFactory factory) {
		timeserverFactory = factory;
	}
	
	/**
	 * Constructor without parameters.
	 */
	public UIAActivity() 
	{
		// Live defaults: a 5 second capture period, transfer during capture, and existing logger
		// data kept. Both parameter sets point at the default capture file in the workspace DVT
		// directory.
		m_runLiveParam.duration = 5;
		m_runLiveParam.transportDataAfter = false;
		m_runLiveParam.clearExistingData = false;
		m_runLiveParam.captureFilename = Install.getWorkspaceDVTDirectory() + DefaultDataFileName;
		m_runFileParam.captureFilename = Install.getWorkspaceDVTDirectory() + DefaultDataFileName;
		
		// The activity name, description and provider name must be set before create(), which runs
		// last.
		dvt_activity_name = "UIA-Java/" + projectName;
		dvt_activity_description = description;
		dataProviderName = providerName;
		// Marks the data type as UIA before create() registers the activity.
		setProperty("dvt.data.type", "UIA");
		create();
	}
	
	/**
	 * Constructor called by program to start a UIA activity on the fly.
	 * @param srcFile
	 * @param duration
	 * @param capFile
	 * @param autoRun
	 */
	public UIAActivity(boolean srcFile, int duration, String capFile, boolean autoRun) 
	{
		// Only the duration of the live parameter set is changed here. The capture file goes to
		// the session wrapper, which turns a directory into a file path inside it.
		m_runLiveParam.duration = duration;
		exUiaSession.setUserCapFilename(capFile);
		setCapPeriod(duration);
		// The srcFile flag picks the source mode that preConnect and connect() test later.
		setSourceMode(srcFile ? SourceMode.File : SourceMode.Live);
		this.autoRun = autoRun;
		
		dvt_activity_name = "UIA-Java/" + projectName;
		dvt_activity_description = description;
		dataProviderName = providerName;
		create();
	}
	
	/**
	 * Name suffixes double as flags. For example, "UIA File - Dialog" turns on file mode, sets
	 * m_bPromptDialog and keeps "UIA File" as the name. Any text after " - Dialog" is dropped too.
	 */
	@Override
	public void setName(String name) 
	{
		// The test matches "File" anywhere in the name, and a name without it leaves the current
		// mode unchanged.
		if (name.contains("File")) { 
			setSourceMode(SourceMode.File);
		}
		
		if (name.contains(" - Dialog")) {
			m_bPromptDialog = true;
			name = name.substring(0, name.indexOf(" - Dialog"));
		}
		
		super.setName(name);
		// The session wrapper keeps the same trimmed name as the activity.
		exUiaSession.setName(name);
	}

	/**
	 * Disable greys an action out. On and Off are shown inverted: changeState(On) displays the Off
	 * label, which is the action that would switch the state back.
	 */
	public static enum State 
	{
		Disable, 
		Off, 
		On
	}

	/**
	 * Bundles one toggle command with its button and context menu entry. Both widgets run the same
	 * IRun, and the three StateInfo entries hold the label and icon shown for each state.
	 */
	public class UserControlAction
	{

		public class StateInfo
		{
			public State state;
			public String label;
			public String icon;
			
			public StateInfo(State state, String label, String icon) 
			{	
				this.state = state;
				this.label = label;
				this.icon = icon;
			}
			
		}
		
		public ConfigButton button = null;
		public ContextMenu menu = null;
		public State state = State.Disable;
		public StateInfo stateOnInfo = null;
		public StateInfo stateOffInfo = null;
		public StateInfo stateDisableInfo = null;
		public IRun runnable = null;
		
		/**
		 * A null label leaves that StateInfo null, and changeState then leaves the widgets
		 * unchanged for that state. For example, the clear action has no Off label, so switching
		 * it On keeps its current text.
		 */
		public UserControlAction(String lblDisable, String lblOff, String lblOn, IRun runnable) 
		{
			if (lblDisable != null) 
				stateDisableInfo = new StateInfo(State.Disable, lblDisable, null);
			if (lblOff != null) 
				stateOffInfo = new StateInfo(State.Off, lblOff, null);
			if (lblOn != null) 
				stateOnInfo = new StateInfo(State.On, lblOn, null);
			this.runnable = runnable;
		}

		/**
		 * Icons are only attached to states that have a label, and a null icon keeps the previous
		 * value.
		 */
		public void setIcons(String iconDisable, String iconOff, String iconOn) 
		{
			if (stateDisableInfo != null && iconDisable != null)
				stateDisableInfo.icon = iconDisable;
			if (stateOffInfo != null && iconOff != null)
				stateOffInfo.icon = iconOff;
			if (stateOnInfo != null && iconOn != null)
				stateOnInfo.icon = iconOn;
		}

		/**
		 * A new button starts with the On label and icon, the action that starts something. Each
		 * call replaces the stored button reference.
		 */
		public ConfigButton createButton() 
		{ 
			button = new ConfigButton(); 
			if (stateOnInfo != null) {
				button.setText(stateOnInfo.label);
				button.setIcon(stateOnInfo.icon);
			}
			if (runnable != null)
				button.addRun(runnable);
			
			return button;
		}

		/**
		 * The anonymous menu forwards its run() to the shared runnable and is bound to this
		 * activity's session and data provider. The caller decides whether to add it to
		 * m_standardContextMenu.
		 */
		public ContextMenu createContextMenu() 
		{
			menu = new ContextMenu() {
				@Override
				public void run() 
				{
					if (runnable != null)
						runnable.run();
				}
			};
			menu.setSession(getSession());
			menu.setAnalysisFeature(getDataProvider());
			if (stateOnInfo != null)
				menu.setText(stateOnInfo.label);
			
			return menu;
		}

		/**
		 * Set an externally created context menu 
		 * @param menu
		 */
		public ContextMenu setContextMenu(ContextMenu menu) 
		{
			// Unlike createContextMenu, this registers the menu in m_standardContextMenu itself.
			// It reads stateOnInfo's label, so it expects an On label to exist and the standard
			// menu to have been created.
			this.menu = menu;
			this.menu.setSession(getSession());
			this.menu.setAnalysisFeature(getDataProvider());
			this.menu.setText(stateOnInfo.label);
			
			m_standardContextMenu.add(this.menu);
			
			return this.menu;
		}

		/**
		 * true maps to On and false to Off. Callers pass connection or collecting flags straight
		 * in.
		 */
		public void changeState(boolean on) 
		{
			if (on) {
				changeState(State.On);
			}
			else {
				changeState(State.Off);
			}
		}

		/**
		 * Widgets are updated only if they were created and the matching StateInfo exists. The
		 * state field is recorded in every case, even when no widget is shown.
		 */
		public void changeState(State state) 
		{
			switch(state) {
			case On:
				if (button != null && stateOffInfo != null) {
					button.setText(stateOffInfo.label);
					button.setIcon(stateOffInfo.icon);
				}
				if (menu != null && stateOffInfo != null) {
					menu.setText(stateOffInfo.label);
				}
				break;
			case Off:
				if (button != null && stateOnInfo != null) {
					button.setText(stateOnInfo.label);
					button.setIcon(stateOnInfo.icon);
				}
				if (menu != null && stateOnInfo != null) {
					menu.setText(stateOnInfo.label);
				}
				break;
			case Disable:
				if (button != null && stateDisableInfo != null) {
					button.setText(stateDisableInfo.label);
					button.setIcon(stateDisableInfo.icon);
				}
				if (menu != null && stateDisableInfo != null) {
					menu.setText(stateDisableInfo.label);
				}
				break;
			}

			this.state = state;
		}
	}
	
	/**
	 * Each action is created lazily by createActions and reused for later button and menu
	 * creation. The refresh methods dereference uactRun and uactConnect, so createActions must run
	 * first.
	 */
	UserControlAction uactRun = null;
	UserControlAction uactConnect = null;
	UserControlAction uactTransfer = null;
	UserControlAction uactProcess = null;
	UserControlAction uactClear = null;
	UserControlAction uactReconnect = null;
	UserControlAction uactSkipSync = null;

	/**
	 * Each action object is built only on the first call, so a later call with menu true reuses
	 * the same labels and runnable and only adds new widgets. The pullDown flag is not read here.
	 */
	protected void createActions(boolean button, boolean menu, boolean pullDown) 
	{
		if (uactRun == null) {
			uactRun = new UserControlAction(
					"Run/Stop", "Stop", "Run",
					new OnSysRunStop());
			uactRun.setIcons("dp_run_d.gif", "dp_stop.gif", "dp_run.gif");
		}
		if (button) 
			uactRun.createButton();
		if (menu) 
			uactRun.createContextMenu();
	
		if (uactConnect == null) {
			uactConnect = new UserControlAction(
					"Connect/Disconnect", "Disconnect", "Connect",
					new OnConnectDisconnect());
			uactConnect.setIcons("connect_d.gif", "disconnect.gif", "connect.gif");
		}
		if (button) 
			uactConnect.createButton();
		if (menu) 
			uactConnect.createContextMenu();
		
		if (uactProcess == null) {
			uactProcess = new UserControlAction(
					"Pause/Resume Data Decoding", "Pause Data Decoding", "Resume Data Decoding", 
					new OnProcessingResumePause());
			uactProcess.setIcons("dec_run_d.png", "dec_pause.png", "dec_run.png");
		}
		if (button) 
			uactProcess.createButton();
		if (menu) 
			uactProcess.createContextMenu();
		
		if (uactClear == null) {
			uactClear = new UserControlAction(
					"Clear Log View", null, "Clear Log View", 
					new OnClearBuffer());
			uactClear.setIcons("clear_co_d.gif", null, "clear_co.gif");
		}
		if (button) 
			uactClear.createButton();
		if (menu) 
			uactClear.createContextMenu();
		
		if (uactReconnect == null) {
			
			// Restart: when connected, the first run disconnects and the second reconnects. When
			// not connected, only the final run executes, and it connects.
			IRun _run = new IRun() {
				// instantiates local actions
				OnConnectDisconnect _act = new OnConnectDisconnect();
				@Override
				public void run() 
				{
					if (isUiaSessionConnected()) {
						_act.run();
					}
					_act.run();
				}
			};
			
			uactReconnect = new UserControlAction(
					"Restart", null, "Restart",
					_run);
			uactReconnect.setIcons("restart_co_d.gif", null, "restart_co.gif");
		}
		if (button) 
			uactReconnect.createButton();
		if (menu) 
			uactReconnect.createContextMenu();

		if (uactTransfer == null) {
			uactTransfer = new UserControlAction(
					"Pause/Resume Transfer", "Pause Transfer", "Resume Transfer", 
					new OnResumePause());
			uactTransfer.setIcons("msg_run_d.png", "msg_pause.png", "msg_run.png");
		}
		if (button) 
			uactTransfer.createButton();
		if (menu) 
			uactTransfer.createContextMenu();

		// The skip-sync action gets only a menu entry, and its Off and On labels are both the
		// tooltip text.
		if (uactSkipSync == null) {
			String _tooltip = "Skip sync points for correlation";
			uactSkipSync = new UserControlAction(
					"Skip Sync Points", _tooltip, _tooltip, 
					new OnSkipSync());
		}
		if (menu) 
			uactSkipSync.createContextMenu();

	}
	
	/**
	 * Status bar container, created in createConfigurationActions. Only the run button is placed
	 * in it.
	 */
	Status status = null;
	
	/**
	 * Create user control actions; the run button is added to the status bar
	 */
	protected void createConfigurationActions() 
	{		
		// createActions must come before the refresh calls, because those calls dereference the
		// action objects it creates.
		status = new Status();
		
		createActions(true, false, false);
		refreshRunState();
		refreshConnectionState();
		refreshTransferState();
		refreshProcessState();
		
		// Clear and restart have no toggle state, so they are set Off, which shows their On label.
		uactClear.changeState(false);
		uactReconnect.changeState(false);
		
		// Only the run button goes into the status bar. The other buttons are created but not
		// added here.
		if (uactRun.button != null) {
			status.addWidget(uactRun.button);
		}
		
		addStatus(status);
	}
	
	/**
	 * Create UIA context menu
	 */
	protected void createContextMenu() throws Exception 
	{
		// Menu entries are appended in a fixed order: run, connect, restart, process, clear,
		// transfer, skip sync. m_standardContextMenu must already exist, which
		// createStandardContextMenu ensures.
		createActions(false, true, false);
		
		if (uactRun.menu != null)
			m_standardContextMenu.add(uactRun.menu);
		if (uactConnect.menu != null)
			m_standardContextMenu.add(uactConnect.menu);
		if (uactReconnect.menu != null)
			m_standardContextMenu.add(uactReconnect.menu);
		if (uactProcess.menu != null)
			m_standardContextMenu.add(uactProcess.menu);
		if (uactClear.menu != null)
			m_standardContextMenu.add(uactClear.menu);
		if (uactTransfer.menu != null)
			m_standardContextMenu.add(uactTransfer.menu);
		if (uactSkipSync.menu != null)
			m_standardContextMenu.add(uactSkipSync.menu);
	}
	
	/**
	 * The run toggle simply mirrors the session connection state.
	 */
	protected void refreshRunState() 
	{
		boolean running = isUiaSessionConnected();
		uactRun.changeState(running);
		ActivityManager.get().onActivityChanged(this);		
	}
	
	/**
	 * The connect and run actions both follow the connection. ActivityManager is notified so the
	 * UI can redraw, and the status message is cleared through reportStatus().
	 */
	protected void refreshConnectionState() 
	{
		boolean connected = isUiaSessionConnected();
		uactConnect.changeState(connected);
		uactRun.changeState(connected);
		ActivityManager.get().onActivityChanged(this);
		reportStatus();
	}
	
	/**
	 * Transfer is disabled when transfer service commands are not used, meaning there is no
	 * message transport and the event transport is not JTAG. Otherwise the action shows On while
	 * collecting.
	 */
	protected void refreshTransferState() 
	{
		if (uactTransfer == null)
			return;
		
		if (exUiaSession == null) {
			uactTransfer.changeState(State.Disable);
			return;
		}

		if (exUiaSession.isNoTransferServiceCommand()) {
			uactTransfer.changeState(State.Disable);
		} else {
			uactTransfer.changeState(exUiaSession.isCollecting());
		}
		ActivityManager.get().onActivityChanged(this);
		// The log source is told transfer is paused whenever collection is off, so its paused flag
		// is always the inverse of isCollecting.
		if (uiaSource != null)
			uiaSource.setTransferPaused(!exUiaSession.isCollecting());
	}
	
	/**
	 * isPausable(true) is checked first: if decoding can be paused the action shows On, if it can
	 * be resumed it shows Off, and otherwise it is disabled. OnProcessingResumePause uses the same
	 * order.
	 */
	protected void refreshProcessState() 
	{
		if (uactProcess == null)
			return;

		if (uiaSource == null) {
			uactProcess.changeState(State.Disable);
		} else {
			 if (uiaSource.isPausable(true)) {
				uactProcess.changeState(State.On);
			} else if (uiaSource.isPausable(false)) {
				uactProcess.changeState(State.Off);
			} else {
				uactProcess.changeState(State.Disable);
			}
		}
		ActivityManager.get().onActivityChanged(this);

	}
	
	/**
	 * false does nothing; the view is never hidden. A failure to show the view is printed and
	 * swallowed.
	 */
	public void showLogView(boolean show) 
	{
		if (show){
			ViewShow viewShow = new ViewShow();
			viewShow.setAnalysisFeature(getDataProvider());
			viewShow.setView(logViewName);
			viewShow.setActivity(this);
			try {
				viewShow.execute();
			} 
			catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Status messages sent around connect and disconnect. refreshConnectionState later replaces
	 * them with a null message.
	 */
	static String strConnected = "UIA Connected";
	static String strDisconnected = "UIA Disconnected";
	static String strConnecting = "Connecting to UIA target ...";
	static String strDisconnecting = "Disconnecting UIA target ...";
	
	protected void reportStatus() 
	{
		reportStatus(null);
	}

	public void reportStatus(String message) 
	{
		reportStatus(message, null);
	}

	/**
	 * Falls back to a fresh lookup when uiaSource has not been cached yet, for example before
	 * setupDStoUIA runs. With no source at all the message is dropped, and a null detail is sent
	 * as an empty string.
	 */
	public void reportStatus(String message, String detailMessage) 
	{
		UIALogSource _src = uiaSource;
		
		if (detailMessage == null)
			detailMessage = "";
		
		if (_src == null)
			_src = getDataSource();
		
		if (_src != null) {
			StatusInfo statusInfo = new StatusInfo(Level.INFO, message, detailMessage, "UIAActivity");
			_src.sendMetadata(statusInfo);
		}
	}
	
	/**
	 * Report various sequence number tracking results to DVT 
	 * 
	 * @param gaps
	 * @param lost
	 * @param detailMessage
	 * @param resetCounts
	 */
	public void reportDataLoss(long gaps, long lost, String detailMessage, boolean resetCounts) 
	{
		// Uses the same source fallback as reportStatus. reportToStatusBar passes resetCounts as
		// true so each summary replaces the earlier counts.
		UIALogSource _src = uiaSource;
		
		if (detailMessage == null)
			detailMessage = "";
		
		if (_src == null)
			_src = getDataSource();
		
		if (_src != null) {
			DataLossInfo dataLossInfo = new DataLossInfo(gaps, lost, detailMessage, resetCounts);
			_src.sendMetadata(dataLossInfo);
		}
	}
	
	/**
	 * Create a active context menu
	 */
	protected void createStandardContextMenu() throws Exception 
	{
		// Any earlier standard menu is replaced without being disposed here. preDisable disposes
		// only the current one.
		m_standardContextMenu =  makeContextMenu();

		m_standardContextMenu.execute();
	}

	// called when viewer is created 
	@Override
	protected void preAddDataProvider() throws Exception 
	{
		/* if the activity is created based on capture file */
		super.preAddDataProvider();
		// In file mode the name gets the capture file's name appended, for example "... -
		// run1.bin" for "/data/run1.bin". This needs the runParam property to be set whenever the
		// activity starts in file mode.
		if (this.getSourceMode() == SourceMode.File) {
			RunParam runParamProperty = (RunParam) getProperty(Property_RunParm);
			/* reset instance name based on capture file name */
			setName(getName() + " - " + new File(runParamProperty.captureFilename).getName()); 
		}
	}

	protected void postAddDataProvider() throws Exception 
	{
		// Without a data provider the activity is neither registered nor started. The order
		// matters: cache the source, register, start the feature, set the sort field, show the
		// view, then maybe run.
		if (getDataProvider() == null)
			return;
		
		uiaSource = getDataSource();
		
		/* always setup activity */
		instances.add(this);

		AnalysisPlugin.getDefault().startAnalysisFeature(getDataProvider(), null);
		
		/* Auto sort by "Time" field */ 
		Property property = new Property();
		property.setAnalysisFeature(getDataProvider());
		property.setView(logViewName);
		property.setName("General:Reference field");
		property.setValue("Time");
		property.execute();
		showLogView(true);
		
		// The dvt.auto.run property overrides both the field default and the constructor argument.
		Boolean dvtAutoRun = (Boolean) getProperty("dvt.auto.run");
		if (dvtAutoRun != null)
			autoRun = dvtAutoRun;
		if (autoRun)
			run();
	}
	

	/**
	 * Hands an OnConnect to IRun.Run, so a cancelled or failed connect() leads to the activity
	 * being removed from its session.
	 */
	public void run() 
	{
		IRun.Run.run(new OnConnect());
	}
	
	/**
	 * Disconnect runs first while uiaEngine and uiaSource are still set, because closeDS and
	 * showDataSummary need them. Only after that are the references dropped and the activity
	 * unregistered.
	 */
	protected void preDisable() 
	{
		// before do anything, disconnect UIA session
		new OnDisconnect().run();

		if (contextMenu != null) {
			try {
				contextMenu.dispose();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// since we have disconnected, uiaEngine may not be valid afterwards 
		uiaEngine = null;
		if (uiaSource != null) 
		{
			uiaSource = null;
		}

		instances.remove(this);
	 
		if (m_standardContextMenu != null) {
			try {
				m_standardContextMenu.dispose();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the analysis feature's data. connect(boolean,int,String) calls this before each
	 * connection while resetAFBeforeConnect is true.
	 */
	public void reset() 
	{
		if (getDataProvider() != null)
			AnalysisPlugin.getDefault().resetAnalysisFeature(getDataProvider());
	}

	@Override
	public void setProperty(String name, Object value) 
	{
		super.setProperty(name, value);
	}
	
	/**
	 * Returns false until setupDStoUIA has linked a session.
	 */
	public boolean isUiaSessionConnected()
	{
		if (exUiaSession.session == null)
			return false;
		
		return exUiaSession.session.isConnected();
	}
	 
	/**
	 * Returns null when the file is missing or cannot be loaded, and the stored configuration is
	 * then left unchanged.
	 */
	public Session.Config openConfig(String cfgFile)
	{
		return exUiaSession.setConfig(cfgFile);
	}

	/**
	 * The detected result is stored even when it is null, which clears any previous configuration.
	 */
	public Session.Config autoConfigFromDebugger() 
	{
		Session.Config newCfg = Util.autoConfig(0);
		return exUiaSession.setConfig(newCfg);
	}

	/**
	 * STM Information:
	 * column: STM logger / ETB Drainer
	 * row: core names
	 */
	public static class STMInfo
	{
		/**
		 * Module and logger type names that the parse and drainer checks match against the
		 * endpoint metadata.
		 */
		static String EtbDrainerModule = "ti.uiactools.runtime.EtbDrainer";
		static String StmLogger = "LoggerSTM";
		
		/**
		 * Models and counters accumulate and are never reset, so calling parse twice counts every
		 * endpoint twice.
		 */
		ArrayList <EndpointMetaModel> endpointModels = new ArrayList<EndpointMetaModel>() ;
		public int numLoggerSTM = 0;
		public int numETBDrainer = 0;
		
		/**
		 * Each endpoint's RTA and UIA metadata files are parsed into a model. For example, one
		 * endpoint with two LoggerSTM loggers and a drainer plus one with a single LoggerSTM
		 * logger and no drainer gives numLoggerSTM 3 and numETBDrainer 1.
		 */
		public void parse(Session.Config sessionCfg)
		{
			if (sessionCfg != null) {
				for (Session.Config.Endpoint _endpt : sessionCfg.getEndpoints()) {
					SimpleMetaDataParser metaDataParser = new SimpleMetaDataParser();
					metaDataParser.setFileName(_endpt.getRtaFile(), _endpt.getUiaFile());
					EndpointMetaModel metaModel = new EndpointMetaModel();
					metaDataParser.parse(metaModel);
					endpointModels.add(metaModel);
					
					numLoggerSTM += numSTMLoggers(metaModel);

					if (hasETBDrainer(metaModel)) { numETBDrainer++; }
				}
			}
		}
		

		/**
		 * A null logger list counts as zero.
		 */
		public int numSTMLoggers(EndpointMetaModel endpointMetaModel)
		{
			ArrayList<EndpointMetaModel.Logger> loggerSTMs= endpointMetaModel.getLoggersByType(StmLogger);
			if (loggerSTMs != null)
				return loggerSTMs.size();
			else
				return 0;
		}
		
		/**
		 * True when at least one drainer of any type exists. hasSTMDrainer and hasCPUDrainer below
		 * additionally require a matching type.
		 */
		public boolean hasETBDrainer(EndpointMetaModel endpointMetaModel)
		{
			if (endpointMetaModel.etbDrainers == null)
				return false;
			if (endpointMetaModel.etbDrainers.drainers.isEmpty())
				return false;
			
			return true;
		}

		public boolean hasSTMDrainer(EndpointMetaModel endpointMetaModel)
		{
			if (endpointMetaModel.etbDrainers == null)
				return false;
			if (endpointMetaModel.etbDrainers.drainers.isEmpty())
				return false;
			
			for(EndpointMetaModel.ETBDrainers.ETBDrainer drainer : endpointMetaModel.etbDrainers.drainers) {
				if (drainer.type.equals(EndpointMetaModel.ETBDrainers.Type_STM))
					return true;
			}
			
			return false;
		}

		public boolean hasCPUDrainer(EndpointMetaModel endpointMetaModel)
		{
			if (endpointMetaModel.etbDrainers == null)
				return false;
			if (endpointMetaModel.etbDrainers.drainers.isEmpty())
				return false;
			
			for(EndpointMetaModel.ETBDrainers.ETBDrainer drainer : endpointMetaModel.etbDrainers.drainers) {
				if (drainer.type.equals(EndpointMetaModel.ETBDrainers.Type_CPU))
					return true;
			}
			
			return false;
		}

		public ArrayList<EndpointMetaModel> getEndpointModels() {
			return endpointModels;
		}
	}

	/**
	 * Delegates to Util; the meaning of the returned string is defined there.
	 */
	public String testTransport(Session.Config cfg, int timeout)
	{
		return Util.testTransport(cfg, timeout);
	}
	
	/**
	 * Returns false only in file mode, when there is no configuration or when the event transport
	 * is already of file type. In both cases connect() aborts and logs the summary as an error.
	 */
	protected boolean preConnect()
	{
		boolean ret = true;

		// If DVT sources is file, make sure to set UIA Xsport to file
		if (isSourceModeFile()) 
		{
			ret = exUiaSession.switchEventXsportToFile();
		}

		// Setup UIA session and configuration
		if (exUiaSession.session == null) {
			// create UIA engine, Obtain UiaSession
			setupDStoUIA();
		}
		
		// copy configuration over to the session. 
		exUiaSession.session.setConfig(exUiaSession.getConfig());
		
		// Runs after the configuration has been copied, so the session receives the capture file
		// path that goes with its current settings.
		exUiaSession.sendUserEventCapFile();

		// set maximum capture data
		long maxData = getMaxCapSize();
		// The limit is multiplied by 1,000,000 before being passed as a string, so 200 becomes
		// "200000000". Zero or a negative value leaves the property unset.
		if (maxData > 0)
		{
			maxData *= 1000000L;
			exUiaSession.session.setCustomProperty(Session.CAPTURE_FILE_SIZE, Long.toString(maxData));
		}
		return ret;
	}

	/**
	 * Log the UIA session summary, including configuration errors, used by connect()
	 */
	protected void showUiaSummary(boolean connectionError) 
	{
		// Builds a tree of status entries and logs it once. The severity is reset to the default
		// before each item, so one error marks only its own entry.
		int defaultServerity = IStatus.OK;
		int serverity = defaultServerity;
		int maxServerity = IStatus.OK;
		Util.MultiStatus rootCfg = new Util.MultiStatus(serverity, "UIA session summary");

		// With no session, or later no config, a single error entry is logged and nothing else is
		// checked.
		if (exUiaSession.session == null) {
			serverity = IStatus.ERROR;
			maxServerity = Math.max(maxServerity, serverity);
			rootCfg.add(new Util.Status(serverity, "NULL session"));
			
			Util.logStatus(rootCfg);
			return;
		}
			
		Session.Config uiaCfg = exUiaSession.session.getConfig();
		
		if (uiaCfg == null ){
			serverity = IStatus.ERROR;
			maxServerity = Math.max(maxServerity, serverity);
			rootCfg.add(new Util.Status(serverity, "NULL config"));

			Util.logStatus(rootCfg);
			return;
		}
		 
		serverity = defaultServerity;
		// connectionError comes from connect(): true when preConnect or Util.Connect failed or the
		// session did not end up connected.
		if (connectionError) {
			// handle connection error
			serverity = IStatus.ERROR;
			maxServerity = Math.max(maxServerity, serverity);
			rootCfg.add(new Util.Status(serverity, "Connection error!"));
		}
		 
		// detailed configurations
		serverity = defaultServerity;
		// The detail depends on the transport type. TCP/IP and UDP show address and port, file
		// shows its path, UART and USB show the address field labelled as a port, and any other
		// type shows only its name.
		Session.Config.Transport xsport = uiaCfg.getEventTransport();
		if (xsport != null) {
			Util.MultiStatus eventXsportCfg;
			if (xsport.getType().compareTo(Session.TRANSPORT_TCPIP) == 0 ||
					xsport.getType().compareTo(Session.TRANSPORT_UDP) == 0) {
				eventXsportCfg = new Util.MultiStatus(serverity,
						"Event Transport: "+xsport.getType() + ", " + xsport.getAddress());
				eventXsportCfg.add(new Util.Status(serverity,
						"Address: "+xsport.getAddress()));
				eventXsportCfg.add(new Util.Status(serverity,
						"Port: "+xsport.getPort()));
			} else if (xsport.getType().compareTo(Session.TRANSPORT_FILE) == 0) { 
				eventXsportCfg = new Util.MultiStatus(serverity,
						"Event Transport: "+xsport.getType() );
				eventXsportCfg.add(new Util.Status(serverity,
						"File: "+xsport.getFile()));
			} else if (xsport.getType().compareTo(Session.TRANSPORT_UART) == 0 || 
					xsport.getType().compareTo(Session.TRANSPORT_USB) == 0) {
				eventXsportCfg = new Util.MultiStatus(serverity,
						"Event Transport: "+xsport.getType() );
				eventXsportCfg.add(new Util.Status(serverity,
						"Port: "+xsport.getAddress()));
			} else {
				eventXsportCfg = new Util.MultiStatus(serverity,
						"Event Transport: "+xsport.getType() );
			}
			rootCfg.add(eventXsportCfg);
		}

		serverity = defaultServerity;
		// For the message transport, only TCP/IP and UDP get address and port details.
		xsport = uiaCfg.getMsgTransport();
		if (xsport != null) {
			Util.MultiStatus msgXsportCfg;
			if (xsport.getType().compareTo(Session.TRANSPORT_TCPIP) == 0 ||
					xsport.getType().compareTo(Session.TRANSPORT_UDP) == 0) {
				msgXsportCfg = new Util.MultiStatus(serverity,
						"Message Transport: "+xsport.getType() + ", " + xsport.getAddress());
				msgXsportCfg.add(new Util.Status(serverity,
						"Address: "+xsport.getAddress()));
				msgXsportCfg.add(new Util.Status(serverity,
						"Port: "+xsport.getPort()));
			} else { 
				msgXsportCfg = new Util.MultiStatus(serverity,
						"Message Transport: "+xsport.getType() );
			}
			rootCfg.add(msgXsportCfg);
		}
		
		serverity = defaultServerity;
		// Each endpoint is checked for a positive clock frequency and cycles per tick and for
		// existing out, RTA and UIA metadata files. An empty or missing endpoint list is itself an
		// error.
		if (uiaCfg.getEndpoints() != null && uiaCfg.getEndpoints().size() != 0 ) {
			Util.MultiStatus endpointsCfg = new Util.MultiStatus(serverity, "Endpoints["+uiaCfg.getEndpoints().size()+"]");
			
			for (Session.Config.Endpoint endpt : uiaCfg.getEndpoints()) {
				serverity = defaultServerity;
				Util.MultiStatus endptCfg = new Util.MultiStatus(serverity, endpt.getDestID() + ": " + endpt.getName());

				serverity = defaultServerity;
				if (endpt.getClockFreq() <= 0 ) {
					serverity = IStatus.ERROR;
					maxServerity = Math.max(maxServerity, serverity);
					endptCfg.add(new Util.Status(serverity, "Invalid Freq: " + endpt.getClockFreq()));
				} else {
					endptCfg.add(new Util.Status(serverity, "Freq: " + endpt.getClockFreq()));
				}
				
				serverity = defaultServerity;
				if (endpt.getCyclePerTick() <= 0 ) {
					serverity = IStatus.ERROR;
					maxServerity = Math.max(maxServerity, serverity);
					endptCfg.add(new Util.Status(serverity, "Invalid Cyc/tick: " + endpt.getCyclePerTick()));
				} else {
					endptCfg.add(new Util.Status(serverity, "Cyc/tick: " + endpt.getCyclePerTick()));
				}

				String errMsg = null;
				serverity = defaultServerity;
				errMsg = checkFileExists("out", endpt.getOutFile());
				if (errMsg != null) {
					serverity = IStatus.ERROR;
					maxServerity = Math.max(maxServerity, serverity);
					endptCfg.add(new Util.Status(serverity, errMsg));
				} else {
					endptCfg.add(new Util.Status(serverity, "Out file: " + endpt.getOutFile()));
				}

				serverity = defaultServerity;
				errMsg = checkFileExists("rta metadata", endpt.getRtaFile());
				if (errMsg != null) {
					serverity = IStatus.ERROR;
					maxServerity = Math.max(maxServerity, serverity);
					endptCfg.add(new Util.Status(serverity, errMsg));
				} else {
					endptCfg.add(new Util.Status(serverity, "RTA file: " + endpt.getRtaFile()));
				}

				serverity = defaultServerity;
				errMsg = checkFileExists("uia metadata", endpt.getUiaFile());
				if (errMsg != null) {
					serverity = IStatus.ERROR;
					maxServerity = Math.max(maxServerity, serverity);
					endptCfg.add(new Util.Status(serverity, errMsg));
				} else {
					endptCfg.add(new Util.Status(serverity, "UIA file: " + endpt.getUiaFile()));
				}

				endpointsCfg.add(endptCfg);
			}
			rootCfg.add(endpointsCfg);
		} else {
			serverity = IStatus.ERROR;
			maxServerity = Math.max(maxServerity, serverity);
			rootCfg.add(new Util.Status(serverity, "No endpoint defined." ));
		}

		Util.logStatus(rootCfg);
	}
	
	/**
	 * Returns null when the file exists. An empty name gives "invalid out file: (empty)" for the
	 * out type, and a missing file gives "<path> not exists".
	 */
	protected String checkFileExists(String filetype, String filename) 
	{
		String errMsg = null;
		if (filename == null || filename.length() == 0) {
			errMsg = "invalid "+filetype+" file: (empty)";
		} else {
			File file = new File(filename);   
			if(!file.exists()) {  
				errMsg = filename + " not exists"; 
			}
		}
		return errMsg;
	}
	
	/**
	 * Log basic process statistics when UIA disconnects
	 */
	protected void showDataSummary() 
	{
		// Returns silently, without updating or exporting the session summary report, when there
		// is no engine, session, configuration or endpoint.
		int defaultServerity = IStatus.INFO;
		int serverity = defaultServerity;
		
		if (uiaEngine == null)
			return;
		
		if (exUiaSession.session == null)
			return;
			
		Session.Config uiaCfg = exUiaSession.session.getConfig();
		if (uiaCfg == null)
			return;
		 
		if (uiaCfg.getEndpoints() == null || uiaCfg.getEndpoints().size() == 0 ) 
			return;

		Util.MultiStatus rootDataSummary = new Util.MultiStatus(serverity, "UIA record processed summary");
		Util.MultiStatus endpointsSummary = 
			new Util.MultiStatus(serverity, "Endpoints["+uiaCfg.getEndpoints().size()+"]");

		// print details for each endpoint
		for (Session.Config.Endpoint cfgendpt : uiaCfg.getEndpoints()) {
			serverity = defaultServerity;
			// Engine summary
			UIAEngine.RecordFlowMonitor rc = uiaEngine.getRecordFlowMonitor(cfgendpt.getName());
			// Endpoints without a record flow monitor are left out of the summary entirely.
			if (rc != null) {
				int percent = rc.getProcessedInPercent();
				Util.MultiStatus endptSummary = 
					new Util.MultiStatus(serverity, cfgendpt.getDestID() + ": " + cfgendpt.getName() + " ("+percent+"%)");
				endptSummary.add(new Util.Status(serverity, "Total: " + rc.getTotal()));
				endptSummary.add(new Util.Status(serverity, "Processed: " + rc.getProcessed()));
				// The Lost line becomes a warning only when records were lost. The severity is
				// reset at the top of the next iteration.
				if (rc.getLost() > 0)
					serverity = IStatus.WARNING;
				endptSummary.add(new Util.Status(serverity, "Lost: " + rc.getLost()));
				
				Endpoint epObj = uiaEngine.getEndpoint(cfgendpt.getDestID());
				if (epObj != null) {
					serverity = defaultServerity;

					EventAgent eventAgent = null;
					
					// Transport statistics are available only when the event transfer agent is an
					// EventAgent.
					if (epObj.getEventTransferAgent() != null && epObj.getEventTransferAgent() instanceof EventAgent)
						eventAgent = (EventAgent) epObj.getEventTransferAgent();
					
					ArrayList<EndpointMetaModel.Logger> loggers = epObj.getMetaModel().getLoggers();	
					
					if (loggers != null && loggers.size() > 0) {
						Util.MultiStatus loggersSummary = 
							new Util.MultiStatus(serverity, "Loggers["+epObj.getMetaModel().getLoggers().size()+"]");

						// detail statistics for loggers 
						for (EndpointMetaModel.Logger logger : loggers) {
							// decoding engine statistics:
							UIAEngine.RecordFlowMonitor lrm = uiaEngine.getRecordFlowMonitor(cfgendpt.getName(), logger.id);
							
							serverity = defaultServerity;
							// Loggers without a monitor get no entry, although the Loggers[n]
							// heading still counts the full logger list.
							if (lrm != null) {
								Util.MultiStatus loggerSummary;
								percent = lrm.getProcessedInPercent();
								loggerSummary = new Util.MultiStatus(serverity, logger.id + ": " + logger.name + " ("+percent+"%)");
						        loggerSummary.add(new Util.Status(serverity, "Total: " + lrm.getTotal() + " events"));
						        loggerSummary.add(new Util.Status(serverity, "Processed: " + lrm.getProcessed() + " events"));
						        if (lrm.getLost() > 0)
						        	serverity = IStatus.WARNING;
						        loggerSummary.add(new Util.Status(serverity, "Lost: " + lrm.getLost() + " events"));
					
								long received = uiaEngine.getLoggerReceived(epObj.getName(), logger.id);
								loggerSummary.add(new Util.Status(defaultServerity, "Received: " + received + " bytes"));

								long available = uiaEngine.getLoggerAvailable(epObj.getName(), logger.id);
								// Outstanding bytes are listed only when the engine still holds
								// unread data for that logger.
								if (available > 0) 
									loggerSummary.add(new Util.Status(IStatus.WARNING, "Outstanding: " + available + " bytes"));

								loggersSummary.add(loggerSummary);
							}
						}
						endptSummary.add(loggersSummary);
					}
					
					if (eventAgent != null) {
						// event transport summary
						serverity = defaultServerity;
						
						long receivedPackets = eventAgent.getPacketFlowMonitor().getReceivedPackets();
						long receivedBytes = eventAgent.getPacketFlowMonitor().getReceivedBytes();
						
						// transport summary
						Util.MultiStatus transportSummary = 
							new Util.MultiStatus(serverity, "Event Transport: " + receivedBytes + " bytes");
						transportSummary.add(new Util.Status(serverity, "Received: " + receivedPackets + " packets"));

						long lostPackets = eventAgent.getPacketFlowMonitor().getLostPackets();
						if (lostPackets > 0) 
							transportSummary.add(new Util.Status(IStatus.WARNING, "Lost: " + lostPackets + " packets"));

						// per-logger transport statistics
						
						int nonEmptyLoggers = eventAgent.getPacketFlowMonitor().getChildren().size();
						if (nonEmptyLoggers > 0) {
							Util.MultiStatus loggersSummary = 
								new Util.MultiStatus(serverity, "Loggers["+nonEmptyLoggers+"]");

							for (EventAgent.PacketFlowMonitor loggerMon : eventAgent.getPacketFlowMonitor().getChildren()){
								String loggerName = "[Unknown]";
								// The monitor id is turned into a LoggerID and matched on its
								// instance id. A monitor that matches no logger is shown as
								// "[Unknown]".
								Collector.LoggerID _loggerID = new Collector.LoggerID(loggerMon.getId());

								for (EndpointMetaModel.Logger logger : loggers) {
									if (_loggerID.getInstanceID() == logger.id) {
										loggerName = logger.name;
										break;
									}
								}
								
								serverity = defaultServerity;
								long loggerReceivedBytes = loggerMon.getReceivedBytes();
								long loggerDiscardedBytes = loggerMon.getDiscardedBytes();
								long loggerLostPackets = loggerMon.getLostPackets();

								// The heading adds received and discarded bytes, so 4000 received
								// and 96 discarded show "(4096 bytes)".
								Util.MultiStatus loggerSummary = new Util.MultiStatus(serverity, _loggerID.getInstanceID() + ": " + loggerName + " ("+(loggerReceivedBytes+loggerDiscardedBytes)+" bytes)");
								loggerSummary.add(new Util.Status(serverity, "Received: " + loggerReceivedBytes + " bytes"));  
								if (loggerDiscardedBytes > 0)
									loggerSummary.add(new Util.Status(IStatus.WARNING, "Discarded: " + loggerDiscardedBytes + " bytes"));  
								if (loggerLostPackets > 0)
									loggerSummary.add(new Util.Status(IStatus.WARNING, "Lost: " + loggerLostPackets + " packets"));
										
								loggersSummary.add(loggerSummary);
							}
							transportSummary.add(loggersSummary);	
						}

						endptSummary.add(transportSummary);
					}
				}
				endpointsSummary.add(endptSummary);				
			}
		}
		
		rootDataSummary.add(endpointsSummary);
		Util.logStatus(rootDataSummary);
		
		// handle more detail summary
		sessionSummaryReport.update();
		sessionSummaryReport.exportXML();
		sessionSummaryReport.reportToStatusBar();
	}

	/**
	 * One report per activity. clone() gives the copy its own report bound to the copy.
	 */
	SessionSummaryReport sessionSummaryReport = new SessionSummaryReport();
	
	public SessionSummaryReport getSessionSummaryReport() {
		return sessionSummaryReport;
	}

	/**
	 * Used by SessionSummaryReport.update to put each lossy logger on its own indented line in
	 * infoString.
	 */
	static String LineFeed = "\n";
	static String Offset = "    ";
	
	
	/**
	 * Encapsulate various custom properties for report
	 */
	public class SessionSummaryReport 
	{
		/**
		 * rootName is the XML root element. utag is the key under which engine, endpoint and
		 * logger custom Properties hold this report's child Properties, and the utag_ names are
		 * the value keys inside it. update does not store Received or Discarded, so those appear
		 * in the XML only if something else sets them.
		 */
		String rootName = "UIA_Summary";

		String utag = "status";
		String utag_Total = "Total";
		String utag_Processed = "Processed";
		String utag_PercentProcessed = "PercentProcessed";
		String utag_Lost = "Lost";
		String utag_Discarded = "Discarded";
		String utag_Received = "Received";
		String utag_SeqGaps = "SeqNumGaps";
		
		String utag_BytesReceived = "BytesReceived";
		String utag_BytesOutstanding = "BytesOutstanding";
		String utag_BytesDiscarded = "BytesDiscarded";
		String utag_PacketsReceived = "PacketsReceived";
		String utag_PacketsLost = "PacketsLost";
		String utag_PacketsDiscarded = "PacketsDiscarded";
		
		/**
		 * Built by update: one block per endpoint with loss, and empty when nothing was lost.
		 */
		String infoString = null;

		/**
		 * Reset at the start of each update and summed only from positive per-endpoint values.
		 */
		long _overallLost;
		long _overallGaps;
		long _overallTotal;
		/**
		 * When false, exportXML() still builds the DOM but writes no file.
		 */
		boolean bSaveToFile = true;
		/**
		 * Set by createDOM, and null after a failure or when there is no engine.
		 */
		Document lastReportDoc = null;

		public String getInfoString(){
			return infoString;
		}
		
		public long getOverallLost() {
			return _overallLost;
		}
		
		public long getOverallGaps() {
			return _overallGaps;
		}
		
		public long getOverallTotal() {
			return _overallTotal;
		}
		
		/**
		 * Empty unless both totals are positive. For example, 25 lost of 1000 gives 2.5, formatted
		 * as "2.50%".
		 */
		public String getLossPercentString() {
			double dval;
			String str = "";
			if (_overallTotal > 0 && _overallLost > 0) {
				dval = _overallLost * 100.0 / _overallTotal;
				str = toPercentString(dval);
			}
			return str;
		}

		public Document getLastReportDoc() {
			return lastReportDoc;
		}

		/*
		 * Convert percent value to a string with two decimals and a trailing "%".
		 */
		private String toPercentString(double val) {
			String _strPercent;
			Formatter formatter = new Formatter();
			// "%3.2f" gives two decimals and a minimum width of three, so 2.5 becomes "2.50" and
			// 100 becomes "100.00". The no-argument Formatter uses the default locale's decimal
			// separator.
			_strPercent = formatter.format("%3.2f", val).toString();
			formatter.close();
			return _strPercent + "%";
		}

		/**
		 * Does nothing; the counters are cleared at the start of update instead.
		 */
		public void reset() {
		}

		/**
		 * Writes counters into child Properties under utag on the engine, each endpoint and each
		 * logger, clearing earlier values. It expects a record flow monitor to exist for every
		 * logger listed in the metadata.
		 */
		public void update() 
		{
			long lval;
			long _total;
			long _processed;
			long _gaps;
			long _lost;
			
			if (uiaEngine == null)
				return;

			// handle engine values
			getOrAddProperties(uiaEngine.getCustomProperties(), utag, true);
			

			// Cleared before the loop so that repeated updates do not add onto earlier totals.
			this.infoString = "";
			this._overallGaps = 0;
			this._overallLost = 0;
			this._overallTotal = 0;
			
			for (String epname : uiaEngine.getEndpointNames()) {
				Endpoint endpt = uiaEngine.getEndpoint(epname);

				Properties stEndpt = getOrAddProperties(endpt.getCustomProperties(), utag, true);
			
				String endpointInfoString = "";
				String loggerInfoString = "";
				
				// handle endpoint value
				UIAEngine.RecordFlowMonitor rc = uiaEngine.getRecordFlowMonitor(endpt.getName());
				if (rc != null) {
					int ival;
					
					ival = rc.getProcessedInPercent();
					stEndpt.put(utag_PercentProcessed, Integer.valueOf(ival));

					lval = rc.getTotal();
					stEndpt.put(utag_Total, Long.valueOf(lval));
					// Only positive endpoint values are added to the overall total, lost and gap
					// counters.
					if (lval > 0) {
						_overallTotal += lval;
					}

					lval = rc.getLost();
					stEndpt.put(utag_Lost, Long.valueOf(lval));
					if (lval > 0) {
						_overallLost += lval;
					}

					// The lost count is stored as SeqNumGaps and summed into the gap total,
					// separately from the number of lost records.
					lval = rc.getLostCount();
					stEndpt.put(utag_SeqGaps, Long.valueOf(lval));
					if (lval > 0) {
						_overallGaps += lval;
					}
				}
				

    			EventAgent eventAgent = null;
				if (endpt.getEventTransferAgent() != null && endpt.getEventTransferAgent() instanceof EventAgent)
					eventAgent = (EventAgent) endpt.getEventTransferAgent();							

    			// handle connection values:
    			// total received/outstanding across loggers
    			// discarded, in packets and bytes counts, are counted per logger    			
				if (eventAgent != null) {
					lval = eventAgent.getPacketFlowMonitor().getReceivedBytes();
					stEndpt.put(utag_BytesReceived, Long.valueOf(lval));

					lval = eventAgent.getPacketFlowMonitor().getReceivedPackets();
					stEndpt.put(utag_PacketsReceived, Long.valueOf(lval));

					lval = eventAgent.getPacketFlowMonitor().getLostPackets();
					stEndpt.put(utag_PacketsLost, Long.valueOf(lval));
				}

				// handle logger values
				ArrayList<EndpointMetaModel.Logger> loggers = endpt.getMetaModel().getLoggers();
				
				
				// Per logger, engine counters are recorded first and transport counters after, and
				// the transport step may overwrite BytesReceived.
				if (loggers != null && loggers.size() > 0) {
					for (EndpointMetaModel.Logger logger : loggers) {
						Properties stLogger = getOrAddProperties(logger.customProperties, utag, true);
						// decoding engine statistics:
						UIAEngine.RecordFlowMonitor lrm = uiaEngine.getRecordFlowMonitor(endpt.getName(), logger.id);
						
						// handle engine values
						int ival = lrm.getProcessedInPercent();
						stLogger.put(utag_PercentProcessed, Integer.valueOf(ival));

						lval = lrm.getTotal();
						stLogger.put(utag_Total, Long.valueOf(lval));
						_total = lval;

						lval = lrm.getProcessed();
						stLogger.put(utag_Processed, Long.valueOf(lval));
						_processed = lval;

						lval = lrm.getLostCount();
						stLogger.put(utag_SeqGaps, Long.valueOf(lval));
						_gaps = lval;

						lval = lrm.getLost();
						stLogger.put(utag_Lost, Long.valueOf(lval));
						_lost = lval;
						
						// handle transport values
						lval = uiaEngine.getLoggerReceived(endpt.getName(), logger.id);
						stLogger.put(utag_BytesReceived, Long.valueOf(lval));

						lval = uiaEngine.getLoggerAvailable(endpt.getName(), logger.id);
						stLogger.put(utag_BytesOutstanding, Long.valueOf(lval));
						
						// Only loggers with loss add a line, and the endpoint tag comes once
						// before its first such line. For example, logger Main with total 1000,
						// lost 25 and gaps 3 adds "Main: Received 1000 records, lost 25 (2.50%).
						// Number of gaps = 3".
						if (_lost > 0) {
							if (endpointInfoString.isEmpty())
								endpointInfoString = "[" + epname + "]";
							double percentLost = _lost * 100.0 / _total;
 							String _strPercentLost = toPercentString(percentLost);
							// A logger's description is preferred as the display name, with its
							// name as the fallback.
							String _loggerDisplayName = logger.description;
							if (_loggerDisplayName == null)
								_loggerDisplayName = logger.name;
							loggerInfoString =
								 LineFeed + Offset + _loggerDisplayName + ": " 
									+ "Received "+_total+" records, " 
									+ "lost "+_lost+" " 
									+ "("+_strPercentLost+"). "
									+ "Number of gaps = "+_gaps;
							endpointInfoString += loggerInfoString;
						}
						
						
						if (eventAgent != null) {
					        // The first monitor whose instance id matches the logger supplies the
					        // transport counters.
					        for (EventAgent.PacketFlowMonitor loggerMon : eventAgent.getPacketFlowMonitor().getChildren()){
								Collector.LoggerID _loggerID = new Collector.LoggerID(loggerMon.getId());
								if (_loggerID.getInstanceID() == logger.id) {
									lval = loggerMon.getReceivedBytes();
									stLogger.put(utag_BytesReceived, Long.valueOf(lval));

									lval = loggerMon.getDiscardedBytes();
									stLogger.put(utag_BytesDiscarded, Long.valueOf(lval));
									
									lval = loggerMon.getReceivedPackets();
									stLogger.put(utag_PacketsReceived, Long.valueOf(lval));
									
									lval = loggerMon.getLostPackets();
									stLogger.put(utag_PacketsLost, Long.valueOf(lval));
									
									lval = loggerMon.getDiscardedPackets();
									stLogger.put(utag_PacketsDiscarded, Long.valueOf(lval));
					        		break;
								}
					        }
						}
					}
				}

				// Endpoint blocks are joined with a line feed and none is put before the first, so
				// infoString stays empty when no logger lost data.
				if (!endpointInfoString.isEmpty()) {
					if (!infoString.isEmpty()) {
						infoString += LineFeed;
					}
					infoString += endpointInfoString;
				}

			}
		}

		/**
		 * Creates and attaches a new child when none exists, otherwise reuses it and clears it
		 * when asked. The assert checks the type only with assertions enabled; otherwise a
		 * non-Properties value fails at the cast.
		 */
		private Properties getOrAddProperties(Properties parent, String name, boolean clear) 
		{
			Properties result = null;
			Object _p = parent.get(name);
			if (_p == null) {
				result = new Properties();
				parent.put(name, result);
			} else {
				assert _p instanceof Properties;
				result = (Properties) _p;
				if (clear)
					result.clear();
			}
			return result;
		}

		/**
		 * A null name means the only endpoint. With zero or two or more endpoints it returns null.
		 */
		private Endpoint getEndpoint(String name) 
		{
			if (uiaEngine == null)
				return null;
			
			if (name == null) {
				String[] endpointNames = uiaEngine.getEndpointNames();
				if (endpointNames == null || endpointNames.length != 1) {
					return null;
				}
				name = endpointNames[0];
			}

			Endpoint ep = uiaEngine.getEndpoint(name);
			return ep;
		}

		private EndpointMetaModel.Logger getLogger(String endpointName, String loggerName) 
		{
			Endpoint endpt = getEndpoint(endpointName);
			if (endpt == null)
				return null;
			
			return getLogger(endpt, loggerName);
		}
		
		/**
		 * Names are compared case-insensitively and the first matching logger is returned.
		 */
		private EndpointMetaModel.Logger getLogger(Endpoint endpt, String loggerName) 
		{
			ArrayList<EndpointMetaModel.Logger> loggers = endpt.getMetaModel().getLoggers();
			// detail statistics for loggers 
			if (loggers != null && loggers.size() > 0) {
				for (EndpointMetaModel.Logger logger : loggers) {
					if (logger.name.compareToIgnoreCase(loggerName) == 0) {
						return logger;
					}
				}
			}

			return null;
		}

		/**
		 * Number values come back as Long, and absent or non-numeric values give null. This
		 * expects update to have created the utag child on the endpoint.
		 */
		public Long getEndpointItemValue(
			String endpointName, 
			String fieldName) 
		{
			Endpoint endpt = getEndpoint(endpointName);
			if (endpt == null)
				return null;
			Properties utagProp = (Properties) endpt.getCustomProperties().get(utag);
			Object oval = utagProp.get(fieldName);
			if (oval instanceof Number) {
				return ((Number)oval).longValue();
			}
			return null;
		}
		
		/**
		 * Same lookup as for endpoints, on the logger's properties, and it also depends on update
		 * having run.
		 */
		public Long getLoggerItemValue(
			String endpointName, 
			String loggerName, 
			String fieldName) 
		{
			EndpointMetaModel.Logger logger = getLogger(endpointName, loggerName);
			if (logger == null) 
				return null;
			Properties utagProp = (Properties) logger.customProperties.get(utag);
			Object oval = utagProp.get(fieldName);
			if (oval instanceof Number) {
				return ((Number)oval).longValue();
			}
			return null;
		}

		/**
		 * lastReportDoc is cleared first, so it is left null on failure. The root records the
		 * current date and the session name, and each endpoint and logger element carries the
		 * report keys in reportItems order.
		 */
		public Document createDOM()
		{
			lastReportDoc = null;
			Document doc = null;
			
			if (uiaEngine == null) 
				return doc;


            DocumentBuilderFactory docFactory;
			try {
				docFactory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	            // root elements
	            doc = docBuilder.newDocument();
	            
	            Element xRoot = doc.createElement(rootName);
				doc.appendChild(xRoot);
				
				uiaEngine.getCustomProperties();
				Date date = new Date();
				xRoot.setAttribute("Date", date.toString());
				if (uiaEngine.getUiaSession() !=null) {
					xRoot.setAttribute("Name", uiaEngine.getUiaSession().getName());
				}
				String[] reportItems = {
					utag_BytesReceived, 
					utag_BytesOutstanding,
					utag_BytesDiscarded, 
					utag_PacketsReceived,
					utag_PacketsLost, 
					utag_PacketsDiscarded,
					utag_Total, 
					utag_Received, 
					utag_Processed,
					utag_SeqGaps,
					utag_Lost, 
					utag_Discarded, 
					utag_PercentProcessed, 
				};
	
				for (String epname : uiaEngine.getEndpointNames()) {
					Endpoint endpt = uiaEngine.getEndpoint(epname);
	    			// Expects update to have stored a utag child for every endpoint before the DOM
	    			// is built.
	    			Properties utagProp = (Properties) endpt.getCustomProperties().get(utag);
	    			
	    			Element xEndpt = doc.createElement("Endpoint");
					xRoot.appendChild(xEndpt);
					xEndpt.setAttribute("Name", endpt.getName());
					xEndpt.setAttribute("ID", Integer.toString(endpt.getDestID()));
					xEndpt.setAttribute("OutFile", endpt.getOutFile());
	    			Object oval;
	    			for (String key : reportItems) {
						String val = null;
	    				oval = utagProp.get(key);
	    				// Only Number and String values are written, so keys the report never set
	    				// produce no element.
	    				if (oval instanceof Number)
	    					val = ((Number)oval).toString();
	    				else if (oval instanceof String)
	    					val = ((String)oval);
						if (val != null) {
			        		Element xElm = doc.createElement(key);
			        		xElm.appendChild(doc.createTextNode(val));
			        		xEndpt.appendChild(xElm);
						}
	    			}
	    			
					ArrayList<EndpointMetaModel.Logger> loggers = endpt.getMetaModel().getLoggers();
					if (loggers != null && loggers.size() > 0) {
						for (EndpointMetaModel.Logger logger : loggers) {
							Properties utagPropLogger = (Properties) logger.customProperties.get(utag);
							Element xLogger = doc.createElement("Logger");
		    				xEndpt.appendChild(xLogger);
		    				xLogger.setAttribute("Name", logger.name);
		    				xLogger.setAttribute("Type", logger.type);
		    				xLogger.setAttribute("ID", Integer.toString(logger.id));
		    				xLogger.setAttribute("Description", logger.description);
		        			for (String key : reportItems) {
								String val = null;
		        				oval = utagPropLogger.get(key);
		        				if (oval instanceof Number)
		        					val = ((Number)oval).toString();
		        				else if (oval instanceof String)
		        					val = ((String)oval);
		    					if (val != null) {
		    		        		Element xElm = doc.createElement(key);
		    		        		xElm.appendChild(doc.createTextNode(val));
		    		        		xLogger.appendChild(xElm);
		    					}
		        			}
		    			}
					}
				}
		
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				doc = null;
			}

			lastReportDoc = doc;
			return doc;
		}

		/**
		 * A null document or empty path returns without writing; the assert fires only when
		 * assertions are enabled. Output is UTF-8 with two-space indentation, and errors are
		 * printed rather than thrown.
		 */
		public void exportXML(Document doc, String outputFile, int mode)
		{
			if (doc == null || outputFile.isEmpty()) {
					assert false;
					return;
			}
			
			try {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				transformerFactory.setAttribute("indent-number", new Integer(2)); 
				Transformer transformer = transformerFactory.newTransformer();
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				DOMSource source = new DOMSource(doc);
				File outFile = new File(outputFile);
				FileOutputStream fostream = new FileOutputStream(outFile);
				OutputStreamWriter ostream = new OutputStreamWriter(fostream, "utf-8");
				StreamResult result = new StreamResult( ostream);
				// The writer is closed in finally, so a failed transform still releases the file.
				try {
					transformer.transform(source, result);
				} finally {
					ostream.close();
				}
			} catch (TransformerException e) {
				e.printStackTrace();
				assert false;
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				assert false;
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				assert false;
				return;
			} catch (IOException e) {
				e.printStackTrace();
				assert false;
				return;
			}
		}
		
		/**
		 * getFullPath returns null without a data source, and bSaveToFile false also gives null.
		 * Either way the DOM is still rebuilt by the next call and only the write is skipped.
		 */
		protected void exportXML() 
		{
			String summaryFilename = getFullPath("UIADataSummary.xml");
			if (!bSaveToFile)
				summaryFilename = null;
			exportXML(summaryFilename, 0);
		}
		
		/**
		 * createDOM runs before the path check, so lastReportDoc is refreshed even when nothing is
		 * written.
		 */
		public void exportXML(String outputFile, int mode) 
		{
			Document doc = createDOM();
			if (doc == null || outputFile == null || outputFile.isEmpty())
				return;
			exportXML(doc, outputFile, mode);
		}

		/**
		 * Copies the UTF-8 file into a new DOM through an identity transform. Any listed failure
		 * prints the error and returns null.
		 */
		public Document importXML(String inputFile) 
		{
			Document doc = null;
			try {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// do not resolve external DTDs or entities of the imported file
				transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				Transformer transformer = transformerFactory.newTransformer();
				FileInputStream fistream = new FileInputStream(inputFile);
				InputStreamReader istream = new InputStreamReader(fistream, "utf-8");
				StreamSource source = new StreamSource(istream);
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	            doc = docBuilder.newDocument();
				DOMResult result = new DOMResult(doc);
				try {
					transformer.transform(source, result);
				} finally {
					istream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				doc = null;
				assert false;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				doc = null;
				assert false;
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				doc = null;
				assert false;
			} catch (TransformerException e) {
				e.printStackTrace();
				doc = null;
				assert false;
			} catch (IOException e) {
				e.printStackTrace();
				doc = null;
				assert false;
			}

			return doc;
		}

		/**
		 * Pushes gaps, lost count and the per-logger lines to the status bar only when something
		 * was lost, with counts reset.
		 */
		protected void reportToStatusBar() 
		{
			if (_overallLost > 0) {
				reportDataLoss(_overallGaps, _overallLost, infoString, true);
			}
		}
	}

	/**
	 * One-shot timer that stops transfer at the end of the capture period. OnDisconnect cancels
	 * it.
	 */
	Timer runTimer = null;
	
	/**
	 * Returns null when a dialog is cancelled or no usable configuration is found, and OnConnect
	 * then removes the activity. A non-null return means connected, failed after trying, or
	 * waiting for an IP address.
	 */
	public RunParam connect()
	{
		// Check the source mode
		if (!isSourceModeFile()) {
			// Live collection mode, use the live RunParam.
			m_runParam = m_runLiveParam;
		} else if (isSourceModeFile() && m_bPromptDialog) {
			// File import mode, set the RunParam to run file parameter
			m_runParam = m_runFileParam;
		}

		// RunParam attached to the activity as a property, if any
		RunParam runParamProperty = (RunParam) getProperty(Property_RunParm);
		
		// Check if the activity was created with an attach Uia configuration
		Session.Config userCfg = (Session.Config) getProperty(Property_UiaConfig);

		// An attached configuration replaces the stored one before dialogs run, so a dialog starts
		// from it.
		if (userCfg != null) {
			exUiaSession.setConfig(userCfg);
		} 

		// prompt the dialog matching the source mode
		if (m_bPromptDialog && !isSourceModeFile()) {
			// A cancelled dialog returns null. An accepted result becomes both the current
			// parameter set and the remembered one for the next live run.
			RunParam runParam;
			runParam = Util.RunLiveDialog(m_runParam);
			if (runParam == null) {
				return null;
			} else {
				m_runParam = runParam;
				m_runLiveParam = runParam;
			}
		} else if (m_bPromptDialog && isSourceModeFile()) {
			RunParam runParam;
			runParam = Util.RunFileDialog(m_runParam);
			if (runParam == null) {
				return null;
			} else {
				m_runParam = runParam;
				m_runFileParam = runParam;
			}
		} else if (runParamProperty != null) {
			// Without a dialog, a RunParam property takes over. In file mode with neither,
			// m_runParam keeps whatever object it already held.
			m_runParam = runParamProperty;
		} 

		Session.Config detectedCfg = null;
		// An explicit configuration file takes priority over detection and skips validation and
		// DebugSessionHandler registration.
		if (m_runParam.configFilename != null && m_runParam.configFilename.length() > 0){
			if (openConfig(m_runParam.configFilename) == null) {
				showMessage("UIA configuration", "Cannot open the UIA configuration file " + m_runParam.configFilename);
				return null;
			}
		} else {
			// Check if there is already a UIA configuration to use
			detectedCfg = exUiaSession.getConfig();
			
			// Order of fallbacks: the stored configuration first, then detection from the
			// debugger.
			if (detectedCfg == null) { 
				detectedCfg = autoConfigFromDebugger();
			}

			if (detectedCfg == null) { 
				showMessage("UIA session detection", "Cannot detect a valid UIA session. Please ensure a UIA compliant program is loaded to the target.");
				return null;
			} 
			else {
				// adjust "localhost" settings, which should denote "no address set"
				String unknownIP = "localhost";
				
				// check for pending status
				String addr = detectedCfg.getEventTransport().getAddress();
				// "localhost" is taken to mean no address set and is replaced by Util.PENDING_IP,
				// which isUiaSessionPendingConnect tests later. Both transports must be present
				// here.
				if (addr != null && addr.compareToIgnoreCase(unknownIP) == 0) {
					detectedCfg.getEventTransport().setAddress(Util.PENDING_IP);
				}
				
				addr = detectedCfg.getMsgTransport().getAddress();
				if (addr != null && addr.compareToIgnoreCase(unknownIP) == 0) {
					detectedCfg.getMsgTransport().setAddress(Util.PENDING_IP);
				}
				
				// Each problem is listed as "field:problem. hint". In file mode address problems
				// on either transport are skipped, so only the remaining problems abort the
				// connect.
				Util.ConfigStatus cfgStatus = Util.checkConfig(detectedCfg);
				if (cfgStatus != null && cfgStatus.getProblems().size() > 0) {
					String details = new String();
					HashMap<String, Util.ConfigStatus.Problem> problems = cfgStatus.getProblems();
					for (String problemField: problems.keySet()) {
						Util.ConfigStatus.Problem problem = problems.get(problemField);
						
						if (isSourceModeFile()) {
							/*
							 * In File mode, we just need info from event xSport 
							 * don't need to worry about message xSport
							 */
							
							if (problem.field.compareToIgnoreCase("MessageTransport.address") == 0
								|| problem.field.compareToIgnoreCase("EventTransport.address") == 0) 
								continue;
								
						}
						details = details + problemField + ":" +
							problem.problem + ". " + 
							problem.hint + "\n";
					}
					if (details.length() > 0) {
						showMessage("UIA session detection", 
								"Invalid UIA configuration.\n" +
								"Error items:\n" +
								details);	
						return null;
					}
				}
				
				// Registration happens only on this detection path.
				DebugSessionHandler.getInstance().registerSysUIAActivities(this);
			}		
		}

		// The capture settings feed connect(...). Transfer during capture is the inverse of
		// transportDataAfter, and maxData is scaled in preConnect.
		setCapPeriod(m_runParam.duration);
		setResetBeforeCapture(m_runParam.clearExistingData);
		setTransportDuringCapture(!m_runParam.transportDataAfter);
		setMaxCapSize(m_runParam.maxData);

		if (exUiaSession.session == null)
			setupDStoUIA();
		// With a pending address, Util.waitIPAddr(0) is checked once. If nothing has resolved yet,
		// the connect is deferred to onPendingConnect and the parameters are returned so the
		// activity is kept.
		if (exUiaSession.isUiaSessionPendingConnect()) {
			// Check whether the IP address has already been resolved
			String _ip = Util.waitIPAddr(0);   // 0: check current status.
			if (_ip == null) {
				exUiaSession.onPendingConnect();
				Util.logStatus(new Util.Status(IStatus.OK, "Pending on IP address from target."));
				return m_runParam;
			} 
			// detected IP address as pending IP has been resolved.
			Session.Config currentCfg = exUiaSession.getConfig();

			// A resolved address is written to both transports of the stored configuration before
			// connecting.
			currentCfg.getEventTransport().setAddress(_ip);
			currentCfg.getMsgTransport().setAddress(_ip);
		} 
		 
		// connect
		connect(isSourceModeFile(), getCapPeriod(), m_runParam.captureFilename);
		return m_runParam;
	}
	
	/**
	 * When true, each connect(boolean,int,String) first clears the analysis feature's data through
	 * reset().
	 */
	boolean resetAFBeforeConnect = true;
	
	public boolean isResetAFBeforeConnect() {
		return resetAFBeforeConnect;
	}

	public void setResetAFBeforeConnect(boolean resetAFBeforeConnect) {
		this.resetAFBeforeConnect = resetAFBeforeConnect;
	}

	/**
	 * Does nothing if already connected. Sequence: set mode and capture file, reset data,
	 * preConnect, Util.Connect, openDS, then start capture. For example, a capPeriod of 10 with
	 * transfer during capture starts transfer and schedules a stop after 10,000 ms; with transfer
	 * afterwards it sends one snapshot; 0 runs free until stopped.
	 */
	public synchronized void connect(boolean srcFile, int duration, String capFile) 
	{
		if (isUiaSessionConnected())
			return;

		setSourceMode(srcFile ? SourceMode.File : SourceMode.Live);
		exUiaSession.setUserCapFilename(capFile);
		setCapPeriod(duration);

		if (resetAFBeforeConnect)
			reset();

		// A failed preConnect logs the summary as a connection error and never reaches
		// Util.Connect.
		if (!preConnect()) {
			showUiaSummary(true);
			return;
		}

		// A connect exception refreshes the UI and logs the summary. The data source is not
		// opened.
		try {
			reportStatus(strConnecting);
			Util.Connect(exUiaSession.session);
		} catch (Exception e) {
			refreshConnectionState(); 
			// connect errors, present the UIA report
			showUiaSummary(true);
			return;
		} 
		boolean connected = isUiaSessionConnected();
		refreshConnectionState(); 

		// openDS runs only when the session reports connected, because it refuses to link to a
		// disconnected session.
		if (connected)
			openDS();

		if (connected) {
			if (capPeriod > 0) {
				if (transportDuringCapture) {
					// transfer data during the capture period
					if (isResetBeforeCapture()) {
						new OnResetLoggers().run();
					}
					new OnResumePause().run();
					// The timer task runs OnResumePause again, which toggles collection off
					// because it was just turned on, unless something else changed it in between.
					runTimer = new Timer();
					runTimer.schedule(new TimerTask() {
						public void run() {
							new OnResumePause().run();
						}
					}, capPeriod * 1000);
				} else {
					// take a snapshot over the capture period
					new OnSnapshot().run();
				}
			} else {
				// freerun
				if (isResetBeforeCapture()) {
					new OnResetLoggers().run();
				}

				new OnResumePause().run();
			}
		}
		reportStatus();
		refreshProcessState();

		// Generate Summary report
		showUiaSummary(! connected);				
	}

	/**
	 * A null from connect(), meaning a cancelled dialog or a bad or missing configuration, removes
	 * the activity from its session.
	 */
	public class OnConnect implements IRun
	{
		@Override
		public void run() 
		{
			if (connect() == null) {
				removeFromSession();
			}
		}
	}

	/**
	 * Decoding is resumed and the activity unregistered before the connection check, so both
	 * happen even when already disconnected.
	 */
	public synchronized void disconnect() 
	{
		if (this.uiaSource != null) {
			uiaSource.resume();
		}
		
		DebugSessionHandler.getInstance().unregisterSysUIAActivity(this);
		
		if (!isUiaSessionConnected())
			return;

		// Stops transfer through the toggle, which also logs a data summary.
		if (exUiaSession.isCollecting())
			new OnResumePause().run();

		// wait for the message queues to be empty
		if (exUiaSession.session != null && exUiaSession.session.getEndpoints() != null) {
			// Waits at most 5000 ms, in 500 ms steps, for every endpoint's message queue to empty.
			// An interrupt ends the wait early.
			long timeout = 5000;
			try {
				while (timeout > 0) {
					boolean queueEmpty = true;
					for (Endpoint endpt : exUiaSession.session.getEndpoints().values()) {
						// The cast expects each message transfer agent to be a MsgAgent or null.
						MsgAgent msgAgent = (MsgAgent) endpt.getMessageTransferAgent(); 
						if (msgAgent != null && msgAgent.msgInQueue() > 0) {
							queueEmpty = false;
							break;
						}
					}
					if (queueEmpty) {
						timeout = 0;
						break;
					}
					timeout -= 500;
					Thread.sleep(500);
				}
			}
			catch (InterruptedException e) {
			}
		}
		
		// If Util.Disconnect throws, the UI is refreshed and the method returns, leaving the
		// transport settings and the data source as they were.
		try {
			reportStatus(strDisconnecting);
			Util.Disconnect(exUiaSession.session);
		} catch (Exception e) {
			refreshConnectionState();
			return;
		}
		
		// File mode puts back the transport types and capture file that switchEventXsportToFile
		// saved.
		if (isSourceModeFile()) {
			exUiaSession.restoreEventXsport();
		}
		boolean connected = isUiaSessionConnected();
		refreshConnectionState();

		// Disconnect succeeded, close current data source
		if (!connected) {
			// The data source is closed and the summary logged only once the session actually
			// reports disconnected.
			closeDS();
			
			// Generate Summary report
			showDataSummary();
		} 
	}

	/**
	 * The timer is cancelled first so that its stop task cannot fire after the session is gone.
	 */
	public class OnDisconnect implements IRun
	{
		@Override
		public void run() 
		{
			if (runTimer != null) {
				runTimer.cancel();
				runTimer = null;
			}
			disconnect();
		}
	}

	/**
	 * The run/stop button does exactly what the connect/disconnect action does.
	 */
	public class OnSysRunStop implements IRun
	{
		@Override
		public void run() 
		{
			new OnConnectDisconnect().run();
		}
	}

	/**
	 * The result of connect() is ignored here, so cancelling a dialog from this action does not
	 * remove the activity.
	 */
	public class OnConnectDisconnect implements IRun
	{
		@Override
		public void run() 
		{
			boolean connected = isUiaSessionConnected();	
			if (!connected) {
				connect();
			} else {
				new OnDisconnect().run();
			}
		} 
	}

	/**
	 * Returns null without a data source or with an empty name. Otherwise DataModel supplies an
	 * absolute temp-file path.
	 */
	protected String getFullPath(String filename)
	{
		UIALogSource ds = getDataSource();
		if (ds == null)
			return null;
		
		if (filename == null || filename.length() == 0)
			return null;

		return DataModel.getAbsoluteTempFileName(filename);
	}
	
	/**
	 * Every command action calls this first so that the analysis feature is running before data
	 * arrives.
	 */
	protected void runDataProvider()
	{
		if (!getDataProvider().isRunning())
			AnalysisPlugin.getDefault().startAnalysisFeature(getDataProvider(), null);
	}
	
	/**
	 * Toggles collection. Stopping also logs a data summary. Nothing happens when transfer service
	 * commands are not used.
	 */
	public class OnResumePause implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();

			if (exUiaSession == null)
				return;

			if (exUiaSession.isNoTransferServiceCommand())
				return;
						
			boolean bCollecting = exUiaSession.isCollecting();	
			
			// the "collecting" flag controls the "pause/resume" state
			if (!bCollecting) {
				exUiaSession.startAll();
			} else {
				exUiaSession.stopAll();
				showDataSummary();
			}	
			refreshTransferState();
		}
	}

	/**
	 * Starts collection only if it is not already on, then refreshes the transfer action.
	 */
	public class OnStartAll implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();

			if (exUiaSession == null)
				return;
			
			if (exUiaSession.isNoTransferServiceCommand())
				return;
						
			boolean bCollecting = exUiaSession.isCollecting();	
			
			if (!bCollecting) {
				exUiaSession.startAll();
			}
			
			refreshTransferState();
		}
	}

	/**
	 * Stops collection only if it is on, logging a summary, then refreshes the transfer action.
	 */
	public class OnStopAll implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();

			if (exUiaSession == null)
				return;
						
			boolean bCollecting = exUiaSession.isCollecting();	

			if (bCollecting) {
				exUiaSession.stopAll();
				showDataSummary();
			}	
			refreshTransferState();
		}
	}

	/**
	 * capPeriod is in seconds and is sent in milliseconds, so 5 becomes 5000, together with the
	 * reset-before-capture flag.
	 */
	public class OnSnapshot implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();
			
			if (exUiaSession == null)
				return;
			
			exUiaSession.snapshotAll(resetBeforeCapture, capPeriod*1000);
		}
	}

	/**
	 * Sends the logger reset command through the session wrapper, which shows a message if there
	 * is no session.
	 */
	public class OnResetLoggers implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();

			if (exUiaSession == null)
				return;
			
			exUiaSession.resetLoggersAll();
		}
	}

	/**
	 * Turns all loggers on through the session wrapper.
	 */
	public class OnLoggersOn implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();

			if (exUiaSession == null)
				return;
			
			exUiaSession.onoffLoggersAll(true);
		}
	}

	/**
	 * Turns all loggers off through the session wrapper.
	 */
	public class OnLoggersOff implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();

			if (exUiaSession == null)
				return;
			
			exUiaSession.onoffLoggersAll(false);
		}
	}

	/**
	 * Only acts once a data source is linked. Engine trackers are reset before the feature's data
	 * is cleared.
	 */
	public class OnClearBuffer implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();
			
			if (uiaSource != null) {
				if (uiaEngine != null)
					uiaEngine.resetTrackers();
				AnalysisPlugin.getDefault().clearData(getDataProvider());
			}
		}
	}

	/**
	 * Decoding is paused if possible, otherwise resumed if possible, and the process action label
	 * is updated directly rather than through refreshProcessState.
	 */
	public class OnProcessingResumePause implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();
			
			if (uiaSource == null)
				return;
			
			if (uiaSource.isPausable(true)) {
				uiaSource.pause();
				uactProcess.changeState(State.Off);
			} else if (uiaSource.isPausable(false)) {
				uiaSource.resume();
				uactProcess.changeState(State.On);
			} else {
				uactProcess.changeState(State.Disable);
			}
			ActivityManager.get().onActivityChanged(UIAActivity.this);
		}
	}
	
	/**
	 * Acts only while the engine waits for sync points. It collects the endpoints without sync,
	 * turns off multicore correlation and logs their names, each followed by a space.
	 */
	public class OnSkipSync implements IRun
	{
		@Override
		public void run() 
		{
			runDataProvider();
			
			ArrayList<String> skippedCores = null;
			
			// disable sync
			if (uiaSource != null && uiaEngine != null && uiaEngine.isWaitingForSync()) {
				skippedCores = uiaEngine.getEndpointsWithoutSync();
				uiaEngine.disableMulticoreCorrelation();
			}
			if (skippedCores != null) {
				String strSkipped = "";
				for (String core : skippedCores) {
					strSkipped += core + " ";
				}
				Util.Status status = new Util.Status(IStatus.WARNING, "Ignore correlation sync points from: "+strSkipped);
				Util.logStatus(status);
			}
		}
	}
	
	/**
	 * setup UIA engine and UIA session for a live session or playback
	 */
	protected synchronized void setupDStoUIA() 
	{
		// unlink previous UIA Session for the activity, if any
		exUiaSession.session = null;

		// The session is unlinked first, so when no source or engine can be obtained the session
		// stays null and callers must check it. An engine the source already has is reused;
		// otherwise one is configured from the stored configuration.
		uiaEngine = null;
		uiaSource = getDataSource();
		if (uiaSource == null)
			return;

		// The capture file is handed to the source before any engine is created from the
		// configuration.
		uiaSource.setUiaCapFile(exUiaSession.userCapFilename);

		// create UIA engine
		uiaEngine = uiaSource.getEngine();
		if (uiaEngine == null) {
			uiaSource.configureUIA(exUiaSession.getConfig());
			uiaEngine = uiaSource.getEngine();
			if (uiaEngine == null)
				return;
		}

		// Obtain UiaSession
		exUiaSession.session = uiaEngine.getUiaSession();
	}
	
	/**
	 * Link the data source to the connected UIA session and start the agents
	 */
	public synchronized void openDS()
	{
		// Rebuilds the source, engine and session link before checking them. A time server is
		// installed when a factory is set, then the data flow and agents for all endpoints (null)
		// are started.
		setupDStoUIA();
		if (uiaEngine == null || exUiaSession.session == null) {
			showMessage("Open", "Cannot establish link to UIA session. Please check your connection/setup.");
			return;
		}
		if (!exUiaSession.isConnected()) {
			// The threaded engine is shut down when the session is not connected, so a half-set-up
			// link does not keep running.
			uiaSource.shutdownThreadedEngine();
			showMessage("Open", "DVT is not setup properly because UIA session is not connected to target. Please check your UIA configuration.");
			return;
		}
		
		if (timeserverFactory != null) {
			UIAEngine.ITimeServer timeServer = timeserverFactory.createInstance(uiaEngine);
			uiaEngine.setTimeServer(timeServer);
		}
		
		uiaSource.setFlow(true);
		exUiaSession.startAgents(null);
	}
	
	/**
	 * Stop the agents and the data flow after the UIA session is disconnected
	 */
	public synchronized void closeDS()
	{
		// Requires a disconnected session. It stops the agents and the data flow, then waits on
		// this object's monitor in 500 ms steps until the source no longer reports an engine or
		// the thread is interrupted.
		if (uiaEngine == null || exUiaSession.session == null || uiaSource == null)
			return;

		if (exUiaSession.isConnected()) {
			uiaSource.shutdownThreadedEngine();
			showMessage("Close", "DVT is not setup properly because UIA session is still connected to target.");
			return;
		}

		exUiaSession.stopAgents(null);
		uiaSource.setFlow(false);  
		
		// make sure engine threads are shutdown properly
		while (uiaSource.getEngine() != null) {
			try {
				wait(500);
			}
			catch (InterruptedException e) {
				break;
			}	
		}
	}
	
	/**
	 * Looks up the processor registered as UIALogSource and casts it. Returns null before the data
	 * provider exists.
	 */
	public UIALogSource getDataSource() 
	{
		if (getDataProvider() == null)
			return null;
		return (UIALogSource)(getDataProvider().getDataProcessor(dataSourceName));
	}
	
	/**
	 * Live by default. Changed by setName, both constructors and connect(boolean,int,String).
	 */
	SourceMode sourceMode = SourceMode.Live;

	public SourceMode getSourceMode() 
	{
		return sourceMode;
	}

	public void setSourceMode(SourceMode sourceMode) {
		this.sourceMode = sourceMode;
	}

	boolean isSourceModeFile() {
		return sourceMode == SourceMode.File;
	}

	/**
	 * Set by connect() as the inverse of transportDataAfter. When false and capPeriod is positive,
	 * a snapshot replaces timed transfer.
	 */
	boolean transportDuringCapture = false;

	public boolean isTransportDuringCapture() 
	{
		return transportDuringCapture;
	}

	public void setTransportDuringCapture(boolean flag) 
	{
		transportDuringCapture = flag;
	}

	/**
	 * When true, loggers are reset before transfer starts, or the snapshot command is told to
	 * reset.
	 */
	boolean resetBeforeCapture = false;
	
	public boolean isResetBeforeCapture() 
	{
		return resetBeforeCapture;
	}

	public void setResetBeforeCapture(boolean flag) 
	{
		resetBeforeCapture = flag;
	}
	
	/**
	 * Capture period in seconds; 0 means free run until the user stops transfer.
	 */
	int capPeriod = 0;

	public int getCapPeriod() 
	{
		return capPeriod;
	}

	public void setCapPeriod(int capPeriod) 
	{
		this.capPeriod = capPeriod;
	}
	
	/**
	 * Scaled by 1,000,000 in preConnect; 0 leaves the session's capture size property unset.
	 */
	int maxCapSize = 0;

	private int getMaxCapSize() 
	{
		return maxCapSize;
	}

	public void setMaxCapSize(int maxCapSize) 
	{
		this.maxCapSize = maxCapSize;
	}

	/**
	 * openDS calls createInstance once per successful open, passing the engine it just linked.
	 */
	public static interface  ITimeServerFactory 
	{
		UIAEngine.ITimeServer createInstance(UIAEngine engine);
	}
	
	/**
	 * Only event codes 7 to 10 clear the pending connection state; any other code is ignored.
	 */
	public void onIDECPUEvent(String cpu, int event) 
	{
		switch(event) {
		case 7:
		case 8:
		case 9:
		case 10:
			exUiaSession.resetPendingConnect();
			break;
		}
	}

	/**
	 * Names come from the session's TreeMap keys, so they are sorted. Without a session the vector
	 * is empty.
	 */
	public Vector<String> getEndPointNames()
	{ 
		Vector<String> result = new Vector<String>();
		TreeMap<String,Endpoint> _sessionEndpoints = null;
		if (exUiaSession.session != null)
			 _sessionEndpoints = exUiaSession.session.getEndpoints();
		if (_sessionEndpoints != null) {
			for (String endpointName : _sessionEndpoints.keySet()) {
				result.add(endpointName);
			}
		}
		return result;
	}

	/**
	 * An attached configuration property takes precedence over the stored one.
	 */
	public Session.Config getConfig() {
		Session.Config cfg = null;
		cfg = (Session.Config) getProperty(Property_UiaConfig);
		if (cfg == null) 
			cfg = exUiaSession.getConfig();
		return cfg;
	}
	
	/**
	 *  Capture UIA session properties in one place, for support clone() and re-configuration.
	 */
	protected ExUiaSession exUiaSession = new ExUiaSession();
	/**
	 * Created by createStandardContextMenu, filled by createContextMenu and setContextMenu, and
	 * disposed in preDisable.
	 */
	protected ContextMenu m_standardContextMenu;
	
	/**
	 * This inner class captures UiaSession Transport info, Name and configuration,
	 * and wraps the collection commands sent to the session.
	 */
	public class ExUiaSession implements Session.IChangeListener 
	{
		
		/**
		 * Mirrors the activity name set through setName.
		 */
		String name = null;
		// Currently managed uia session 
		Session session = null;

		/**
		 * The configuration that preConnect copies onto the session. Dialogs and detection replace
		 * it, and switchEventXsportToFile edits it in place.
		 */
		Session.Config cfg = null;

		// Original transport types and capture file, restored after file mode
		String originalEventTransport = null;
		/**
		 * Saved by switchEventXsportToFile and put back by restoreEventXsport. They are not
		 * cleared after a restore.
		 */
		String originalMsgTransport = null;
		String originalCapFile = null;
		
		/*
		 * For connect
		 */
		String userCapFilename = null;
		
		/*
		 * For UI operation
		 */
		private boolean m_bCollecting = false;

		public void setName(String name) 
		{
			this.name = name;
		} 

		public String getName() 
		{
			return name;
		} 

		/**
		 * A null configuration is stored as is and clears the earlier one.
		 */
		public Session.Config setConfig(Session.Config newCfg) 
		{
			cfg = newCfg;
			return cfg;
		}

		/**
		 * A missing file or a failed load returns null and keeps the earlier configuration.
		 */
		public Session.Config setConfig(String cfgFile) 
		{
			Session.Config newCfg;
			try {
				newCfg = Session.Config.load(cfgFile, null);
				if (newCfg == null)
					return null;
				cfg = setConfig(newCfg);
				return cfg;
			} catch (FileNotFoundException e) {
				return null;
			}
		}
		
		public Session.Config getConfig() 
		{
			return cfg;
		}

		/**
		 * A directory becomes a file inside it, so "/data" turns into
		 * "/data/systemAnalyzerData.bin" on a system that uses '/' as separator.
		 */
		public void setUserCapFilename(String userCapFilename) 
		{
			this.userCapFilename = userCapFilename;
			if (userCapFilename != null) {
				File _tempCapFile = new File(userCapFilename); 
				if (_tempCapFile != null && _tempCapFile.isDirectory()) {
					this.userCapFilename = _tempCapFile.getPath() + File.separator + DefaultDataFileName;
				}
			}
		}
		
		/**
		 * Acts only when a session exists and a capture name is set. The name is resolved through
		 * getFullPath before being given to the session.
		 */
		public void sendUserEventCapFile() 
		{
			if (session == null)
				getConfig();

			if (session != null && this.userCapFilename != null && this.userCapFilename.length() > 0) {
				// match session file config to file name
				session.setUserEventCapFile(getFullPath(this.userCapFilename)); 
			}
		}

		/**
		 * Saves the original event type, capture file and message type, adding a NONE event
		 * transport when there is none. It returns false without changing anything when the event
		 * transport is already of file type; otherwise it sets file mode and turns the message
		 * transport off.
		 */
		public boolean switchEventXsportToFile() 
		{
			if (cfg == null)
				getConfig();
			if (cfg == null) 
				return false;
				
			if (cfg.getEventTransport () == null) {
				Session.Config.Transport _eventTransport = new Session.Config.Transport();
				_eventTransport.setType(Session.TRANSPORT_NONE);
				cfg.setEventTransport(_eventTransport);
			}
			
			originalEventTransport = cfg.getEventTransport().getType();
			originalCapFile = cfg.getEventTransport().getFile();
			
			if (cfg.getMsgTransport() != null) {
				originalMsgTransport = cfg.getMsgTransport().getType();
			} else {
				originalMsgTransport = null;
			}
			if (originalEventTransport.compareTo(Session.TRANSPORT_FILE) == 0) {
				return false;
			}
			
			cfg.getEventTransport().setType(Session.TRANSPORT_FILE);
			if (this.userCapFilename != null && this.userCapFilename.length() > 0) {
				cfg.getEventTransport().setFile(this.userCapFilename);
			}

			if (cfg.getMsgTransport() != null) {
				cfg.getMsgTransport().setType(Session.TRANSPORT_NONE);
			}
			return true;
		}
		
		/**
		 * Requires a previous switch and an event transport that still exists. The saved values
		 * are applied as they are, including a null capture file or message type.
		 */
		public void restoreEventXsport()
		{
			if (originalEventTransport == null)
				return;
			if (cfg == null || cfg.getEventTransport() == null)
				return;
			
			cfg.getEventTransport().setType(originalEventTransport);
			cfg.getEventTransport().setFile(originalCapFile);

			if (cfg.getMsgTransport() != null) {
				cfg.getMsgTransport().setType(originalMsgTransport);
			}
		}

		/*
		 * No message transport and no JTAG event transport: transfer service commands are not used
		 */
		public boolean isNoTransferServiceCommand() 
		{
			// True only when the message transport is missing or NONE and the event transport is
			// not JTAG. For example, NONE with UDP gives true, NONE with JTAG gives false, and a
			// TCP/IP message transport gives false.
			if (UIAActivity.this.exUiaSession.isNoneMsgTransport())
				return !UIAActivity.this.exUiaSession.isJtagEventTransport();
			return false;
		}
		
		/**
		 * A missing configuration or message transport counts as NONE.
		 */
		public boolean isNoneMsgTransport() 
		{
			if (cfg == null) {
				getConfig();
			}
			if (cfg != null && cfg.getMsgTransport() != null) {
				if (cfg.getMsgTransport().getType().compareTo(Session.TRANSPORT_NONE) ==0) {
					return true;
				}
			} else {
				return true;
			}
			return false;
		}

		/**
		 * A missing configuration or event transport counts as not JTAG.
		 */
		public boolean isJtagEventTransport() 
		{
			if (cfg == null) {
				getConfig();
			}
			if (cfg != null && cfg.getEventTransport() != null) {
				if (cfg.getEventTransport().getType().compareTo(Session.TRANSPORT_JTAG) ==0) {
					return true;
				}
			} else {
				return false;
			}
			return false;
		}

		/**
		 * Only a UDP event transport counts here; a TCP/IP event transport returns false.
		 */
		public boolean isEthernetTransport() 
		{
			if (cfg == null) {
				getConfig();
			}
			if (cfg != null && cfg.getEventTransport() != null) {
				if (cfg.getEventTransport().getType().compareTo(Session.TRANSPORT_UDP) ==0) {
					return true;
				}
			} else {
				return false;
			}
			return false;
		}

		/**
		 * Start collection
		 */
		public void startAll() 
		{
			// Every command method shows a message and returns when no session is linked.
			if (session == null) {
				showMessage("Start All", "Cannot perform 'Start', there might be a connection problem. Please check your connection/setup.");
				return;
			}

			// With a JTAG event transport, each endpoint's event transport is started directly
			// instead of sending commands.
			if (isJtagEventTransport()) {// start all transports
				for (Endpoint endpt : session.getEndpoints().values()) {
					if (endpt.getEventTransport() != null)
					 endpt.getEventTransport().startTransfer();
				}
				m_bCollecting = true;
				return;
			}

			// Otherwise the session gets ChangePeriod with the argument "100" and then Start,
			// addressed to service 3 with a null first argument.
			String[] parms = {"100"};
			session.sendCommand(null, 3, "ChangePeriod", parms);
			
			session.sendCommand(null, 3, "Start", null);
			// The collecting flag is set once the commands are sent; no reply from the target is
			// awaited.
			m_bCollecting = true;
		}
		
		/**
		 * Stop collection
		 */
		public void stopAll() 
		{
			if (session == null) {
				showMessage("Stop All", "Cannot perform 'Stop', there might be a connection problem. Please check your connection/setup.");
				return;
			}

			if (isJtagEventTransport()) {// stop all transports
				for (Endpoint endpt : session.getEndpoints().values()) {
					if (endpt.getEventTransport() != null)
					 endpt.getEventTransport().stopTransfer();
				}

				m_bCollecting = false;
				return;
			}

			// The flag is cleared right after the Stop command is sent, in the same way as in
			// startAll.
			session.sendCommand(null, 3, "Stop", null);
			m_bCollecting = false;
		}
		
		/**
		 * Snapshot collection
		 * 
		 * duration in ms 
		 */
		public void snapshotAll(boolean reset, int duration) 
		{
			if (session == null) {
				showMessage("Snapshot All", "Cannot perform 'Snapshot', there might be a connection problem. Please check your connection/setup.");
				return;
			}

			// Both arguments are sent as strings, so a reset with 5000 ms becomes {"true",
			// "5000"}.
			String [] parms = new String[2];
			parms[0] = Boolean.toString(reset);
			parms[1] = Integer.toString(duration);
			session.sendCommand(null, 3, "snapshot", parms);
		}
		
		/**
		 * Reset loggers
		 */
		public void resetLoggersAll() 
		{
			if (session == null) {
				showMessage("Reset All Loggers", "Cannot perform 'Reset Logger', there might be a connection problem. Please check your connection/setup.");
				return;
			}
			
			String [] parms = {"-1"};
			session.sendCommand(null, 3, "loggerReset", parms);
		}

		/**
		 * Turn all loggers on or off
		 */
		public void onoffLoggersAll(
			boolean on) 
		{
			if (session == null) {
				showMessage("Control All Loggers", "Cannot perform 'On/Off Logger', there might be a connection problem. Please check your connection/setup.");
				return;
			}
			
			// The second argument is "true" or "false".
			String [] parms = new String[2];
			parms[0] = "-1";
			parms[1] = Boolean.toString(on);
			session.sendCommand(null, 3, "loggerOn", parms);
		}

		/**
		 * Query CPU speed
		 */
		public void queryCpuSpeedAll(int waitTimeout) 
		{
			if (session == null) {
				showMessage("Query CPU Speed All", "Cannot perform 'QueryCpuSpeed', there might be a connection problem. Please check your connection/setup.");
				return;
			}

			// The query is sent first; without a positive timeout the method returns right after
			// sending it.
			session.sendCommand(null, 3, "getCpuSpeed", null);

			if (waitTimeout > 0 ) {
				// Math.max raises the timeout to at least 10000 ms, so 3000 becomes 10000 while
				// 15000 stays 15000.
				waitTimeout = Math.max(waitTimeout, 10000);
				RtaService rtaService = null;
				// only the first endpoint's service is checked
				Iterator<Endpoint> endpoints = UIAActivity.this.exUiaSession.session.getEndpoints().values().iterator();
				// Only the first endpoint's service 3 is polled, every 100 ms, until its send
				// queue is empty. A warning is logged if the time runs out.
				if (endpoints.hasNext()) {
					Endpoint endpt = endpoints.next();
					IUIAService _service = endpt.getServiceMgr().getService(3);
					if (_service != null && _service instanceof RtaService) {
						rtaService = (RtaService) _service;
					}
				}
				if (rtaService != null) {
					long t1 = System.currentTimeMillis();
					long t2;
					try {
						do {
							if (rtaService.getSendQueueLength() <= 0) 
								return;
							int _sleep = 100;
							Thread.sleep(_sleep);
							t2 = System.currentTimeMillis(); 
						} while (t2 - t1 <= waitTimeout);
						Util.logStatus(new Util.Status(IStatus.WARNING, "Get CPU speed timeout."));
					} catch (InterruptedException e) {
					}
				}
			}

		}
		
		/*
		 * Following public functions encapsulate Session operations.
		 */
		
		/**
		 * Wrapper for Session connection status.
		 */
		public boolean isConnected() 
		{
			if (session == null)
				return false;
			
			return session.isConnected();		
		}
		
		/**
		 * This is independent from the Session connection status.
		 */
		public boolean isCollecting() 
		{
			// The flag is local, set by startAll and cleared by stopAll, and reads false whenever
			// no session is linked.
			if (session == null)
				return false;
			
			return m_bCollecting;		
		}
		
		/**
		 * Wrapper for session function.
		 */
		public void startAgents(String endpoint) 
		{
			// openDS and closeDS pass null, which the session receives as the endpoint argument.
			if (session == null)
				return;
			
			session.startAgents(endpoint);
		}

		/**
		 * Wrapper for session function.
		 */
		public void stopAgents(String endpoint) 
		{
			if (session == null)
				return;
			
			session.stopAgents(endpoint);
		}
		
		/**
		 * Copies the session configuration by storing it to a temp file and loading it back,
		 * deleting the file afterwards. A missing file gives null.
		 */
		@SuppressWarnings("unused")
		private Session.Config cloneSessionConfig()
		{
			Session.Config clonedCfg = null;

			if (session == null)
				return null;
			
			Session.Config ocfg = session.getConfig();
			if (ocfg == null)
				return null;

			String tempFilename = getFullPath("temp.cfg"); 
			try {
				ocfg.store(tempFilename, null);
				clonedCfg = Session.Config.load(tempFilename, null);
			} catch (FileNotFoundException e) {
				clonedCfg = null;
			}

			new File(tempFilename).delete();

			return clonedCfg;
		}
	

		// IP resolution for pending connections

		/**
		 * When we have pending IP address with source mode being live
		 * @return
		 */
		public boolean isUiaSessionPendingConnect()
		{
			// True only for an unconnected live session whose event transport is UDP and whose
			// address is Util.PENDING_IP. The address check uses ==, so it matches only the same
			// instance that connect() assigns, not an equal string from elsewhere.
			if (session == null)
				return false;

			if (session.isConnected()) {
				return false;
			}

			if (!isSourceModeFile() && isEthernetTransport()) {
				Session.Config currentCfg = getConfig();
				if (currentCfg.getEventTransport().getAddress() == Util.PENDING_IP)
					return true;
			}
			
			return false;
		}

		/**
		 * Addresses in place before the resolved IP was written, restored by resetPendingConnect
		 * when not null.
		 */
		String originalEvtIP = null;
		String originalMsgIP = null;

		/**
		 * If no address has resolved yet, this wrapper registers for session property changes and
		 * onCustomPropertyChanged calls back here. Once an address is found it is written to both
		 * transports and the connect is retried with the current run parameters.
		 */
		public void onPendingConnect()
		{
			if (session == null) 
				return;

			String _ip = Util.waitIPAddr(0);   // immediate detection.
			if (_ip == null) {
				// waiting for resolvable IP
				session.registerChangeListener(this);
				return ;
			} 

			originalEvtIP = getConfig().getEventTransport().getAddress();
			getConfig().getEventTransport().setAddress(_ip);
			originalMsgIP = getConfig().getMsgTransport().getAddress();
			getConfig().getMsgTransport().setAddress(_ip);
			
			connect(isSourceModeFile(), getCapPeriod(),m_runParam.captureFilename);
		}

		/**
		 * Acts only for a live UDP session: the NDK properties are removed and the saved addresses
		 * written back. The saved values stay set afterwards.
		 */
		public void resetPendingConnect()
		{
			if (session == null) 
				return;

    		// Remove the NDK properties that are no longer required.
			if (!isSourceModeFile() && isEthernetTransport()) {
				session.removeCustomProperty(Util.UIA_NDKIP);
				session.removeCustomProperty(Util.UIA_NDKLINK);
				session.removeCustomProperty(Util.UIA_NDKMASTER); 

				// restore original IP address
				if (originalEvtIP != null)
					cfg.getEventTransport().setAddress(originalEvtIP);
				if (originalMsgIP != null)
					cfg.getMsgTransport().setAddress(originalMsgIP);
			}
		}	
	
		/* 
		 * Session.IChangeListener interface
		 */
		@Override
		public void onConfigChanged() 
		{
		}

		@Override
		public void onStateChanged(Session.State oldState, Session.State newState) 
		{
				
		}

		/**
		 * Any key starting with the UIA_NDK prefix triggers another resolution attempt.
		 */
		@Override
		public void onCustomPropertyChanged(String key) 
		{
			if (key.startsWith(Util.UIA_NDK)) {
				onPendingConnect();
			}	
		}
	}
	
	/**
	 * The inner-class objects are created through clonedObj so that they are bound to the copy
	 * rather than the original. The run parameters start empty, and every other field is whatever
	 * super.clone() produced.
	 */
	public Object clone() 
	{
		UIAActivity clonedObj = (UIAActivity)super.clone();
		clonedObj.exUiaSession = clonedObj.new ExUiaSession();
		clonedObj.sessionSummaryReport = clonedObj.new SessionSummaryReport();
		clonedObj.m_runParam = new RunParam();
		return clonedObj;
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
	}

	/**
	 * Removing the activity only takes it out of its session; disconnecting is left to preDisable.
	 */
	public void onRemove() 
	{
		removeFromSession();
	}

	/**
	 * All user-facing messages in this class go through Util.showMessage.
	 */
	void showMessage(String title, String text) {
		Util.showMessage(title, text);
	}

	/**
	 * Get data provider
	 */
	public AnalysisFeature getDataProvider() {
		return super.getDataProvider();
	}

	/**
	 * A dvt.auto.run property set on the activity takes precedence over this value in
	 * postAddDataProvider.
	 */
	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}
	
	/**
	 * Record counter for logBenchmark. Only its low 8 bits reach the record, so the 257th record
	 * carries 0 again.
	 */
	int seq = 0;
	/**
	 * Builds a 20-byte record: byte 0 is the low byte of seq, bytes 4 to 11 hold the current time
	 * in milliseconds, and bytes 14 and 15 differ between start and end records. The label
	 * argument is not written.
	 */
	byte [] logBenchmark(boolean start, String label) {
		byte [] rec = new byte[20];
        long time;
		
        time = System.currentTimeMillis();
		rec[0] = (byte)seq;
		rec[1] = (byte)0;
		rec[2] = (byte)20;
		rec[3] = (byte)8;
		
		// time value
		for (int i = 0; i < 8; i++) {
			// The time is stored least significant byte first. For example, 0x0102 gives 0x02 then
			// 0x01, and the remaining six bytes are zero.
			rec[4+i] = (byte) (time & 0x0ff);
			time >>= 8;
		}
		rec[12] = (byte)0x2a;
		rec[13] = (byte)0x80;
		if (start) {
			rec[14] = (byte)0x8e;
			rec[15] = (byte)0x11;
		} else {
			rec[14] = (byte)0x9a;
			rec[15] = (byte)0x11;
		}
		rec[16] = (byte)0x78; //exampleExt1 value;
		rec[17] = (byte)0x56;
		rec[18] = (byte)0x34; // anotherValue example
		rec[19] = (byte)0x12;
		seq++;
		
		return rec;
	}
	
	/**
	 * Writes one start and one end record to the source's STM stream for "Core_0". Nothing happens
	 * without a data source, and write errors are ignored.
	 */
	void testLoggerSTM() {
		if (uiaSource != null ) {
			UIALogSource.STMStream op = uiaSource.getSTMport();
			try {
				byte[] rec;
				rec = logBenchmark(true, "abc");
				op.write("Core_0", 0, 0, rec, 0, rec.length);
				rec = logBenchmark(false, "abc");
				op.write("Core_0", 0, 0, rec, 0, rec.length);
			} catch (IOException e) {
			}
						
		}
	}

}
