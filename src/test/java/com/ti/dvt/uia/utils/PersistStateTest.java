/*
 * Round-trips a PersistState through an XML file in a JUnit temporary folder. It saves live and
 * file run parameters and an IP address, loads them back, and checks each field.
 */
package com.ti.dvt.uia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistStateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void savedRunParamsLoadBackEqual() throws Exception
	{
		// setFileName is static, so this path applies to every later save and load. The temporary
		// folder keeps tests from sharing a file, and load is expected to give null while the file
		// does not exist yet.
		PersistState.setFileName(new File(folder.getRoot(), "state.xml").getPath());
		assertNull(PersistState.load());

		RunParam live = new RunParam();
		live.setDuration(7);
		live.setMaxData(3);
		live.setCaptureFilename("live.bin");
		live.setConfigFilename("app.usmxml");
		live.setTransportDataAfter(true);
		live.setClearExistingData(false);
		// Only the capture file name is set on the file parameters, and only that field is checked
		// after loading.
		RunParam file = new RunParam();
		file.setCaptureFilename("cap.bin");
		PersistState state = new PersistState();
		state.setLiveParam(live);
		state.setFileParam(file);
		state.setIPAddress("127.0.0.1");
		// save is expected to report success with true before the file is read back.
		assertTrue(state.save());

		PersistState loaded = PersistState.load();
		RunParam loadedLive = loaded.getLiveParam();
		assertEquals(7, loadedLive.getDuration());
		assertEquals(3, loadedLive.getMaxData());
		assertEquals("live.bin", loadedLive.getCaptureFilename());
		assertEquals("app.usmxml", loadedLive.getConfigFilename());
		assertTrue(loadedLive.getTransportDataAfter());
		assertFalse(loadedLive.getClearExistingData());
		assertEquals("cap.bin", loaded.getFileParam().getCaptureFilename());
		assertEquals("127.0.0.1", loaded.getIPAddress());
	}
}
