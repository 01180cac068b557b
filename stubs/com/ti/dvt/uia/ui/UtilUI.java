// Stand-in for the UI plug-in of Code Composer Studio (the System Analyzer dialogs): the same dialogs on the console.
package com.ti.dvt.uia.ui;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.ActivityManager;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.types.Console;
import com.ti.dvt.uia.utils.IUtilUI;
import com.ti.dvt.uia.utils.RunParam;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Session;

import java.io.FileNotFoundException;

/**
 * Answers each dialog with a chain of console questions via field, where a cancel at any step
 * skips the rest and gives null, and only a full set of answers is written into the RunParam.
 * RunDialog clones the template chosen by the data type and names it; for a binary file it first
 * runs the file dialog and adds nothing on cancel. Status trees print recursively with
 * indentation, and severities past the table print as CANCEL; log, message and progress go to
 * standard output.
 */
public class UtilUI implements IUtilUI
{
	static final String UIA_TEMPLATE = "UIA-Java/UIA Log Viewer";
	static final String CSV_TEMPLATE = "Viewers-Java/Java CSV Viewer";

	/** A copy of the template joins the session under the given activity. */
	public void RunDialog(IActivity parent, int liveFileCSV)
	{
		Activity template = (Activity) ActivityManager.get().getTemplate(liveFileCSV == CSV_DATA_TYPE ? CSV_TEMPLATE : UIA_TEMPLATE);
		Activity activity = (Activity) template.clone();
		activity.setParent(parent);
		if (liveFileCSV == LIVE_DATA_TYPE) {
			activity.setName(Util.SA_LIVE + " - Dialog");
		} else if (liveFileCSV == FILE_DATA_TYPE) {
			RunParam runParam = RunFileDialog(new RunParam());
			if (runParam == null)
				return;
			activity.setProperty("runParam", runParam);
			activity.setName(Util.SA_BINARY_FILE);
		} else {
			activity.setName(Util.SA_CSV_FILE);
		}
		activity.addToCurrentSession();
	}

	/** Asks for one field; an empty answer keeps the value, "-" empties it, "cancel" gives null. */
	private static String field(String name, Object value)
	{
		String answer = Console.ask(name + " [" + value + "]");
		if (answer == null || answer.equalsIgnoreCase("cancel"))
			return null;
		return answer.length() == 0 ? String.valueOf(value) : answer.equals("-") ? "" : answer;
	}

	public RunParam RunLiveDialog(RunParam rp)
	{
		String config = field("UIA config file (empty: detect)", rp.configFilename);
		String duration = config == null ? null : field("Duration in seconds (0: free run)", rp.duration);
		String capture = duration == null ? null : field("Capture file", rp.captureFilename);
		String maxData = capture == null ? null : field("Max data in MB (0: no limit)", rp.maxData);
		String after = maxData == null ? null : field("Transport data after the capture", rp.transportDataAfter);
		String clear = after == null ? null : field("Clear existing data", rp.clearExistingData);
		if (clear == null)
			return null;
		rp.configFilename = config;
		rp.duration = Integer.parseInt(duration);
		rp.captureFilename = capture;
		rp.maxData = Integer.parseInt(maxData);
		rp.transportDataAfter = Boolean.parseBoolean(after);
		rp.clearExistingData = Boolean.parseBoolean(clear);
		return rp;
	}

	public RunParam RunFileDialog(RunParam rp)
	{
		String capture = field("Binary capture file", rp.captureFilename);
		String config = capture == null ? null : field("UIA config file (empty: detect)", rp.configFilename);
		if (config == null)
			return null;
		rp.captureFilename = capture;
		rp.configFilename = config;
		return rp;
	}

	public void OpenView()
	{
	}

	/** Prints the current UIA configuration and offers to store it as a .usmxml file. */
	public void OpenConfig()
	{
		Session session = SessionManager.getDefault().getSession(Util.UIA_DVT);
		Session.Config config = session == null ? null : session.getConfig();
		if (config == null) {
			System.out.println("UIA Config| no UIA configuration yet");
			return;
		}
		printTransport("Event transport", config.getEventTransport());
		printTransport("Message transport", config.getMsgTransport());
		for (Session.Config.Endpoint endpoint : config.getEndpoints()) {
			System.out.println("UIA Config| Endpoint " + endpoint.getDestID() + ": " + endpoint.getName() + ", out " + endpoint.getOutFile()
					+ ", rta " + endpoint.getRtaFile() + ", uia " + endpoint.getUiaFile() + ", " + endpoint.getClockFreq() + " Hz, "
					+ endpoint.getCyclePerTick() + " cycles/tick");
		}
		String file = Console.ask("Store as ." + Util.UIA_CFG_EXT + " file (empty: no)");
		if (file != null && file.length() > 0) {
			try {
				config.store(file, null);
				System.out.println("UIA Config| stored in " + file);
			} catch (FileNotFoundException e) {
				ShowMessage("UIA Config", "Cannot store " + file);
			}
		}
	}

	private static void printTransport(String label, Session.Config.Transport transport)
	{
		if (transport != null)
			System.out.println("UIA Config| " + label + ": " + transport.getType() + " address " + transport.getAddress()
					+ " port " + transport.getPort() + (transport.getFile() != null ? " file " + transport.getFile() : ""));
	}

	public void ShowMessage(String title, String message)
	{
		System.out.println("[" + title + "] " + message);
	}

	public void LogInfo(String msg)
	{
		System.out.println("UIA| " + msg);
	}

	public void LogStatus(IStatus status)
	{
		print(status, "");
	}

	private static void print(IStatus status, String indent)
	{
		String[] severities = { "OK", "INFO", "WARNING", "", "ERROR" };
		int severity = status.getServerity();
		System.out.println("Summary| " + indent + "[" + (severity < severities.length ? severities[severity] : "CANCEL") + "] " + status.getMessage());
		if (status.getChildren() != null) {
			for (IStatus child : status.getChildren()) {
				print(child, indent + "    ");
			}
		}
	}

	public void setProgessDone()
	{
	}

	public void showProgress(String message)
	{
		System.out.println("Progress| " + message);
	}
}
