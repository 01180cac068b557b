/*
 * Saves and restores run settings (live and file run parameters, a CSV file path, an IP address
 * and an analysis table) as a JavaBeans XML document. The path comes from a static field that all
 * instances share, and both save and load build a File from it, so setFileName must be called
 * first. save writes this instance with XMLEncoder and listens for its errors; load decodes the
 * first object in the file.
 */
package com.ti.dvt.uia.utils;

import com.ti.dvt.control.engine.types.AnalysisTable;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PersistState implements ExceptionListener {
	
	private static String m_fileName = null;

	public static String getFileName() { return m_fileName; }
	public static void setFileName(String fileName) { m_fileName = fileName; }
	
	public RunParam getLiveParam() { return m_runLiveParam; }
	public void setLiveParam(RunParam liveParam) { m_runLiveParam = liveParam; }
	
	public RunParam getFileParam() { return m_runFileParam; }
	public void setFileParam(RunParam fileParam) { m_runFileParam = fileParam; }
	
	public String getCSVFile() { return m_csvFile; }
	public void setCSVFile(String csvFile) { m_csvFile = csvFile; }
	
	public String getIPAddress() { return m_ipAddress; }
	public void setIPAddress(String ipAddress) { m_ipAddress = ipAddress; }
	
	public AnalysisTable getAnalysisTable() { return m_analysisTable; }
	public void setAnalysisTable(AnalysisTable analysisTable) { m_analysisTable = analysisTable; }

	
	/**
	 * Cleared by exceptionThrown when the encoder reports a problem and reset at the start of each
	 * save, so it reflects only the latest write.
	 */
	private boolean rwOK = true;

    private RunParam m_runLiveParam = null;
    private RunParam m_runFileParam = null;
    private String m_csvFile = "";
    private String m_ipAddress = null;
    AnalysisTable m_analysisTable = null;
    
    /**
     * XMLEncoder passes recoverable errors here instead of throwing them, so this flag is the only
     * way save learns that the output is incomplete.
     */
    public void exceptionThrown(Exception e) { rwOK = false; }
    
    public boolean save()
    {
    	rwOK = true;
    	
    	String filePath = getFileName();
    	File file = new File(filePath);
    	if (!file.exists())
    	{
	    	try
	    	{
	    		file.createNewFile();
	    	}
	    	catch(IOException e)
	    	{
	    		return false;
	    	}
    	}
    	
    	OutputStream sout = null;

    	try
    	{
			sout = new BufferedOutputStream(new FileOutputStream(file));
			XMLEncoder e = new XMLEncoder(sout);
			e.setExceptionListener(this);
			e.writeObject(this);
			e.close();
		}
    	catch (FileNotFoundException e)
    	{
			// If the file cannot be opened even after creation, the error surfaces unchecked
			// instead of as a false return.
			throw new RuntimeException();
		}
    	
    	// the encoder reports failures through exceptionThrown()
    	if (!rwOK) {
    		// Removes the partly written document so a later load does not read half-encoded
    		// state.
    		file.delete();
    		return false;
    	}
    	
    	return true;
    }

    /*
     * Restore the persistent state.
     */
    public static PersistState load()
    {

    	String filePath = getFileName();
    	File file = new File(filePath);
    	InputStream sin = null;


		try
		{
			sin = new BufferedInputStream(new FileInputStream(file));
	    	XMLDecoder d = new XMLDecoder(sin);
	        // Only the first object in the document is read; anything after it is ignored.
	        Object robj = d.readObject();
	        d.close();
	        if ((robj == null) || (!(robj instanceof PersistState)))
	        {
	        	return null;
	        }
	    	return (PersistState)robj;
		}
		catch (FileNotFoundException e)
		{
		}
        // A missing file also yields null, so callers cannot tell it apart from a file holding
        // some other type.
        return null;
    }
}
