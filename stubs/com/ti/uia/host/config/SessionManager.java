// Replacement for TI's UIA host library: the named UIA sessions of the host.
package com.ti.uia.host.config;

import com.ti.uia.host.core.Session;

import java.util.LinkedHashMap;

public class SessionManager
{
	private static final SessionManager manager = new SessionManager();

	private LinkedHashMap<String, Session> sessions = new LinkedHashMap<String, Session>();

	public static SessionManager getDefault()
	{
		return manager;
	}

	public synchronized Session getSession(String name)
	{
		return sessions.get(name);
	}

	public synchronized Session createSession(String name)
	{
		Session session = new Session(name);
		sessions.put(name, session);
		return session;
	}

	/** The first session created, or null. */
	public synchronized Session getDefaultSession()
	{
		return sessions.isEmpty() ? null : sessions.values().iterator().next();
	}
}
