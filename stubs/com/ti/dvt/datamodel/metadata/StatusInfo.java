// Stand-in for the DVT data model of Code Composer Studio: a status of a data source.
package com.ti.dvt.datamodel.metadata;

public class StatusInfo
{
	private Level level;
	private String message;
	private String detail;
	private String source;

	public StatusInfo(Level level, String message, String detail, String source)
	{
		this.level = level;
		this.message = message;
		this.detail = detail;
		this.source = source;
	}

	public String getMessage()
	{
		return message;
	}

	public String toString()
	{
		return level + " " + source + ": " + message + (detail == null || detail.isEmpty() ? "" : " - " + detail);
	}
}
