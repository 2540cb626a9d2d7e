package com.calnera.jsystem.traces;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Manager for CATMonitor objects
 */
public final class CATMonitorManager implements CATIMonitorConstants {

	/**
	 * Common manager for all monitor classes
	 */
	private static CATMonitorManager MANAGER;
	/**
	 * Defaults to date plus name (5); it is read only when a trace is activated.
	 */
	private static int DEFAULT_TRC_FORMAT;
	private static boolean INIT_DONE;

	static {
		// Created first because setTraceConfigurationFile and addExternalListenerIfNoListener
		// below use it.
		MANAGER = new CATMonitorManager();
		DEFAULT_TRC_FORMAT = TRACEDATE + TRACENAME;
		INIT_DONE = false;
		// The system property takes precedence over the classpath file; both are used only when
		// JSYSTEM_LEGACYTRACES is set.
		String pathname = System.getProperty("JSystemTraceFile");
		if (pathname != null) {
			if(System.getenv(CATMonitor.JSYSTEM_LEGACYTRACES) != null)
				System.out.println("INFO Trace configuration file path retrieved from -DJSystemTraceFile property: " + pathname);
			else
				System.out.println("ERROR: attempt to use deprecated JSystemTraceFile Java property for traces activation. "
						+ "Use logback.xml instead");
		} else {
			URL traceFileUrl = CATMonitorManager.class
					.getResource("/vplm/traces.txt");
			if (traceFileUrl != null) {
				if(System.getenv(CATMonitor.JSYSTEM_LEGACYTRACES) != null) {
					// Only a resource on the file system yields a path that the loader can open;
					// otherwise loading does nothing.
					pathname = traceFileUrl.getFile();
					System.out.println("INFO Default trace configuration file path available: " + pathname);
				} else
					System.out.println("ERROR: attempt to use deprecated .../vplm/traces.txt trace activation file. "
							+ "Use logback.xml instead");
			}
		}
		if(System.getenv(CATMonitor.JSYSTEM_LEGACYTRACES) != null) {
			setTraceConfigurationFile(pathname);
			// The stdout listener matches every monitor and is added only if no listener was
			// registered before.
			addExternalListenerIfNoListener(new CATMonitorDefaultListener());
		}
	}
	/**
	 * Array of CATMonitor
	 */
	private Hashtable monitors;

	/**
	 * Array of subscribers
	 */
	private Hashtable subscribers;

	/**
	 * Constructor-CATMonitorManager<br>Private, as we cannot instantiate the class .
	 */
	private CATMonitorManager() {
		monitors = new Hashtable();
		subscribers = new Hashtable();
	}

	/**
	 * Read a trace configuration file and activate the traces it lists
	 * 
	 * @param filePath
	 *            Path of the configuration file
	 */
	public static synchronized void setTraceConfigurationFile(String filePath) {
		// Loads at most once. A null path or unreadable file leaves INIT_DONE false, so a later
		// call can retry.
		if (!INIT_DONE && filePath != null) {
			try {
				File file = new File(filePath);
				if (file.exists() && file.canRead()) {
					try (FileInputStream traceFile = new FileInputStream(file)) {
						byte buffer[] = new byte[traceFile.available()];
						traceFile.read(buffer);
						// Empty lines are skipped by the tokenizer; the trim also drops a trailing
						// '\r'.
						StringTokenizer tokenizer = new StringTokenizer(
								new String(buffer), "\n");
						while (tokenizer.hasMoreTokens()) {
							String line = tokenizer.nextToken().trim();
							if (!line.startsWith("//")) {
								int traceLevel = 0;
								// Line format is "name level". "db.sql 5" gives level 5, "db.sql"
								// gives 0, and an unparsable level gives 99, including "db.sql  5"
								// with two spaces.
								int space = line.indexOf(' ');
								if (space != -1) {
									String traceLevelText = line
											.substring(space + 1);
									line = line.substring(0, space);
									try {
										traceLevel = Integer
												.parseInt(traceLevelText);
									} catch (NumberFormatException ex) {
										traceLevel = 99;
									}
								}
								// One-character names are ignored.
								if (line.length() > 1) {
									System.out.println("INFO Activating trace: " + line + " at level: " + traceLevel);
									activateTrace(line, traceLevel, true);
								}
							}
						}
					}
					// Set only after the whole file is read; any throwable is swallowed and leaves
					// it false.
					INIT_DONE = true;
				}
			} catch (Throwable throwable)
			{
			}
		}
	}

	/**
	 * Activate traces in a trace monitor
	 * 
	 * @param name
	 *            Name of the monitor
	 */
	public static void activateTrace(String name, boolean bTrace) {
		// Defaults to level 1.
		activateTrace(name, 1, bTrace);
	}

	/**
	 * Activate traces in a trace monitor
	 * 
	 * @param name
	 *            Name of the monitor
	 * @param level
	 *            Trace level
	 */
	public static void activateTrace(String name, int level, boolean bTrace) {
		activateTrace(name, level, bTrace, DEFAULT_TRC_FORMAT);
	}

	/**
	 * Activate traces in a trace monitor
	 * 
	 * @param name
	 *            Name of the monitor
	 * @param level
	 *            Trace level
	 * @param format
	 *            Trace format
	 */
	public static void activateTrace(String name, int level, boolean bTrace,
			int format) {
		// get creates the monitor when missing, so a trace can be activated before any code asks
		// for it.
		CATIMonitor monitor = get(name);
		if (monitor != null && (monitor instanceof CATMonitor)) {
			CATMonitor monitorProxy = (CATMonitor) monitor;
			monitorProxy.bTrace = bTrace;
			monitorProxy.traceLevel = level;
			monitorProxy.traceFormat = format;
		}
	}

