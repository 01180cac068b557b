/*
 * Turns UIA event records into DVT data rows. configureUIA gets or creates the shared session
 * named by Util.UIA_DS, applies the config and builds an engine that calls back onRecord. Each
 * record becomes an ordered map of columns passed to sendData, but only while flow is on. Turning
 * flow off stops the engine and drops it, so configureUIA must run again before more records
 * arrive. getSTMport feeds raw bytes to an endpoint's transfer agent for decoding.
 */
package com.ti.dvt.uia.dp;

import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;
import com.ti.dvt.uia.core.UIAEngine;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Endpoint;
import com.ti.uia.host.core.EndpointMetaModel;
import com.ti.uia.host.core.EventRecord;
import com.ti.uia.host.core.Session;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * DVT data processor "UIALogSource" of data provider "UiaLogViewer":
 * one row per decoded UIA event record.
 */
public class UIALogSource extends DataProcessor
{
	/** Raw records of an endpoint's logger, decoded as if they came over the transport. */
	public interface STMStream
	{
		/**
		 * Throws IOException when there is no engine or no endpoint of that name.
		 */
		void write(String endpointName, int loggerId, int channel, byte[] buf, int off, int len) throws IOException;
	}

	UIAEngine engine = null;
	boolean flowing = false;
	String uiaCapFile = null;

	/**
	 * Makes the UIA engine on the session of the debugger, which Live and Binary File share.
	 */
	public synchronized void configureUIA(Session.Config cfg)
	{
		Session session = SessionManager.getDefault().getSession(Util.UIA_DS);
		if (session == null)
			session = SessionManager.getDefault().createSession(Util.UIA_DS);
		// The config is set before the engine registers, so conversion in toNanoseconds can
		// already read it.
		session.setConfig(cfg);
		engine = new UIAEngine(session, this);
	}

	public synchronized UIAEngine getEngine()
	{
		return engine;
	}

	public void setUiaCapFile(String uiaCapFile)
	{
		this.uiaCapFile = uiaCapFile;
	}

	public synchronized void setFlow(boolean on)
	{
		// Turning flow on only sets the flag; it does not build an engine.
		if (on)
			flowing = true;
		else
			shutdownThreadedEngine();
	}

	public synchronized void shutdownThreadedEngine()
	{
		flowing = false;
		if (engine != null)
			engine.stop();
		engine = null;
	}

	public synchronized void pause()
	{
		if (engine != null)
			engine.setPaused(true);
	}

	public synchronized void resume()
	{
		if (engine != null)
			engine.setPaused(false);
	}

	/**
	 * @param pause true: can it pause now; false: can it resume now
	 */
	public synchronized boolean isPausable(boolean pause)
	{
		// Example: flow on and engine paused gives false for isPausable(true) and true for
		// isPausable(false).
		return flowing && engine != null && engine.isPaused() != pause;
	}

	public void setTransferPaused(boolean paused)
	{
		// Only reports a status message; the engine's pause state is left unchanged.
		sendMetadata(new StatusInfo(Level.INFO, paused ? "Transfer paused" : "Transfer running", "", "UIALogSource"));
	}

	public void onRecord(UIAEngine.DvtEventRecord dvtRecord)
	{
		// Records arriving while flow is off are dropped here, although the engine has already
		// counted them as processed.
		if (!flowing)
			return;
		EventRecord record = dvtRecord.getRecord();
		EndpointMetaModel.Logger logger = dvtRecord.getEndpoint().getMetaModel().getLogger(record.loggerId & 0xffff);
		StringBuilder args = new StringBuilder();
		for (long arg : record.args) {
			// Arguments are joined as comma-separated hex, e.g. {10, 255} becomes "0xa,0xff".
			args.append(args.length() > 0 ? "," : "").append("0x").append(Long.toHexString(arg));
		}
		LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("Time", dvtRecord.getTime());
		row.put("CPU", dvtRecord.getEndpoint().getName());
		// Falls back to the instance ID number when the metamodel has no such logger.
		row.put("Logger", logger != null ? logger.name : Integer.toString(record.loggerId & 0xffff));
		row.put("SeqNo", record.seq);
		row.put("Module", record.moduleName);
		// Assumes eventName begins with moduleName plus one separator character, e.g. module "M.A"
		// and event "M.A.E" give "E".
		row.put("Event", record.eventName.substring(record.moduleName.length() + 1));
		row.put("Args", args);
		row.put("Error", dvtRecord.getErrorCode().isSeqDiscontinuity() ? "SeqDiscontinuity" : "");
		sendData(row);
	}

	public STMStream getSTMport()
	{
		return new STMStream() {
			public void write(String endpointName, int loggerId, int channel, byte[] buf, int off, int len) throws IOException
			{
				// The engine is read through the synchronized getter on each write, since
				// shutdownThreadedEngine may have set it to null.
				UIAEngine _engine = getEngine();
				Endpoint endpoint = _engine == null ? null : _engine.getEndpoint(endpointName);
				if (endpoint == null)
					throw new IOException("No endpoint " + endpointName);
				// The full logger ID puts destID in the upper 16 bits and loggerId in the lower
				// 16, e.g. destID 2 and loggerId 5 give 0x20005. loggerId must fit in 16 bits or
				// it overlaps the destID bits.
				endpoint.getEventTransferAgent().decodeRecords((endpoint.getDestID() << 16) | loggerId, buf, off, len);
			}
		};
	}
}
