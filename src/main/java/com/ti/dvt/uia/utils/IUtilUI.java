package com.ti.dvt.uia.utils;

import com.ti.dvt.control.engine.activities.IActivity;

/**
 * Entry points the analysis code calls to reach the user interface: run dialogs, views, messages,
 * logging and progress.
 */
public interface IUtilUI 
{
	/**
	 * Severities are single bits so they can be or'ed into a mask for matches(). OK is zero, so
	 * or'ing it into a mask adds no bit.
	 */
	public interface IStatus {
		/**
		 * Status severity constant (value 0) indicating this status represents
		 * the nominal case. This constant is also used as the status code
		 * representing the nominal case.
		 */
		public static final int OK = 0x00000000;

		/**
		 * Status type severity (mask 0x1) indicating this status is informational
		 * only.
		 */
		public static final int INFO = 0x00000001;

		/**
		 * Status type severity (mask 0x2) indicating this status represents a
		 * warning.
		 */
		public static final int WARNING = 0x00000002;

		/**
		 * Status type severity (mask 0x4) indicating this status represents an
		 * error.
		 */
		public static final int ERROR = 0x00000004;

		/**
		 * Status type severity (mask 0x8) indicating this status represents a
		 * cancellation.
		 */
		public static final int CANCEL = 0x00000008;

		/**
		 * Returns a list of child statuses if this is a multi-status, or an empty
		 * array if this is not a multi-status.
		 * 
		 * @return a list of child statuses, possibly empty
		 * @see #isMultiStatus()
		 */
		public abstract IStatus[] getChildren();

		/**
		 * Returns the plug-in-specific status code describing the outcome. The
		 * interpretation of the code is specific to the status' plug-in.
		 * 
		 * @return plugin-specific status code
		 */
		public abstract int getCode();

		/**
		 * Returns the relevant low-level exception, or <code>null</code> if none.
		 * For example, when an operation fails because of a network communications
		 * failure, this might return the <code>java.io.IOException</code> describing
		 * the exact nature of that failure.
		 * 
		 * @return the relevant low-level exception, or <code>null</code> if none
		 */
		public abstract Throwable getException();

		/**
		 * Returns the message describing the outcome. The message is localized to
		 * the current locale.
		 * 
		 * @return a localized message
		 */
		public abstract String getMessage();

		/**
		 * Returns the unique identifier of the plug-in associated with this status.
		 * 
		 * @return the unique identifier of the relevant plug-in
		 */
		public abstract String getPlugin();

		/**
		 * Returns the severity. The severities are as follows (in descending order):
		 * <ul>
		 * <li><code>CANCEL</code> - cancelation occurred</li>
		 * <li><code>ERROR</code> - a serious error (most severe)</li>
		 * <li><code>WARNING</code> - a warning (less severe)</li>
		 * <li><code>INFO</code> - an informational ruling (least severe)</li>
		 * <li><code>OK</code> - everything is just fine</li>
		 * </ul>
		 * 
		 * @return the severity: <code>OK</code>, <code>ERROR</code>,
		 *         <code>INFO</code>, <code>WARNING</code>, or <code>CANCEL</code>
		 */
		public abstract int getServerity();

		/**
		 * Returns whether this status is a multi-status. A multi-status describes
		 * the outcome of an operation involving multiple operands.
		 * 
		 * @return <code>true</code> for a multi-status, and <code>false</code>
		 *         otherwise
		 * @see #getChildren()
		 */
		public abstract boolean isMultiStatus();

		/**
		 * Returns whether the severity of this status is <code>OK</code>.
		 * Equivalent to <code>getServerity() == OK</code>.
		 * 
		 * @return <code>true</code> if the severity is <code>OK</code>, and
		 *         <code>false</code> otherwise
		 */
		public abstract boolean isOK();

		/**
		 * Returns whether this status matches the given severity mask. A status
		 * matches a severity mask if it is a multi-status that contains a child
		 * that matches the severity mask or if it is a regular status whose
		 * severity overlaps with the severity mask.
		 * 
		 * @param severityMask a mask formed by bitwise or'ing severity mask
		 *            constants (<code>OK</code>, <code>ERROR</code>,
		 *            <code>INFO</code>, <code>WARNING</code>, and
		 *            <code>CANCEL</code>)
		 * @return <code>true</code> if there is a match, and
		 *         <code>false</code> otherwise
		 */
		public abstract boolean matches(int severityMask);

	}
	
	/**
	 * The three values passed as liveFileCSV to RunDialog.
	 */
	public static final int LIVE_DATA_TYPE = 0;
	public static final int FILE_DATA_TYPE = 1;
	public static final int CSV_DATA_TYPE = 2;

	/**
	 * liveFileCSV should be LIVE_DATA_TYPE, FILE_DATA_TYPE or CSV_DATA_TYPE.
	 */
	public abstract void RunDialog(IActivity activity, int liveFileCSV);

	/**
	 * Takes the live run settings to edit and hands back a RunParam.
	 */
	public abstract RunParam RunLiveDialog(RunParam rp);

	/**
	 * Same contract as RunLiveDialog, for runs that read from a file.
	 */
	public abstract RunParam RunFileDialog(RunParam rp);

	public abstract void OpenView();

	public abstract void OpenConfig();

	public abstract void ShowMessage(String message, String title);

	public abstract void LogInfo(String msg);

	/**
	 * Takes a status built from the IStatus severity constants above.
	 */
	public abstract void LogStatus(IStatus status);

	public abstract void setProgessDone();

	public abstract void showProgress(String message);

}
