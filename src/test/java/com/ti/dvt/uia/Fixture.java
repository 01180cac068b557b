/*
 * Base class for the plug-in tests. Before each test it points "dvt.workspace" at a fresh
 * temporary folder and sends System.out into a buffer. On first use it also installs the UI and
 * creates the activity provider, which a static field keeps for the rest of the JVM. Tests drive
 * the session with helpers that find children of the first session activity, press buttons, click
 * shown menu items and queue console answers, and they check the results by searching the captured
 * output. After each test every child activity is removed, the server is stopped and stdout is
 * restored.
 */
package com.ti.dvt.uia;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.ActivityManager;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.types.ConfigButton;
import com.ti.dvt.control.engine.types.Configure;
import com.ti.dvt.control.engine.types.Console;
import com.ti.dvt.control.engine.types.ContextMenu;
import com.ti.dvt.control.engine.types.Status;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.uia.activities.UIAActivityProvider;
import com.ti.dvt.uia.ui.UtilUI;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.core.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The host as CCS joins the plug-in: the console UI, the provider, the session; the test's files and output.
 */
public abstract class Fixture
{
	/**
	 * Static, so one provider and its session are shared by every test class in the JVM.
	 */
	static UIAActivityProvider provider = null;

	/**
	 * JUnit creates a new folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Captured when the test instance is built and put back in stopHost.
	 */
	private PrintStream stdout = System.out;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void startHost() throws IOException
	{
		System.setProperty("dvt.workspace", folder.newFolder("dvt").getPath());
		System.setOut(new PrintStream(out, true));
		if (provider == null) {
			Util.setUI(new UtilUI());
			provider = new UIAActivityProvider();
		}
	}

	@After
	public void stopHost()
	{
		// Iterates a copy because removeFromSession changes the children being walked.
		for (IActivity child : new ArrayList<IActivity>(systemAnalyzer().getActivityChildren())) {
			child.removeFromSession();
		}
		// Called after every test, whether or not the test started the server.
		IDEAdapterManager.getCurrentIDE().stopServer();
		System.setOut(stdout);
	}

	protected String out()
	{
		return out.toString();
	}

	protected void assertOut(String text)
	{
		// On failure the message is the whole captured output.
		org.junit.Assert.assertTrue(out(), out().contains(text));
	}

