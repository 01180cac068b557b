// Stand-in for the DVT data model of Code Composer Studio: the data loss of a data source.
package com.ti.dvt.datamodel.metadata;

public class DataLossInfo
{
	private long gaps;
	private long lost;
	private String detail;
	private boolean reset;

	public DataLossInfo(long gaps, long lost, String detail, boolean reset)
	{
		this.gaps = gaps;
		this.lost = lost;
		this.detail = detail;
		this.reset = reset;
	}

	public String toString()
	{
		return "Data loss: " + lost + " records lost in " + gaps + " gaps" + (reset ? " (counts reset)" : "") + (detail.isEmpty() ? "" : " " + detail);
	}
}
