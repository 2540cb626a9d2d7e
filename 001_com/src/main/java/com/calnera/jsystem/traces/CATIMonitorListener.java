package com.calnera.jsystem.traces;

/**
 * Allow a CATIMonitor trace listener to retrieve traces from all monitors
 */
public interface CATIMonitorListener
{
	/**
	 * Called once for each formatted trace line from every monitor this listener is subscribed to;
	 * the line carries no trailing line break.
	 */
	public void writeToClient(String line);
}
