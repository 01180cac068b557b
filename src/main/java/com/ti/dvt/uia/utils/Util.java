/*
 * Holds the UIA plug-in's shared connection state and helper routines: a single static Session
 * plus a pluggable IUtilUI that every helper reports progress, messages and status through.
 * Connect and CheckConfig load or adopt that session, then ConnectSession runs config, connect and
 * caching of the config in the CCS_DVT session in that order; Disconnect reverses it. autoConfig
 * builds a Session.Config from the IDE's CPUs and their UIA metadata, checkConfig and
 * testTransport then validate it statically and by opening sockets or ports. The remaining helpers
 * read NDK properties from the debug session, track CPU run state, count LoggerBuf loggers and
 * cache COM port scans.
 */
package com.ti.dvt.uia.utils;

import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.ideadapter.IDECPU;
import com.ti.dvt.ideadapter.IDESymbolFile;
import com.ti.dvt.uia.activities.UIAActivity;
import com.ti.dvt.uia.utils.IUtilUI.IStatus;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.EndpointMetaModel;
import com.ti.uia.host.core.EndpointMetaModel.Clock;
import com.ti.uia.host.core.EndpointMetaModel.EventCorrelation;
import com.ti.uia.host.core.EndpointMetaModel.Logger;
import com.ti.uia.host.core.EndpointMetaModel.Services;
import com.ti.uia.host.core.Session;
import com.ti.uia.host.core.Session.Config;
import com.ti.uia.host.core.Session.Config.Endpoint;
import com.ti.uia.host.core.Session.Config.Transport;
import com.ti.uia.host.transport.UARTTransport;
import com.ti.uia.host.util.SimpleMetaDataParser;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Utility static functions used in UIA plug-in
 * 
 */
public class Util {

	/**
	 * Data-source labels; the three values are plain display strings and are not compared anywhere
	 * in this class.
	 */
	public static final String SA_LIVE = "Live";
	public static final String SA_BINARY_FILE = "Binary File";
	public static final String SA_CSV_FILE = "CSV File";
	/**
	 * Names of the sessions looked up through SessionManager: UIA_DS holds NDK properties
	 * published by the debug side, UIA_DVT receives the cached communication config; the NDK_*
	 * values are custom property keys on the UIA_DS session.
	 */
	public static String UIA_DS = "CCSDebug";
	public static String UIA_DVT = "CCS_DVT";
	public static String UIA_NDK = "NDK_";
	public static String UIA_NDKIP = "NDK_IP";
	public static String UIA_NDKMASTER = "NDK_MASTER";	
	public static String UIA_NDKLINK = "NDK_LINKSPEED";
	public static String UIA_CFG_EXT = "usmxml";
	public static String PENDING_IP = "000.000.000.000";
	/**
	 * The shared session every no-argument overload acts on; it stays null until CheckConfig or
	 * Connect(Session) assigns it.
	 */
	private static Session session = null;
	/**
	 * Starts as NullUtilUI so the helpers can run before, or without, a real UI; setUI replaces it
	 * for all later calls.
	 */
	private static IUtilUI m_utilUI = new NullUtilUI();
	
	/**
	 * Fallback UI: dialogs return null, progress and logging do nothing, and only ShowMessage has
	 * an effect, printing "ERROR: title: text" to standard output.
	 */
	static class NullUtilUI implements IUtilUI {
		public void RunDialog(IActivity parent, int dataType) {
		}

		public RunParam RunLiveDialog(RunParam runParam) {
			return null;
		}

		public RunParam RunFileDialog(RunParam runParam) {
			return null;
		}

		public void OpenView() {
		}

		public void OpenConfig() {
		}

		public void ShowMessage(String title, String text) {
			String msg = title + ": " + text;
			System.out.println("ERROR: " + msg);
		}

		public void LogInfo(String info) {
		}

		public void LogStatus(IStatus status) {
		}

		public void setProgessDone() {
			
		}

		public void showProgress(String message) {
			
		}
	};
	
	/**
	 * Not synchronized; the reference is read by every helper, so it should be set before
	 * connection work starts on other threads.
	 */
	public static void setUI(IUtilUI utilUI) {
		m_utilUI = utilUI;
	}
	
	/**
	 * A null shared session counts as not connected rather than throwing.
	 */
	public static boolean isConnected(){
		return isConnected(session);
	}

	public static boolean isConnected(Session session){
		if(session==null){
			return false;
		}
		return session.isConnected();
	}
	

	public static void RunDialog(IActivity parent, int dataType){
		m_utilUI.RunDialog(parent,dataType);
	}

	public static RunParam RunLiveDialog(RunParam runParam){
		return m_utilUI.RunLiveDialog(runParam);
	}

	public static RunParam RunFileDialog(RunParam runParam){
		return m_utilUI.RunFileDialog(runParam);
	}
	
	public static void OpenConfig(){
		m_utilUI.OpenConfig();
	}
	
	public static void ConfigSession() throws Exception{
		ConfigSession(session);
	}
	
	/**
	 * Configures only once: an initialized session is left alone. On failure the UI is told first
	 * (progress closed, view opened, message shown) and the original exception is rethrown so
	 * callers still see it.
	 */
	public static void ConfigSession(Session session) throws Exception{
		try{
			if(session.isInitialized()==false){
				session.config();
			}
		} catch (Exception e){
			m_utilUI.setProgessDone();
			m_utilUI.OpenView();
			m_utilUI.ShowMessage("UIA Configuration failed", "Please check the configuration and restart UIA." + "\n" + e.getMessage());
			throw e;
		}
	}
	
	protected static void ConnectSession() throws Exception{
		ConnectSession(session);
	}
	
	/**
	 * Synchronized on the Util class together with DisconnectSession, so connect and disconnect of
	 * any session never interleave. An already connected session returns at once without touching
	 * the UI.
	 */
	protected static synchronized void ConnectSession(Session session) throws Exception{
		if(session!=null && session.isConnected()==true){
			return;
		}
		m_utilUI.LogInfo("Connecting");
		m_utilUI.showProgress("Connecting...");
		
		// Configuration must come before connect; any failure there has already been reported to
		// the UI and propagates out before connect is tried.
		ConfigSession(session);

		try{
			session.connect();
		} catch (Exception e){
			m_utilUI.setProgessDone();
			m_utilUI.OpenView();
			m_utilUI.ShowMessage("UIA Connection failed", "Please check the transport settings." +"\n"+ e.getMessage());
			throw e;
		}
		m_utilUI.LogInfo("Connected");
		m_utilUI.setProgessDone();
		// cache communication config
		setDVT_CurrentConfig(session.getConfig());
	}
	
	protected static void DisconnectSession() throws Exception{
		DisconnectSession(session);
	}
	
