// Stand-in for the DVT data model of Code Composer Studio: where temporary files go.
package com.ti.dvt.datamodel.core;

import com.ti.dvt.util.install.Install;

import java.io.File;

public class DataModel
{
	public static String getAbsoluteTempFileName(String name)
	{
		if (new File(name).isAbsolute())
			return name;
		return Install.getWorkspaceDVTDirectory() + name;
	}
}
