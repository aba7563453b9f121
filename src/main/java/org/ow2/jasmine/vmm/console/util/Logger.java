/*
 * Keeps an in-memory log of all messages and forwards each newline-terminated message to the
 * registered listeners as it is appended.
 */
package org.ow2.jasmine.vmm.console.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Logger {

	static StringBuffer log = new StringBuffer();

	/**
	 * A copy-on-write list lets listeners be added or removed while log iterates over it.
	 */
	static List<ILogListener> listenerList = new CopyOnWriteArrayList<ILogListener>();

	private Logger() {
	}

	public static void log(String message) {
		// Ensures a trailing newline: "done" becomes "done\n", while "done\n" is kept as is.
		message = message.endsWith("\n") ? message : message + "\n";
		log.append(message);
		for (ILogListener listener : listenerList) {
			listener.newMessage(message);
		}
	}

	public static String getLog() {
		return log.toString();
	}

	public static void addLogListener(ILogListener listener) {
		if (listener != null)
			listenerList.add(listener);
	}

	public static void removeLogListener(ILogListener listener) {
		listenerList.remove(listener);
	}
}