	/**
	 * Returns early only for a non-null session that is already disconnected; unlike
	 * ConnectSession there is no configuration step.
	 */
	protected static synchronized void DisconnectSession(Session session) throws Exception{
		if(session!=null && session.isConnected()==false){
			return;
		}
		m_utilUI.LogInfo("Disconnecting");
		m_utilUI.showProgress("Disconnecting...");
		try{
			session.disconnect();
		} catch (Exception e){
			m_utilUI.setProgessDone();
			m_utilUI.OpenView();
			m_utilUI.ShowMessage("UIA Disconnection failed", "Please check the transport settings." + "\n" +e.getMessage());
			throw e;
		}
		// close runs only after a successful disconnect; when disconnect throws, the exception
		// leaves before close is reached.
		session.close();
		m_utilUI.LogInfo("Disconnected");
		m_utilUI.setProgessDone();
	}
	
	/**
	 * Lazily loads the default session once; after it is set, later calls return immediately even
	 * if the configuration has changed since.
	 */
	public static void CheckConfig() throws Exception{
		if(session!=null){
			return;
		}
		// When no default session exists, the UI is told and an exception is thrown, leaving the
		// shared session null so the next call retries.
		session = SessionManager.getDefault().getDefaultSession();
		if(session==null){
			m_utilUI.OpenView();
			m_utilUI.ShowMessage("UIA Configuration is empty", "Please check the configuration and restart UIA.");
			//TODO: use static final strings
			throw new Exception("UIA Configuration is empty");
		}
	}
	
	public static void Connect() throws Exception{
		Connect(session);
	}
		
	/**
	 * A non-null argument replaces the shared session permanently; a null argument falls back to
	 * the shared session or the default loaded by CheckConfig.
	 */
	public static void Connect(Session session)throws Exception{
		if(session!=null){
			Util.session = session;			
		}else{
			CheckConfig();//sets session
		}
		
		ConnectSession(Util.session);
	}

	public static void ConnectDisconnect()throws Exception{
		ConnectDisconnect(session);
	}

	/**
	 * Toggles on the current state: a disconnected session is connected (with configuration), a
	 * connected one is disconnected.
	 */
	public static void ConnectDisconnect(Session session)throws Exception{
		if(!session.isConnected()){
			ConnectSession(session);
		} else {
			DisconnectSession(session);
		}
	}

	public static void Disconnect()throws Exception{
		Disconnect(session);
	}

	/**
	 * Only a connected session is passed on, so a second Disconnect is a quiet no-op.
	 */
	public static void Disconnect(Session session)throws Exception{
		if(!session.isConnected()){
			return;
		}
		DisconnectSession(session);
	}
	
	//UI Helpers
	
	/**
	 * Constructs a Vector with all its child EndPoint names
	 * 
	 * @param cfg - source Config objects
	 * @return Vector result with copy of all Endpoint names
	 */
	public static Vector<String> getEndPointNames(Session.Config cfg){
		// Both a null config and a null endpoint list yield null rather than an empty Vector, so
		// callers must handle null.
		if(cfg==null)
			return null;
		
		ArrayList<Endpoint> _cfgEndpoints = cfg.getEndpoints();
		if(_cfgEndpoints==null)
			return null;
		
		Vector<String> result = new Vector<String>();
		
		for(Endpoint ep : _cfgEndpoints){
			result.add(ep.getName());
		}
		
		return result;
	}

	/**
	 * Concatenates the children names in a delimited List of EndPoint names
	 * 
	 * @param activity - activity whose enclosing UIA activity supplies the endpoints
	 * @param delimiter - separator placed between the names
	 * @return String with all Endpoint names delimited
	 */
	public static String getEndPointNames(IActivity activity, String delimiter){
		// Joins names with the delimiter only between entries: names A and B with "," give "A,B";
		// no UIA activity or no endpoints give an empty string.
		Vector<String> endPointNames = getEndPointNames(activity);
		String result = new String();
		if(endPointNames!=null){
			for(String endPointName: endPointNames){
				result += (result.length() > 0 ? delimiter : "") + endPointName;
			}
		}
		return result;
	}
	
	/**
	 * Constructs a Vector with its UIA activity children EndPoint names
	 * 
	 * @param activity - activity whose enclosing UIA activity supplies the endpoints
	 * @return Vector result with copy of all UIA Activity Endpoint names
	 */
	public static Vector<String> getEndPointNames(IActivity activity){
		// Starts empty so an activity with no UIAActivity ancestor returns an empty Vector; the
		// nested call below can still return null.
		Vector<String> result = new Vector<String>();
		while(true){
			// Walks up the parent chain until it reaches the nearest UIAActivity or runs out of
			// parents.
			if(activity==null || activity instanceof UIAActivity){
				break;
			}
			activity = activity.getParent(); //TODO: use IParentActivity, perhaps api change
		}
		if(activity!=null){
			UIAActivity _activity = (UIAActivity)activity;
			result = getEndPointNames(_activity.getConfig());
		}
		return result;
	}

	//Messaging
	
	public static class Status implements IStatus{
		int code = 0;
		Throwable exception = null;
		String message = null;
		String plugin = null;
		/**
		 * Defaults to OK, so isOK is true until a constructor sets another severity.
		 */
		int serverity = IStatus.OK;

		public Status(String plugin, int serverity, int code, String message, Throwable exception){
			
			this.plugin=plugin;
			this.serverity=serverity;
			this.code=code;
			this.message=message;
			this.exception=exception;
		}
		
		/**
		 * Short form for messages from this plug-in: fixed plug-in id, code 0 and no exception.
		 */
		public Status(int serverity, String message){
			this.plugin="com.ti.dvt.uia";
			this.code=0;
			this.exception=null;

			this.serverity=serverity;
			this.message=message;
		}
		
		public IStatus[] getChildren() {
			return null;
		}

		public int getCode() {
			return code;
		}

		public Throwable getException() {
			return exception;
		}

		public String getMessage() {
			return message;
		}

		public String getPlugin() {
			return plugin;
		}

		public int getServerity() {
			return serverity;
		}

		public boolean isMultiStatus() {
			return false;
		}

		public boolean isOK() {
			return serverity==IStatus.OK;
		}

		/**
		 * Bitwise test: severity 2 with mask 6 gives 2 & 6 = 2, so it matches; severity OK matches
		 * only masks that share its bits.
		 */
		public boolean matches(int mask) {
			return (serverity&mask)!=0;
		}
		
	}
	
	/**
	 * Status that collects child statuses through add and reports itself as a multi-status.
	 */
	public static class MultiStatus extends Status{
		ArrayList<IStatus> children = new ArrayList<IStatus>();
		
		public MultiStatus(String plugin, int serverity, int code, String message, Throwable exception) {
			super(plugin, serverity, code, message, exception);
		}
		
