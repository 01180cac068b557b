/*
 * Holds the settings for one capture run. Each public field has a getter and setter pair, so
 * XMLEncoder in PersistState treats it as a bean property and writes only the values that differ
 * from these defaults.
 */
package com.ti.dvt.uia.utils;

import com.ti.dvt.util.install.Install;

public class RunParam {
	public int duration = 0;
	public int maxData = 0;
	/**
	 * Built per instance from Install's workspace directory followed directly by the file name,
	 * with no separator inserted between them.
	 */
	public String captureFilename = Install.getWorkspaceDVTDirectory() + "systemAnalyzerData.bin";
	public String configFilename = "";
	public boolean transportDataAfter = false;
	public boolean clearExistingData = true;
	
	public int getDuration() { return duration; }
	public void setDuration(int duration) { this.duration = duration; }
	
	public int getMaxData() { return maxData; }
	public void setMaxData(int maxData) { this.maxData = maxData; }
	
	public String getCaptureFilename() { return captureFilename; }
	public void setCaptureFilename(String captureFilename) { this.captureFilename = captureFilename; }

	public String getConfigFilename() { return configFilename; }
	public void setConfigFilename(String configFilename) { this.configFilename = configFilename; }

	public boolean getTransportDataAfter() { return transportDataAfter; }
	public void setTransportDataAfter(boolean transportDataAfter) { this.transportDataAfter = transportDataAfter; }
	
	public boolean getClearExistingData() { return clearExistingData; }
	public void setClearExistingData(boolean clearExistingData) { this.clearExistingData = clearExistingData; }

}
