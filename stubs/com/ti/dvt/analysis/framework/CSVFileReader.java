// Stand-in for DVT's own CSV file reader, the data processor of the "CsvViewer" data provider.
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.DataProcessor;
import com.ti.dvt.datamodel.metadata.Level;
import com.ti.dvt.datamodel.metadata.StatusInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;

/** Property "File Name": its first line names the fields, each further line is a row. */
public class CSVFileReader extends DataProcessor
{
	public void start()
	{
		try (BufferedReader in = new BufferedReader(new FileReader(getProperty("File Name")))) {
			String header = in.readLine();
			if (header == null)
				return;
			String[] fields = header.split(",");
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] values = line.split(",", -1);
				LinkedHashMap<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 0; i < fields.length; i++) {
					row.put(fields[i].trim(), i < values.length ? values[i].trim() : "");
				}
				sendData(row);
			}
		} catch (IOException e) {
			sendMetadata(new StatusInfo(Level.INFO, "Cannot read " + getProperty("File Name"), e.getMessage(), "CSVFileReader"));
		}
	}
}
