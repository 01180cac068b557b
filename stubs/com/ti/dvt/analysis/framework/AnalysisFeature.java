// Stand-in for the DVT analysis framework of Code Composer Studio: a data provider with its data processors and its views.
package com.ti.dvt.analysis.framework;

import com.ti.dvt.datamodel.core.DataProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A data provider is defined by the resource dvt/NAME.properties:
 * "processor.NAME=class" for each data processor, "views=NAME,..." for its views.
 */
public class AnalysisFeature
{
	private boolean running = false;
	private LinkedHashMap<String, DataProcessor> processors = new LinkedHashMap<String, DataProcessor>();
	private LinkedHashMap<String, View> views = new LinkedHashMap<String, View>();

	public static AnalysisFeature create(String name) throws Exception
	{
		Properties definition = new Properties();
		InputStream in = AnalysisFeature.class.getResourceAsStream("/dvt/" + name + ".properties");
		if (in == null)
			throw new IOException("No data provider " + name);
		try {
			definition.load(in);
		} finally {
			in.close();
		}
		AnalysisFeature feature = new AnalysisFeature();
		for (String key : definition.stringPropertyNames()) {
			if (key.startsWith("processor.")) {
				DataProcessor processor = (DataProcessor) Class.forName(definition.getProperty(key)).newInstance();
				processor.setAnalysisFeature(feature);
				feature.processors.put(key.substring("processor.".length()), processor);
			}
		}
		for (String view : definition.getProperty("views", "").split(",")) {
			feature.views.put(view.trim(), new View(view.trim()));
		}
		return feature;
	}

	public DataProcessor getDataProcessor(String name)
	{
		return processors.get(name);
	}

	public View getView(String name)
	{
		return views.get(name);
	}

	public boolean isRunning()
	{
		return running;
	}

	void setRunning(boolean running)
	{
		this.running = running;
	}

	void start()
	{
		for (DataProcessor processor : processors.values()) {
			processor.start();
		}
	}

	void clear()
	{
		for (View view : views.values()) {
			view.clear();
		}
	}

	/** A row of a data processor reaches every view. */
	public void onData(Map<String, Object> row)
	{
		for (View view : views.values()) {
			view.add(row);
		}
	}

	/** A table view on the console: it prints each row as it arrives. */
	public static class View
	{
		private String name;
		private HashMap<String, String> properties = new HashMap<String, String>();
		private int rows = 0;

		View(String name)
		{
			this.name = name;
		}

		public void setProperty(String name, String value)
		{
			properties.put(name, value);
		}

		synchronized void add(Map<String, Object> row)
		{
			rows++;
			StringBuilder line = new StringBuilder(name + "|");
			if (Boolean.parseBoolean(properties.get("General:Row count column")))
				line.append(" #").append(rows);
			for (Map.Entry<String, Object> field : row.entrySet()) {
				line.append(' ').append(field.getKey()).append('=').append(field.getValue());
			}
			System.out.println(line);
		}

		synchronized void clear()
		{
			rows = 0;
			System.out.println(name + "| (cleared)");
		}
	}
}