		public MultiStatus(int serverity, String message) {
			super(serverity, message);
		}

		public void add(IStatus child){
			children.add(child);
		}
		
		/**
		 * Returns a new array with the children in reverse order of addition: after add(A),
		 * add(B), add(C) the result is [C, B, A].
		 */
		public IStatus[] getChildren() {
			int len = children.size();
			IStatus[] arrayStatus = new IStatus[len];
			for(int i=0;i<len;i++){
				arrayStatus[i] = children.get(len-1-i);
			}
			return arrayStatus;
		}
		
		public boolean isMultiStatus() {
			return true;
		}
	}
	
	public static void logStatus(IStatus status) {
		m_utilUI.LogStatus(status);
	}
	
	public static void showMessage(String title, String text) {
		m_utilUI.ShowMessage(title, text);
	}	
	
	/**
	 * Finds the RTA metadata file for the executable through SimpleMetaDataParser; any exception
	 * it throws reaches the caller, which in autoConfig drops that CPU.
	 */
	public static String getRtaMetaFile(String XDCPath, String executable) throws Exception{
		//TODO: move to new class, process only UIA file, return rta payload lines
		return SimpleMetaDataParser.getRtaMetaFile(executable);//TODO: handle not found exceptions
	}
	
	public static String getUiaMetaFile(String rtaFileName) {
		return SimpleMetaDataParser.getUiaMetaFile(rtaFileName);
	}
	