	/**
	 * Disable the default usage of date in Traces
	 */
	public static void disableDateInTraces() {
		// Monitors that were already activated keep their format.
		DEFAULT_TRC_FORMAT = TRACENAME;
	}

	/**
	 * Return names of traces
	 * 
	 * @return Array of <code>String</code> containing trace names.
	 */
	public static String[] getTraces() {
		String names[];
		// Copy names, for not losing the links with trace monitors.
		synchronized (MANAGER.monitors) {
			names = new String[MANAGER.monitors.size()];
			Enumeration enumerator = MANAGER.monitors.keys();
			for (int i = 0; i < names.length; i++) {
				names[i] = enumerator.nextElement().toString();
			}

		}
		return names;
	}

	/**
	 * Add the specified client as a listener for prepragoma trace messages
	 * 
	 * @param listener
	 */
	public static void addExternalListener(CATIMonitorListener listener) {
		MANAGER.registerListener("*", listener);
	}

	/**
	 * Add the specified client as a listener for prepragoma trace messages if no one
	 * 
	 * @param listener
	 */
	protected static void addExternalListenerIfNoListener(CATIMonitorListener listener) {
		if (MANAGER.subscribers.isEmpty()) {
			MANAGER.registerListener("*", listener);
		}
	}
	/**
	 * Remove the client from the listeners for prepragoma trace messages
	 * 
	 * @param listener
	 */
	public static synchronized void removeExternalListener(CATIMonitorListener listener) {
		// Removing the listener from subscribers too keeps monitors created later from picking it
		// up.
		Enumeration enumerator = MANAGER.monitors.keys();
		while (enumerator.hasMoreElements()) {
			String nameItem = (String) enumerator.nextElement();
			CATMonitor monitorItem = (CATMonitor) MANAGER.monitors
					.get(nameItem);
			monitorItem.removeListener(listener);
		}
		MANAGER.subscribers.remove(listener);
	}

	/**
	 * Write a line to a client
	 * 
	 * @param listener
	 *            <code>CATIMonitorListener</code> to use
	 * @param message
	 *            Line to write (without carriage return)
	 */
	protected static void writeMessage(CATIMonitorListener listener,
			String message) {
		listener.writeToClient(message);
	}

	/**
	 * Gets the monitor corresponding to the given name
	 * 
	 * @param name
	 *            Name of the monitor
	 */
	public static CATIMonitor get(String name) {
		return MANAGER.getMonitor(name);
	}

	/**
	 * Get a monitor from its name
	 * 
	 * @return Monitor <strong>Warning</strong>, never return <code>null</code>
	 */
	private synchronized CATIMonitor getMonitor(String name) {
		CATMonitor monitor = (CATMonitor) monitors.get(name);
		// A new monitor receives every registered listener whose mask matches its name.
		if (monitor == null) {
			// Creates a new monitor
			monitor = new CATMonitor(name);
			monitors.put(name, monitor);
			for (Enumeration enumerator = subscribers.keys(); enumerator
					.hasMoreElements();) {
				CATIMonitorListener listener = (CATIMonitorListener) enumerator
						.nextElement();
				if (matchFilter(name, (String) subscribers.get(listener)))
					monitor.addListener(listener);
			}

		}
		return monitor;
	}

	/**
	 * Check if a given trace name matches a mask
	 * 
	 * @param traceName
	 * @param mask
	 *            '*' is interpreted as a 0 to N string wildcard.
	 * @return <code>true</code>if trace name matches based on the mask.
	 */
	private boolean matchFilter(String traceName, String mask) {
		// Special case: no wildcard *, only plain string
		if (mask.indexOf('*') == -1)
			return traceName.equals(mask);
		// Special case: mask is just "*"
		if (mask.equals("*"))
			return true;
		// Here, mask is at least "x*"
		boolean firstKeyword = mask.startsWith("*");
		// "a*c" matches "abc"; "*sql" matches "db.sql" but not "sql.db"; "db*" matches "db".
		StringTokenizer mask_parse = new StringTokenizer(mask, "*");
		int pos = 0;
		while (mask_parse.hasMoreTokens()) {
			String keyword = mask_parse.nextToken();
			int n;
			if ((n = traceName.indexOf(keyword, pos)) == -1)
				return false;
			// A mask not starting with '*' anchors its first keyword at position 0.
			if (!firstKeyword && n != 0)
				return false;
			firstKeyword = true;
			// Each later keyword must be found after the previous one.
			pos = n + keyword.length();
		}

		// pattern doesn't end with * => End must match last keyword
		if (mask.endsWith("*") || pos == traceName.length()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add a stats collector to all the trace monitors which name matches the
	 * mask given in parameter.
	 * 
	 * @param mask
	 *            Mask for the traces
	 * @param listener
	 *            Listener to add
	 */
	private synchronized void registerListener(String mask,
			CATIMonitorListener listener) {
		// Registering the same listener again replaces its mask; monitors that no longer match
		// drop it.
		subscribers.put(listener, mask);
		Enumeration keys = monitors.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			CATMonitor monitor = (CATMonitor) monitors.get(key);
			if (matchFilter(key, mask))
				monitor.addListener(listener);
			else
				monitor.removeListener(listener);
		}
	}
}
