// Stand-in for the dialogs of Code Composer Studio: a file dialog on the console.
package com.ti.dvt.control.engine.types;

import java.io.File;

public class ConfigFile
{
	private String text = "";
	private File file = null;
	private String extensions = "";
	private boolean finished = false;

	public void setText(String text)
	{
		this.text = text;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public void setPath(File path)
	{
	}

	public void setExtensions(String extensions)
	{
		this.extensions = extensions;
	}

	/** An empty answer cancels the dialog. */
	public void execute() throws Exception
	{
		String answer = Console.ask(text + " (" + extensions + ")");
		finished = answer != null && answer.length() > 0;
		if (finished)
			file = new File(answer);
	}

	public boolean getFinished()
	{
		return finished;
	}
}