	/**
	 * Case-insensitive match against the Upload.JtagHalt constant or the literal alternative
	 * spelling.
	 */
	private static boolean isJtagStopmodeOnly(String mode) {
   	    if (mode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.JtagHalt) == 0) {
		    return true;
        }
        if(mode.compareToIgnoreCase("JTAGONHALT")==0){
		    return true;
        }
    	return false;
	}
	
	/**
	 * Same matching scheme as isJtagStopmodeOnly, for the combined non-JTAG plus JTAG stop-mode
	 * upload setting.
	 */
	private static boolean isNonJtagAndJtagStopmode(String mode) {
   	    if (mode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.NonJtagAndJtagHalt) == 0) {
		    return true;
        }
        if(mode.compareToIgnoreCase("NONJTAG_AND_JTAGONHALT")==0){
		    return true;
        }
    	return false;
	}

	/**
	 * Reads the NDK master property from the debug session; a missing session, missing property or
	 * empty string all give null.
	 */
	public static String getDS_NDKMaster(){
		String strMaster = null;
		Session _uiaSessionDS= SessionManager.getDefault().getSession(Util.UIA_DS);
		if(_uiaSessionDS!=null){
			String propertyMaster = _uiaSessionDS.getCustomProperty(Util.UIA_NDKMASTER);
			if(propertyMaster!=null && propertyMaster.length()>0){
				strMaster = propertyMaster;
			}
	    }
	    return strMaster;
	}

	public static String getDS_IP(){
		String strIP = null;
		Session _uiaSessionDS= SessionManager.getDefault().getSession(Util.UIA_DS);
		if(_uiaSessionDS!=null){
			String propertyIP = _uiaSessionDS.getCustomProperty(Util.UIA_NDKIP);
			if(propertyIP!=null && propertyIP.length()>0){
				strIP = propertyIP;
			}
	    }
	    return strIP;
	}

	/**
	 * Creates the debug session on demand so the IP can be stored before anyone reads it; a null
	 * IP removes the property instead of storing null.
	 */
	public static void setDS_IP(String strIP){
		Session _uiaSessionDS= SessionManager.getDefault().getSession(Util.UIA_DS);
		if(_uiaSessionDS==null){
			_uiaSessionDS=SessionManager.getDefault().createSession(Util.UIA_DS);
		}
		if(_uiaSessionDS!=null){
			if(strIP==null){
				_uiaSessionDS.removeCustomProperty(Util.UIA_NDKIP);
			}else{
				_uiaSessionDS.setCustomProperty(Util.UIA_NDKIP,strIP);
			}
		}
	}

	public static void resetDS_IP(){
		setDS_IP(null);
	}
	
	/**
	 * Stores the config in the CCS_DVT session, creating that session if needed; this is the cache
	 * filled after each connect and each autoConfig.
	 */
	public static void setDVT_CurrentConfig(Session.Config cfg){
		Session _uiaSessionDVT= SessionManager.getDefault().getSession(Util.UIA_DVT);
		if(_uiaSessionDVT==null){
			_uiaSessionDVT=SessionManager.getDefault().createSession(Util.UIA_DVT);
		}
		if(_uiaSessionDVT!=null){
			_uiaSessionDVT.setConfig(cfg);
		}
	}
	
	/**
	 * Builds a config with one endpoint per CPU that has a loaded symbol file and both metadata
	 * files. The transport variables and IP are shared across the loop, so each endpoint that sets
	 * them overwrites earlier values and the last one decides the config-wide transports.
	 */
	public static Session.Config autoConfig(int mode){
		Vector<String> comPorts; //cache
		String eventTransportType= Session.TRANSPORT_NONE;
		String msgTransportType= Session.TRANSPORT_NONE;
		String strIP=null;
		// Default ports, kept whenever the metadata gives no port or one that does not parse as an
		// integer.
		int eventPort=1235;
		int msgPort=1234;
   	    IDECPU[] cpus = null;
       	Config newCfg=null;
   	  
   	    IDE ide = IDEAdapterManager.getCurrentIDE();
   	    if(ide != null)
   	    {
   	    	cpus = IDEAdapterManager.getCurrentIDE().getCPUList();
   	    }
   	    // With no IDE or no CPUs the method returns null; otherwise it always returns a Config,
   	    // possibly with no endpoints.
   	    if(cpus != null && cpus.length>0){
   	    	newCfg = new Config();
   	    	// Counts every CPU, including skipped ones, so each endpoint's destination id equals
   	    	// its CPU's index in the IDE list: CPUs 0 and 2 loaded and 1 empty give ids 0 and 2.
   	    	int cpuDNum=-1;
   	    	for(IDECPU cpu : cpus){
   	    		cpuDNum++;
   	    		IDESymbolFile []symFiles = cpu.getSymbolFileList();

   	    		// Only the first symbol file of a CPU is used to locate metadata.
   	    		if (symFiles == null || symFiles.length <= 0)
   	    			continue;
    	    	
    	    	String outFile=null;
    	    	String rtaFile=null;
    	    	String uiaFile=null;
			
    	    	Endpoint newEndpt;
    			
    	    	try {
    	    		outFile = symFiles[0].getFileName();
    	    		if(outFile!=null){
    	    			rtaFile = getRtaMetaFile(null, outFile);
    	    			if(rtaFile!=null){
    	    				uiaFile = getUiaMetaFile(rtaFile);
    	    				if(uiaFile!=null){
    	    					newEndpt=new Endpoint();
    	    					newEndpt.setName(cpu.getCPU());
    	    					newEndpt.setDestID(cpuDNum);
    	    		  	    	newEndpt.setOutFile(outFile);
    	    			    	newEndpt.setRtaFile(rtaFile);
    	    			    	newEndpt.setUiaFile(uiaFile);
    	    			    	SimpleMetaDataParser metaDataParser = new SimpleMetaDataParser();
    	    			    	metaDataParser.setFileName(rtaFile, uiaFile);
    	    			    	EndpointMetaModel metaModel = new EndpointMetaModel();		
    	    			    	metaDataParser.parse(metaModel);

    	    			    	// An endpoint whose loggers are all LoggerBuf is left out of the
    	    			    	// config; for example 2 loggers both of type LoggerBuf are
    	    			    	// skipped, while 2 LoggerBuf out of 3 loggers are kept.
    	    			    	int numLoggerBuf = numLoggerBuf(metaModel);
    	    			    	
    	    			    	if(numLoggerBuf>0&&numLoggerBuf==metaModel.getLoggers().size()){
    	    			    		// skip this endpoint
    	    			    	}else{
    	    			    		// Clock source order: the event-correlation CPU timer with its
    	    			    		// own cycles per tick, otherwise the CPU clock with 1 cycle
    	    			    		// per tick; with neither, the endpoint keeps its defaults.
    	    			    		EventCorrelation sync = metaModel.getEventCorrelation();
    	    			    		if(sync!=null){
    	    			    			if(sync.cpuTimer!=null){
    	    			    				newEndpt.setClockFreq(sync.cpuTimer.clock.frequency);
    	    			    				newEndpt.setCyclePerTick(sync.cpuTimer.cyclesPerTick);
    	    			    			}else{//TODO: handle sync2
    	    			    				Clock cpuClk = metaModel.getCpuClock();
    	    			    				if(cpuClk!=null){
    	    			    					newEndpt.setClockFreq(cpuClk.frequency);
    	    			    					newEndpt.setCyclePerTick(1);
    	    			    				}
    	    			    			}
    	    			    		}else{
    	    			    			Clock cpuClk = metaModel.getCpuClock();
    	    			    			if(cpuClk!=null){
    	    			    				newEndpt.setClockFreq(cpuClk.frequency);
    	    			    				newEndpt.setCyclePerTick(1);
    	    			    			}
    	    			    		}
    	    			    		Services services = metaModel.getServices();
    	    			    		EndpointMetaModel.Transport xport = metaModel.getTransport();
    	    			    		if(xport!=null){
	    	        	    			// Upload modes other than None choose the transport; JTAG
	    	        	    			// run mode sets JTAG events, while stop-mode, simulator
	    	        	    			// and probe modes only mark the endpoint as a JTAG
	    	        	    			// monitor.
	    	        	    			if(xport.uploadMode!=null&&xport.uploadMode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.None)!=0){//TODO: should run if NDK rta is loaded
	    	        	    				if(xport.uploadMode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.JtagRun)==0){
	    	        	    					eventTransportType=Session.TRANSPORT_JTAG;
	    	        	    					//TODO: advanced jtag cfg if present override defaults (not used by config def)
	    	        	    				} else if(isJtagStopmodeOnly(xport.uploadMode)){
											    newEndpt.setJtagMonitor(true);
	    	        	    				} else if(xport.uploadMode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.Sim)==0){
											    newEndpt.setJtagMonitor(true);
	    	        	    				} else if(xport.uploadMode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.Probe)==0){
											    newEndpt.setJtagMonitor(true);
	    	        	    				} else if(xport.uploadMode.compareToIgnoreCase(EndpointMetaModel.Transport.Upload.NonJtag)==0 ||
												  isNonJtagAndJtagStopmode(xport.uploadMode)){
											    // The combined mode also needs the JTAG monitor
											    // flag, then shares the non-JTAG transport handling
											    // below.
											    if(isNonJtagAndJtagStopmode(xport.uploadMode)){
        										    newEndpt.setJtagMonitor(true);
												}
	    	        	    					if(xport.nonJtagTransport!=null){
	    	        	    						if(xport.nonJtagTransport.compareToIgnoreCase(EndpointMetaModel.Transport.NonJtag.Ethernet)==0){
	    	    	    	    	    					// Message transport depends on the advertised
	    	    	    	    	    					// services: none listed means UDP events with TCP
	    	    	    	    	    					// messages, an empty list means UDP only, and a
	    	    	    	    	    					// single service whose name ends in "rta" means UDP
	    	    	    	    	    					// plus TCP.
	    	    	    	    	    					if(services==null){
    	    	        	    						//assume udp event, tcp message
    	    	        	    						eventTransportType = Session.TRANSPORT_UDP;
    	    	        	    						msgTransportType = Session.TRANSPORT_TCPIP;
    	    	    	    	    					}else if(services.getItems().size()==0){
     	    	        	    						eventTransportType = Session.TRANSPORT_UDP;
    	    	        	    						msgTransportType = Session.TRANSPORT_NONE;
    	    	    	    	    					}else if(services.getItems().size()==1){
    	    	    	    	    						Services.Service service = services.getItems().get(0);
    	    	    		    						String serName = service.name.toLowerCase();
    	    	    		    						if(serName.endsWith("rta")){
    	    	        	    						eventTransportType = Session.TRANSPORT_UDP;
    	    	        	    						msgTransportType = Session.TRANSPORT_TCPIP;
	    	    	    		    	    		}else{//assertion
	    	    	    		    	    			// With assertions enabled this throws
	    	    	    		    	    			// AssertionError, which is not an Exception and so
	    	    	    		    	    			// passes the catch at the end of the loop; without
	    	    	    		    	    			// them it falls back to UDP events only.
	    	    	    		    	    			assert(false);
										    			eventTransportType = Session.TRANSPORT_UDP;
	    	        	    						    msgTransportType = Session.TRANSPORT_NONE;
	    	    	    	    	    			}
    	    	    	    	    				}else{
	    	    	    	    					assert(false);
										    		eventTransportType = Session.TRANSPORT_UDP;
	    	        	    						msgTransportType = Session.TRANSPORT_NONE;
	    	    	    	    	    				}
		
		        	    					    	String _ipAdrs=null;
		
	    	    	    	    	    			// The explicit address wins over the "ipAdrs" custom
	    	    	    	    	    			// property; the value is trimmed before use.
	    	    	    	    	    			if(xport.address!=null){
	    	    	    	    	    				_ipAdrs = xport.address;
	    	    	    	    	    			} else if(xport.customProperties!=null){
	    	    	    	    	    				_ipAdrs = xport.customProperties.getProperty("ipAdrs");
	    	    	    	    	    			}
	    	    	    	    	    			if(_ipAdrs!=null){
		    	    	    	    	    			strIP=_ipAdrs.trim();
	    	    	    	    	    			}
											
	    	    	    	    	    			String _eventPort=null;
	    	    	    	    	    			if(xport.eventPort!=null){
		    	    	    	    	    			_eventPort = xport.eventPort;
	    	    	    	    	    			} else if(xport.customProperties!=null){
	    	    	    	    	    				_eventPort = xport.customProperties.getProperty("eventPort");
	    	    	    	    	    			}
	    	    	    	    	    			if(_eventPort!=null){
		    	    	    	    	    			try {
		    	    	    		    				// Parsing uses the trimmed text; for example " 1240
		    	    	    		    				// " becomes 1240, while "abc" leaves the default
		    	    	    		    				// 1235.
		    	    	    		    				eventPort = Integer.parseInt(_eventPort.trim());
		    	    	    		    			} catch(NumberFormatException e) {
		    	    	    		    				//do nothing, eventport=1235 default
		    	    	    	    		    		}
	    	    	    	    	    			}
											
	    	    	    	    	    			String _messagePort=null;
	    	    	    	    	    			if(xport.messagePort!=null){
		    	    	    	    	    			_messagePort = xport.messagePort;
	    	    	    	    	    			} else if(xport.customProperties!=null){
	    	    	    	    	    				_messagePort = xport.customProperties.getProperty("messagePort");
	    	    	    	    	    			}
	    	    	    	    	    			if(_messagePort!=null){
		    	    	    	    	    			try {
		    	    	    		    				msgPort = Integer.parseInt(_messagePort.trim());
		    	    	    		    			} catch(NumberFormatException e) {
		    	    	    		    				//do nothing, msgport=1234 default
		    	    	    		    			}
	    	    	    	    	    			}
											
											// fall back to the IP reported by the debug session
											if (strIP == null) {
											    // Used only when neither the metadata address nor
											    // the custom property gave an IP.
											    strIP = Util.getDS_IP();
											}if (xport.ndk) {
											    //TODO: update OLD NDK rta detection to be in sync. Move to meta data parser.
												newCfg.customProperties.put("isTINDK", Boolean.toString(true));
											}
									    }else if(xport.nonJtagTransport.compareToIgnoreCase(EndpointMetaModel.Transport.NonJtag.Uart)==0){
											    eventTransportType = Session.TRANSPORT_UART;
    	    	        	    				msgTransportType = Session.TRANSPORT_NONE;
										    	// Always rescans COM ports and takes the first one
										    	// found; with none found the address is left empty.
										    	comPorts=comPortMgr.getList(ComPortMgr.ScanMode.AlwaysScan);
										    	if(comPorts.size()>=1)
										    	{
												    strIP=comPorts.firstElement();
                       				    		}else{
												    strIP="";
                       						    }
											    if(strIP!=null && strIP.length()>0 && xport.customProperties!=null){
											    	String _baudRate=xport.customProperties.getProperty("baudRate");
											    	String _dataBits=xport.customProperties.getProperty("dataBits");
											    	String _parity=xport.customProperties.getProperty("parity");
											    	String _stopBits=xport.customProperties.getProperty("stopBits");
											    	if(_baudRate!=null&&_dataBits!=null&&_stopBits!=null&&_parity!=null){
											    		// Serial parameters are appended only when all four
											    		// are present, giving for example COM3 with 115200,
											    		// 8, N, 1 the address "COM3:115200/8N1", the form
											    		// testComPort accepts by prefix.
											    		String _params = _baudRate.trim()+"/"+_dataBits.trim()+_parity.trim()+_stopBits.trim();
											    		strIP=strIP+":"+_params;
											    	}
											    }
									    }else if(xport.nonJtagTransport.compareToIgnoreCase(EndpointMetaModel.Transport.NonJtag.Usb)==0){
											    eventTransportType = Session.TRANSPORT_USB;
    	    	        	    				msgTransportType = Session.TRANSPORT_NONE;
									        }
	    	        	    				}
	    	        	    			}
    	        	    			}else if(xport.nonJtagTransport!=null && xport.nonJtagTransport.compareToIgnoreCase(EndpointMetaModel.Transport.NonJtag.STM)==0){
    	        	    				// STM is used only when the upload mode is missing or
    	        	    				// None, and only if no earlier endpoint already chose an
    	        	    				// event transport.
    	        	    				if(eventTransportType==Session.TRANSPORT_NONE){
    	        	    					eventTransportType=Session.TRANSPORT_STM;
    	        	    				}
    	        	    			}
    	    			    		}
    	    					// Reached for every endpoint not skipped by the LoggerBuf rule; an
    	    					// exception anywhere above is caught below and drops only this
    	    					// CPU's endpoint.
    	    					newCfg.addEndpoint(newEndpt);
    	    			    	}
    	    				}
    	    			}
    	    		}
    	    	} catch (Exception e){
    	    	}
   	    	}
   		    // Both transports start as NONE and are only filled in for the types chosen above, so
   		    // a config with no recognized upload mode keeps NONE on both.
   		    Transport eventTransport = new Transport();
	    	eventTransport.setType(Session.TRANSPORT_NONE);
   		    Transport msgTransport = new Transport();
	    	msgTransport.setType(Session.TRANSPORT_NONE);
	    	// UDP and UART/USB events carry the shared address; JTAG and STM events carry only
	    	// their type.
	    	if(eventTransportType==Session.TRANSPORT_UDP){
	    		eventTransport.setType(eventTransportType);
	    		eventTransport.setPort(eventPort);
	    		if(strIP!=null){
	    			eventTransport.setAddress(strIP);
	    		}
		    }else if(eventTransportType==Session.TRANSPORT_JTAG){
	    		eventTransport.setType(eventTransportType);
		    }else if(eventTransportType==Session.TRANSPORT_UART || eventTransportType==Session.TRANSPORT_USB){
	    		eventTransport.setType(eventTransportType);
	    		eventTransport.setAddress("");
	    		if(strIP!=null){
	    			eventTransport.setAddress(strIP);
	    		}
		    }else if(eventTransportType==Session.TRANSPORT_STM){
	    		eventTransport.setType(eventTransportType);
		    }
	    		
		    newCfg.setEventTransport(eventTransport);
	    	// Only a TCP message transport gets a port and address; UDP is never chosen for
	    	// messages in this method.
	    	if(msgTransportType==Session.TRANSPORT_TCPIP){
	    		msgTransport.setType(msgTransportType);
	    		msgTransport.setPort(msgPort);
	    		if(strIP!=null){
	    			msgTransport.setAddress(strIP);
	    		}
		    }else if(msgTransportType==Session.TRANSPORT_UART || msgTransportType==Session.TRANSPORT_USB){
	    		msgTransport.setType(msgTransportType);
	    		if(strIP!=null){
	    			eventTransport.setAddress(strIP);
	    		}
		    }
		    newCfg.setMsgTransport(msgTransport);
	    	//TODO: do multi endpoint config validation here, to fix conflicting properties like IP, COM, etc
	    	Util.setDVT_CurrentConfig(newCfg);
   	    	// Every config built here is also cached in the CCS_DVT session before it is returned.
   	    	return newCfg;
   	    }
		return null;
	}
	
	//Run state detection
	
	public static boolean isAllConnectedCPUsRunning(){
   	    // Returns true only when every target-connected CPU reports state 1 or 2; CPUs that are
   	    // not connected are ignored, so a non-empty list with none connected also gives true,
   	    // while no IDE or no CPUs gives false.
   	    IDECPU[] cpus = null;
 
       	IDE ide = IDEAdapterManager.getCurrentIDE();
   	    if(ide != null){
   	    	cpus = IDEAdapterManager.getCurrentIDE().getCPUList();
   	    }
   	    if(cpus != null && cpus.length>0){
   	    	for(IDECPU cpu : cpus){
   	    		if(cpu.isTargetConnected()){
   	    			int state=cpu.getTargetRunningState();
   	    			if(state!=1 && state!=2){
   	    				return false;
   	    			}
   	    		}
   	    	}
   	    	return true;
   	    }
		return false;
	}
	
	/**
	 * gets run state of CPU specified by processor name
	 * 
	 * @param cpuName - processor name
	 * @return run state value or -1 if CPU not found
	 */
	public static int getCPURunningState(String cpuName){
		// -1 marks a CPU that is not found, which also covers a missing IDE or an empty CPU list.
		int state=-1;
		IDECPU cpu = getCPUByShortName(cpuName);
		if(cpu!=null){
			state=cpu.getTargetRunningState();
		}
		return state;
	}
	
	/**
	 * gets processor object specified by processor name
	 * 
	 * @param cpuName - processor name
	 * @return processor object or null if not found
	 */
	public static IDECPU getCPUByShortName(String cpuName){
		IDECPU[] cpus = null;
	 
		IDE ide = IDEAdapterManager.getCurrentIDE();
		if(ide != null){
		    cpus = IDEAdapterManager.getCurrentIDE().getCPUList();
		}
		if(cpus != null && cpus.length>0){
		    for(IDECPU cpu : cpus){
			    // Case-insensitive comparison; the first CPU in list order whose name matches is
			    // returned.
			    if(cpu.getCPU().compareToIgnoreCase(cpuName)==0){
				    return cpu;
			    }
		    }
		}
		return null;
	}
	
	//TODO: EndpointConfig verifying util
	
	public static class ConfigStatus{
		/**
		 * One reported problem: the field path it concerns, a description and an optional hint.
		 */
		public static class Problem{
			public String field;
			public String problem;
			public String hint;

			public Problem(String field,String problem,String hint)
			{
				this.field=field;
				this.problem=problem;
				this.hint=hint;
			}
		}

		/**
		 * Keyed by field name, so a second problem for the same field replaces the first; isValid
		 * is true only while the map is empty.
		 */
		HashMap<String,Problem> problems = new HashMap<String,Problem>();
		
		public boolean isValid(){
			return problems.size()==0;
		}
		
		public HashMap<String,Problem> getProblems(){
			return problems;
		}
		
		public void addProblem(String field,String problem,String hint){
			problems.put(field,new Problem(field,problem,hint));
		}
	}

	/**
	 * ipAddrFormat is a static final String set from a literal, a compile-time constant, so this
	 * earlier initializer already sees its value.
	 */
	static Pattern ipAddrPattern = Pattern.compile(Util.ipAddrFormat);
	static final String ipAddrFormat="(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)";
	
	static final String strNull = "Null";
	static final String strUndefined = "Undefined";
	static final String strInvalid = "Invalid";
	static final String strNotDetected = "Cannot detect";

	/**
	 * Static checks only, without touching the network; every check that fails adds a problem,
	 * except that a null config reports one problem and returns at once.
	 */
	public static ConfigStatus checkConfig(Config cfg){
		ConfigStatus result = new ConfigStatus();
		String strField="";
		if(cfg==null){
			strField="Configuration";
			result.addProblem(strField, "No valid CPU detected", "Check debug session");
			return result;
		}else{
			strField="EventTransport";
			Transport transport=null;
			transport=cfg.getEventTransport();
			// A missing or NONE event transport is accepted when any endpoint is a JTAG monitor,
			// because those endpoints need no event transport.
			if(transport==null || Session.TRANSPORT_NONE.equals(transport.getType())){        	    				
				boolean noTransport = true;
				if(cfg.getEndpoints()!=null){
        			for(Endpoint endpoint : cfg.getEndpoints()){
			    		if(endpoint.isJtagMonitor()){
			    			noTransport = false;								
			    			break;
			    		}
        			}
				}
				if(noTransport){
					result.addProblem(strField, strUndefined, "");
				}
			}else if(Session.TRANSPORT_UDP.equals(transport.getType()) || Session.TRANSPORT_TCPIP.equals(transport.getType())){
				strField+=".address";								
				if(transport.getAddress()==null)
				{
					//TODO: compare manual port number from combobox and port in meta data, on WARNING toggle?
					result.addProblem(strField, strNotDetected, "Check IP address & target running state");								
				}else{
					boolean validIP=transport.getAddress().matches(ipAddrFormat);
					if(!validIP)
						result.addProblem(strField, "invalid format "+transport.getAddress(), "");
				}
			}
			strField="MessageTransport";
			transport=cfg.getMsgTransport();
			if(transport!=null && (Session.TRANSPORT_UDP.equals(transport.getType()) || Session.TRANSPORT_TCPIP.equals(transport.getType()))){
				strField+=".address";								
				if(transport.getAddress()==null)
				{
					//TODO: compare manual port number from combobox and port in meta data, on WARNING toggle?
					result.addProblem(strField, strNotDetected, "Check IP address & target running state");								
				}else{
					boolean validIP=transport.getAddress().matches(ipAddrFormat);
					if(!validIP)
						result.addProblem(strField, "invalid format "+transport.getAddress(), "");
				}
			}
			strField="Endpoints";
			ArrayList<Endpoint> endpoints=cfg.getEndpoints();
			// A config with no endpoints, as autoConfig can produce, gets a single Endpoints
			// problem.
			if(endpoints==null || endpoints.size()==0){
				result.addProblem(strField, "No valid instrumented endpoint detected.", "Check loaded program");
			}else{
				int i=0;
				for(Endpoint endpoint : endpoints){
					// Indexed field names such as "Endpoints[1].rtaFile" keep problems of
					// different endpoints from replacing each other in the map.
					strField="Endpoints["+i+"]";
					if(endpoint.getOutFile()==null){
				    	result.addProblem(strField+".outFile",
				    			"Program or symbol file not loaded",
				    			"");
					}				
					if(endpoint.getRtaFile()==null){
				    	result.addProblem(strField+".rtaFile",
				    			"Cannot find the RTA metadata file (.rta.xml)",
				    			"");
					}				
					if(endpoint.getUiaFile()==null){
						//uiaFile is not required for UART and USB transports
						if(cfg.getEventTransport()==null || !Session.TRANSPORT_UART.equals(cfg.getEventTransport().getType()) && !Session.TRANSPORT_USB.equals(cfg.getEventTransport().getType())){
					    	result.addProblem(strField+".uiaFile",
					    			"Cannot find the UIA metadata file (.uia.xml)",
					    			"");
						}
					}				
					// Only negative values are flagged, so a clock frequency or destination id of
					// zero passes.
					if(endpoint.getClockFreq()<0){
				    	result.addProblem(strField+".clockFreq",
				    			"Invalid value "+endpoint.getClockFreq(),
				    			"Must be positive number");
					}				
					if(endpoint.getDestID()<0){
				    	result.addProblem(strField+".destID",
				    			"invalid value "+endpoint.getDestID(),
				    			"Must be positive number");
					}
					i++;
				}
			}
		}
		return result;
	}
	
	/**
     * Test TCP/IP connection
     *
     * @param host server host address
     * @param port service TCP port
     * @param timeout in milliseconds 
     */
    public static void testTcpSocket(String host, int port, int timeout)
			throws IOException {
    	// A completed connect within the timeout means success; failures surface as IOException,
    	// and the socket is closed either way.
    	Socket socket = null;
		try{

			InetAddress address = InetAddress.getByName(host);
			SocketAddress socketAddr = new InetSocketAddress(address, port);

			socket = new Socket();
			// The timeout bounds only the connect; per the java.net.Socket contract a timeout of 0
			// waits without limit.
			socket.connect(socketAddr, timeout);

		}finally {
			// An error while closing is swallowed so it cannot hide the outcome of the connect.
			try {
				if (socket != null)
					socket.close();
			}
			catch (IOException ignored) {
			        /* should not be thrown */
			}
		}
    }

	/**
	 * Test UDP connection by binding the local port
	 *
	 * @param host server host address
	 * @param port service UDP port
	 * @param timeout in milliseconds 
	 */
	public static void testUdpSocket(String host, int port, int timeout)
			throws IOException {
		DatagramSocket socket = null;
		try{
			// Checks only that the given local UDP port can be bound; binding fails with an
			// exception when another socket already holds it, and the socket is released in
			// finally.
			socket = new DatagramSocket(port);
		}finally {
			if(socket!=null){
				socket.disconnect();
				socket.close();
			}
		}
	}
	
	/**
	 * Class singleton
	 * used for caching, threading issues may occur if two process ask for port list
	 */
	static ComPortMgr comPortMgr = new ComPortMgr();
	
	public static ComPortMgr getComPortMgr(){
		return comPortMgr;
	}
	
    public static class ComPortMgr{
		/**
		 * Status entries logged before and after each scan; they are created once per manager and
		 * reused for every scan.
		 */
		Status statusScanning = new Status(IStatus.OK, "Scan COM ports ...");
		Status statusScanDone = new Status(IStatus.OK, "Scan COM ports done.");

		public enum ScanMode { Auto,
							   AlwaysScan,
							   NoScan };
		Vector<String> ports = new Vector<String>();
		
    	public ComPortMgr(){}
    	
    	/**
    	 * Auto scans only while the cache is empty, AlwaysScan rescans every time, and NoScan
    	 * returns the cache as is. Each scan replaces the cached Vector with the one UARTTransport
    	 * returns.
    	 */
    	public Vector<String> getList(ScanMode scanMode){
    		switch(scanMode){
    		case Auto:
    			if(ports.size()==0){
    				Util.logStatus(statusScanning);
    				m_utilUI.showProgress("Scanning COM ports ...");

    				ports = UARTTransport.getPortList();
    				
    	    		m_utilUI.setProgessDone();
    				Util.logStatus(statusScanDone);
    			}
    			break;
    		case AlwaysScan:
   				Util.logStatus(statusScanning);
				m_utilUI.showProgress("Scanning COM ports ...");
   				
				ports = UARTTransport.getPortList();
   				
	    		m_utilUI.setProgessDone();
   				Util.logStatus(statusScanDone);
    			break;
    		default:
    		}
			return ports;
    	}
    	
    	/**
    	 * Returns the cached list without scanning; it is the same Vector later scans may replace.
    	 */
    	public Vector<String> getList(){
			return ports;
    	}

    	/**
    	 * Empties the cached Vector in place, which also empties any list a caller got earlier
    	 * from getList, and makes the next Auto call rescan.
    	 */
    	public void clear(){
    		ports.clear();
    	}
    	
		public boolean isEmpty(){
			return ports.size()==0;
		}
    }
	    
    /**
     * Test Serial(SCI) connection
     *
     * @param port serial port name
     * @param timeout in milliseconds 
     */
    public static void testComPort(String port, int timeout) throws IOException {
		// Always rescans, then accepts an exact name or a name followed by ":" and serial
		// parameters, matching the address form autoConfig builds; a null port matches nothing and
		// fails.
		Vector<String> ports=comPortMgr.getList(ComPortMgr.ScanMode.AlwaysScan);
		for(String comport : ports){
			if(comport.equalsIgnoreCase(port) || (port != null && port.startsWith(comport + ":"))){
				return;
			}
		}
		throw new IOException("Port not available.");
    }

    public static String testTransport(Config cfg, int timeout) {
        String errMsg;
        
		// Returns null for success or when there is nothing to test, otherwise the message of the
		// first failing check.
		if(cfg==null){        	    				
			return null;
		}

		errMsg = null;
		Transport mtransport = cfg.getMsgTransport();
		// The message transport is tested first and only for TCP; a failure returns before the
		// event transport is checked.
		if(mtransport!=null && !Session.TRANSPORT_NONE.equals(mtransport.getType())){
	    	if(Session.TRANSPORT_TCPIP.equals(mtransport.getType())){
	    		try {
		    		String host = mtransport.getAddress();                    
		            int port = mtransport.getPort();
		    		testTcpSocket(host, port, timeout);	    				    
	            }
	            catch(IOException e) {
	            	errMsg=e.getMessage();
	            }
	    	}
		}
		if(errMsg!=null){//check failed
			return errMsg;
		}

		errMsg = null;
		Transport etransport = cfg.getEventTransport();
		// Event transport checks by type: TCP connects, UDP binds the local port, UART/USB looks
		// for the port in a fresh scan; other types are not tested.
		if(etransport!=null && !Session.TRANSPORT_NONE.equals(etransport.getType())){
	    	if(Session.TRANSPORT_TCPIP.equals(etransport.getType())){
	    		try {
		    		String host = etransport.getAddress();                    
		            int port = etransport.getPort();
		    		testTcpSocket(host, port, timeout);	    				    
	            }
	            catch(IOException e) {
	            	errMsg=e.getMessage();
	            }
	    	}else if(Session.TRANSPORT_UDP.equals(etransport.getType())){
	    		try {
	    			String host = etransport.getAddress();                    
	    			int port = etransport.getPort();
	    			testUdpSocket(host, port, timeout);	    				    
	    		}
	    		catch(IOException e) {
	    			errMsg=e.getMessage();
	    		}
	    	}else if(Session.TRANSPORT_UART.equals(etransport.getType()) || Session.TRANSPORT_USB.equals(etransport.getType())){
	    		try {
	    			String portName=etransport.getAddress();
	    			testComPort(portName, timeout);
	    		}
	    		catch(IOException e) {
	    			errMsg=e.getMessage();
	    		}
	    	}
		}
		if(errMsg!=null){//check failed
			return errMsg;
		}			
		return null;
	}
    
    public static boolean isEthernetTransport(Config cfg) {
        Transport transport = null;

		transport = cfg.getEventTransport();
		// A missing event transport counts as Ethernet; any type other than UDP or TCP gives
		// false. The config itself must be non-null.
		if(transport!=null && !Session.TRANSPORT_UDP.equals(transport.getType()) && !Session.TRANSPORT_TCPIP.equals(transport.getType())){
			return false;
		}
	    	
		return true;
	}
    
    public static boolean hasUSBTransport(Config cfg) {
        Transport transport = null;

		transport = cfg.getEventTransport();
		// Compares types case-insensitively; when the config-level transport is not USB, each
		// endpoint's own event transport is checked, so the endpoint list and each endpoint's
		// transport must be non-null.
		if(transport!=null && transport.getType().compareToIgnoreCase(Session.TRANSPORT_USB)==0)
			return true;
	    	
		//if there are endpoints, check again at each endpoint transports
		ArrayList<Endpoint> endpoints = cfg.getEndpoints();
		for(Endpoint ep:endpoints){
    		if(ep.getEventTransport().getType().compareToIgnoreCase(Session.TRANSPORT_USB)==0)
				return true;
		}
		return false;
	}
    
    public static boolean hasUARTTransport(Config cfg) {
        Transport transport = null;

		transport = cfg.getEventTransport();
		// Same two-stage search as hasUSBTransport, looking for UART instead.
		if(transport!=null && transport.getType().compareToIgnoreCase(Session.TRANSPORT_UART)==0)
			return true;
	    	
		//if there are endpoints, check again at each endpoint transports
		ArrayList<Endpoint> endpoints = cfg.getEndpoints();
		for(Endpoint ep:endpoints){
    		if(ep.getEventTransport().getType().compareToIgnoreCase(Session.TRANSPORT_UART)==0)
				return true;
		}
		return false;
	}

    /////////////////////////
    //////LOGGER////////
    /////////////////////////
    
	private static int numLoggerBuf(EndpointMetaModel metaModel)	{    	    	    			    	
    	// Counts loggers of type "LoggerBuf"; a null or empty list counts as 0.
    	ArrayList<Logger> loggers=metaModel.getLoggersByType("LoggerBuf");
    	if(loggers!=null && loggers.size()>0){
    		return loggers.size();
    	}
    	return 0;
    }
	
	public static int numLoggerBuf(Endpoint ep){
		// Re-reads and parses the endpoint's RTA and UIA metadata files on every call instead of
		// using cached results.
		SimpleMetaDataParser metaDataParser = new SimpleMetaDataParser();
		metaDataParser.setFileName(ep.getRtaFile(), ep.getUiaFile());//TODO: check return status
		EndpointMetaModel metaModel = new EndpointMetaModel();		
		metaDataParser.parse(metaModel);
		return numLoggerBuf(metaModel);
	}
	
	public static int numLoggerBuf(Config cfg){
		int count=0;
		// Sums per-endpoint counts, parsing each endpoint's metadata again; the endpoint list must
		// be non-null.
		for(Endpoint ep : cfg.getEndpoints()){
			count += numLoggerBuf(ep);
		}
		return count;
	}

    //////////////////
    //////NDK////////
    /////////////////

	public static String waitIPAddr(long timeout){
		// Needs the debug session to exist already; it is not created here, so without it the call
		// returns null at once.
		Session _uiaSessionDS= SessionManager.getDefault().getSession(Util.UIA_DS);
		if(_uiaSessionDS==null){
			return null;
		}

		// Polls every 200 ms; each flag latches once its property is non-empty, so a later empty
		// value does not reset it.
		int pollRate = 200;
		boolean ipOK = false;
		boolean linkOK = false;
		boolean coreOK = false;
		String propertyIP=null;
		String propertyLink=null;
		String propertyCore=null;
		
		// The check runs before each sleep: a timeout of 1000 gives checks at 1000, 800, 600, 400,
		// 200 and 0, about 1.2 s of sleeping in all, while a negative timeout returns null without
		// any check.
		while(timeout>=0){
	    	if(!ipOK){
	    		propertyIP = _uiaSessionDS.getCustomProperty(Util.UIA_NDKIP);
	    		if(propertyIP!=null && propertyIP.length()>0){
	    			ipOK = true;
	    		}
	    	}
	    	if(!linkOK){
	    		propertyLink = _uiaSessionDS.getCustomProperty(Util.UIA_NDKLINK);
	    		if(propertyLink!=null && propertyLink.length()>0){
	    			linkOK = true;
	    		}
	    	}
	    	if(!coreOK){
	    		propertyCore = _uiaSessionDS.getCustomProperty(Util.UIA_NDKMASTER);
	    		if(propertyCore!=null && propertyCore.length()>0){
	    			coreOK = true;
	    		}
	    	}
	    	// The IP is returned only once IP, link speed and master core have all been published.
	    	if(ipOK && linkOK && coreOK){
	    		return propertyIP;
	    	}
			try {
				Thread.sleep(pollRate);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and gives up with null, the same
				// result as a timeout.
				Thread.currentThread().interrupt();
				return null;
			}
			// Subtracts the nominal poll interval, not the measured time, so the actual wait can
			// run longer than the timeout.
			timeout-=pollRate;
		}
		return null;
	}
}