	protected int count(String text)
	{
		// Pattern.quote makes "|" literal, and limit -1 keeps trailing empty pieces, so the piece
		// count minus one is the occurrence count: "ab ab" splits on "ab" into ["", " ", ""],
		// giving 2.
		return out().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	protected static void answer(String... lines)
	{
		// Each answer becomes one line, and the trailing newline completes the last one; later
		// Console.ask calls consume them in order.
		Console.setInput(new StringReader(String.join("\n", lines) + "\n"));
	}

	protected static Activity systemAnalyzer()
	{
		// The first session entry is the root; SystemAnalyzerTest checks it is "Features/System
		// Analyzer".
		return (Activity) ActivityManager.get().getSession().get(0);
	}

	protected static Activity child(String prefix)
	{
		// Prefix matching lets tests ignore name suffixes such as the file name; the first match
		// wins, and null means none.
		for (IActivity child : systemAnalyzer().getActivityChildren()) {
			if (child.getName().startsWith(prefix))
				return (Activity) child;
		}
		return null;
	}

	protected static ConfigButton button(Activity activity, String text)
	{
		// Status widgets are searched before configure widgets; the first exact text match is
		// returned, or null.
		ArrayList<ConfigButton> buttons = new ArrayList<ConfigButton>();
		for (Status status : activity.getStatuses())
			buttons.addAll(status.getWidgets());
		for (Configure configure : activity.getConfigures())
			buttons.addAll(configure.getWidgets());
		for (ConfigButton button : buttons) {
			if (button.getText().equals(text))
				return button;
		}
		return null;
	}

	protected static void click(Activity activity, String text)
	{
		for (ContextMenu menu : activity.getContextMenus()) {
			for (ContextMenu item : menu.getItems()) {
				// Items of hidden menus are skipped; an unmatched text fails the test with an
				// AssertionError.
				if (menu.isShown() && item.getText().equals(text)) {
					item.click();
					return;
				}
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	protected static int freePort() throws IOException
	{
		// Port 0 picks an ephemeral port; the socket is closed before returning, so the port is
		// not reserved.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Waits up to 10 s until the output holds the text that many times. */
	protected void await(String text, int times) throws InterruptedException
	{
		// Polls every 100 ms at most 100 times and stops early once the count is reached; the
		// final check is for equality, so extra occurrences fail too.
		for (int i = 0; i < 100 && count(text) < times; i++)
			Thread.sleep(100);
		org.junit.Assert.assertEquals(out(), times, count(text));
	}

	protected File write(String name, String text) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/** Program, metadata (loggers 1 "Main Logger" and 2 "Load Logger") and UIA events of an endpoint. */
	protected File program(String base, String transport, String extra) throws IOException
	{
		// Clock 200000000 and loggers 1 and 2; the transport and extra strings are spliced into
		// the rta element.
		write(base + ".rta.xml", "<rta cpuClock=\"200000000\"><logger id=\"1\" name=\"Main Logger\" type=\"LoggerStopMode\"/>"
				+ "<logger id=\"2\" name=\"Load Logger\" type=\"LoggerStopMode\"/>" + transport + extra + "</rta>");
		write(base + ".uia.xml", "<uia><module id=\"1\" name=\"ti.uia.events.UIABenchmark\"><event number=\"1\" name=\"start\"/></module>"
				+ "<module id=\"2\" name=\"ti.uia.runtime.LogSync\"><event number=\"1\" name=\"L_timer\"/></module></uia>");
		// The .out path is returned; endpoint() derives the two metadata files from its base name.
		return write(base + ".out", "1000 main\n");
	}

	protected static Session.Config.Endpoint endpoint(String name, int destID, File program)
	{
		// For example ".../app.out" becomes ".../app", giving ".../app.rta.xml" and
		// ".../app.uia.xml".
		String base = program.getPath().replaceFirst("\\.out$", "");
		Session.Config.Endpoint endpoint = new Session.Config.Endpoint();
		endpoint.setName(name);
		endpoint.setDestID(destID);
		endpoint.setOutFile(program.getPath());
		endpoint.setRtaFile(base + ".rta.xml");
		endpoint.setUiaFile(base + ".uia.xml");
		// Matches the cpuClock written by program().
		endpoint.setClockFreq(200000000L);
		return endpoint;
	}

	protected static Session.Config.Transport transport(String type, String address, int port)
	{
		Session.Config.Transport transport = new Session.Config.Transport();
		transport.setType(type);
		transport.setAddress(address);
		transport.setPort(port);
		return transport;
	}

	/** A .usmxml file with these endpoints and transports. */
	protected File config(Session.Config.Transport event, Session.Config.Transport message, Session.Config.Endpoint... endpoints) throws IOException
	{
		Session.Config config = new Session.Config();
		for (Session.Config.Endpoint endpoint : endpoints)
			config.addEndpoint(endpoint);
		config.setEventTransport(event);
		config.setMsgTransport(message);
		// Named by endpoint count, e.g. two endpoints give app2.usmxml, so a second config with
		// the same count overwrites it.
		File file = new File(folder.getRoot(), "app" + endpoints.length + ".usmxml");
		config.store(file.getPath(), null);
		return file;
	}

	/** A record: header word, 64-bit timestamp, event word, arguments. */
	public static byte[] record(int seq, long timestamp, int module, int event, int... args)
	{
		// 16 fixed bytes (4 header, 8 timestamp, 4 event word) plus 4 per argument, little-endian.
		ByteBuffer buf = ByteBuffer.allocate(16 + 4 * args.length).order(ByteOrder.LITTLE_ENDIAN);
		// Bit 27 set, record length from bit 16, seq in the low bits; event in the high half of
		// the event word, module in the low. One argument gives length 20: 0x08000000 | 0x00140000
		// | seq.
		buf.putInt(1 << 27 | buf.capacity() << 16 | seq).putLong(timestamp).putInt(event << 16 | module);
		for (int arg : args)
			buf.putInt(arg);
		return buf.array();
	}

	/** A packet: length, raw logger id, packet sequence number, then its records. */
	public static byte[] packet(int rawLoggerId, int seq, byte[]... records)
	{
		// A 12-byte header whose length includes itself; one record with one argument makes a
		// 32-byte packet.
		int length = 12;
		for (byte[] record : records)
			length += record.length;
		ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(length).putInt(rawLoggerId).putInt(seq);
		for (byte[] record : records)
			buf.put(record);
		return buf.array();
	}

	protected File capture(String name, byte[]... packets) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (byte[] packet : packets)
			bytes.write(packet);
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), bytes.toByteArray());
		return file;
	}
}
