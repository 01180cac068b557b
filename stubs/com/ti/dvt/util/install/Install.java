// Stand-in for the DVT install utilities of Code Composer Studio: the workspace's DVT folder.
package com.ti.dvt.util.install;

import java.io.File;

public class Install
{
	/** System property dvt.workspace, else the temporary folder's dvt/; created, ending with a separator. */
	public static String getWorkspaceDVTDirectory()
	{
		String dir = System.getProperty("dvt.workspace", System.getProperty("java.io.tmpdir") + File.separator + "dvt");
		new File(dir).mkdirs();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
