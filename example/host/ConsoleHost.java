// Stand-in for Code Composer Studio as the host of the plug-in: a console CCS that creates the UIA activity
// provider, shows the session's activities with their buttons and menu items, and drives the debugger.
package host;

import com.ti.dvt.control.engine.activities.Activity;
import com.ti.dvt.control.engine.activities.ActivityManager;
import com.ti.dvt.control.engine.activities.IActivity;
import com.ti.dvt.control.engine.types.ConfigButton;
import com.ti.dvt.control.engine.types.Configure;
import com.ti.dvt.control.engine.types.Console;
import com.ti.dvt.control.engine.types.ContextMenu;
import com.ti.dvt.control.engine.types.Status;
import com.ti.dvt.ideadapter.IDE;
import com.ti.dvt.ideadapter.IDEAdapterManager;
import com.ti.dvt.uia.activities.UIAActivityProvider;
import com.ti.dvt.uia.ui.UtilUI;
import com.ti.dvt.uia.utils.Util;
import com.ti.uia.host.config.SessionManager;
import com.ti.uia.host.core.Session;

import java.util.ArrayList;

/**
 * Prompts on the console, runs one command per line and tells the session's buttons and menu items
 * apart by the numbers printed for them.
 */
public class ConsoleHost
{
	/**
	 * Printed once at startup, for any unknown command and for a command that is missing an
	 * argument, which lands in the IndexOutOfBoundsException handler.
	 */
	static final String HELP = "Commands: <number> (a button or menu item), list, remove <activity name>, connect|load|run|halt|reset|restart|disconnect <Board/CPU> [program],"
			+ " server start|stop, ndk <ip>, quit";

	/**
	 * Callbacks kept in the order list printed their numbers, so command "n" runs actions.get(n -
	 * 1); list rebuilds it, so numbers stay valid only until the next listing.
	 */
	private ArrayList<Runnable> actions = new ArrayList<Runnable>();

	public static void main(String[] args)
	{
		// The UI is installed before the provider is created, the same order Fixture.startHost
		// keeps.
		Util.setUI(new UtilUI());
		// Only the constructor's effects are used; the new instance is not kept.
		new UIAActivityProvider();
		ConsoleHost host = new ConsoleHost();
		System.out.println(HELP);
		host.list();
		// Loops until Console.ask returns null at end of input or execute returns false for
		// "quit".
		for (String line = Console.ask("ccs"); line != null; line = Console.ask("ccs")) {
			if (!host.execute(line))
				break;
		}
		// System.exit ends the JVM even if threads started by the plug-in are still running.
		System.exit(0);
	}

	/** Prints every activity of the session with its numbered buttons and menu items. */
	void list()
	{
		// Cleared so numbering restarts at 1 on every listing.
		actions.clear();
		System.out.println("Session:");
		// Walks a copy of the session list, so the loop does not rely on the live list staying
		// unchanged.
		for (IActivity activity : new ArrayList<IActivity>(ActivityManager.get().getSession())) {
			list(activity, "  ");
		}
	}

	private void list(IActivity activity, String indent)
	{
		System.out.println(indent + activity.getName());
		// Only an Activity has statuses, configures and context menus; any other IActivity prints
		// just its name and children.
		if (activity instanceof Activity) {
			Activity _activity = (Activity) activity;
			for (Status status : _activity.getStatuses()) {
				addButtons(status.getWidgets(), indent);
			}
			for (Configure configure : _activity.getConfigures()) {
				addButtons(configure.getWidgets(), indent);
			}
			for (ContextMenu menu : _activity.getContextMenus()) {
				// Items of a hidden menu get no number.
				if (!menu.isShown())
					continue;
				for (final ContextMenu item : menu.getItems()) {
					actions.add(item::click);
					// The printed number is the list size after the add, a 1-based index: the
					// first item prints "1)".
					System.out.println(indent + "  " + actions.size() + ") menu: " + item.getText());
				}
			}
		}
		// Each level of children is indented two more spaces.
		for (IActivity child : new ArrayList<IActivity>(activity.getActivityChildren())) {
			list(child, indent + "  ");
		}
	}

	private void addButtons(ArrayList<ConfigButton> buttons, String indent)
	{
		for (final ConfigButton button : buttons) {
			actions.add(button::press);
			System.out.println(indent + "  " + actions.size() + ") button: " + button.getText());
		}
	}

	/** Runs one command line; false to quit. */
	boolean execute(String line)
	{
		// A blank line gives words[0] = "", which falls through every branch and prints nothing.
		String[] words = line.trim().split("\\s+");
		IDE ide = IDEAdapterManager.getCurrentIDE();
		try {
			// "3" selects actions.get(2); "0" becomes -1 and is rejected below.
			if (words[0].matches("\\d+")) {
				int index = Integer.parseInt(words[0]) - 1;
				if (index < 0 || index >= actions.size()) {
					System.out.println("No item " + words[0]);
					return true;
				}
				actions.get(index).run();
				// Listed again because the action may have added or removed activities.
				list();
			} else if (words[0].equals("list")) {
				list();
			} else if (words[0].equals("remove")) {
				// the user closes an activity: it leaves the session
				for (IActivity activity : new ArrayList<IActivity>(ActivityManager.get().getSession().get(0).getActivityChildren())) {
					// substring(7) is the text after "remove "; prefix matching removes every
					// child whose name starts with it. A bare "remove" throws
					// StringIndexOutOfBoundsException and prints HELP. Only children of the first
					// session activity are searched.
					if (activity.getName().startsWith(line.trim().substring(7)))
						activity.removeFromSession();
				}
				list();
			} else if (words[0].equals("connect")) {
				ide.connect(words[1]);
			} else if (words[0].equals("load")) {
				ide.load(words[1], words[2]);
			} else if (words[0].equals("run")) {
				ide.run(words[1]);
			} else if (words[0].equals("halt")) {
				ide.halt(words[1]);
			} else if (words[0].equals("reset")) {
				ide.reset(words[1]);
			} else if (words[0].equals("restart")) {
				ide.restart(words[1]);
			} else if (words[0].equals("disconnect")) {
				ide.disconnect(words[1]);
			} else if (words[0].equals("server")) {
				// Any second word other than "start" stops the server.
				if (words[1].equals("start"))
					ide.startServer();
				else
					ide.stopServer();
			} else if (words[0].equals("ndk")) {
				// the debugger reports the target's NDK address on the debug session's UIA session
				Session session = SessionManager.getDefault().getSession(Util.UIA_DS);
				// The UIA_DS session is created when it does not exist yet.
				if (session == null)
					session = SessionManager.getDefault().createSession(Util.UIA_DS);
				// The same three properties, in the same order, that LiveTest sets to make a
				// pending live session connect.
				session.setCustomProperty(Util.UIA_NDKLINK, "100");
				session.setCustomProperty(Util.UIA_NDKMASTER, "1");
				session.setCustomProperty(Util.UIA_NDKIP, words[1]);
			} else if (words[0].equals("quit")) {
				return false;
			} else if (words[0].length() > 0) {
				System.out.println(HELP);
			}
		} catch (IndexOutOfBoundsException e) {
			System.out.println(HELP);
		} catch (NullPointerException e) {
			// Any NullPointerException raised by a command is reported with this message.
			System.out.println("No such CPU; connect it first");
		}
		return true;
	}
}
