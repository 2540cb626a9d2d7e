package com.calnera.jsystem.traces;

/**
 * Default monitor writing
 */
public class CATMonitorDefaultListener implements CATIMonitorListener
{
	/** 
	 * use the standard System.out.println here
	 *  
	 * @see com.calnera.jsystem.traces.CATIMonitorListener#writeToClient(String)
	 */
	public void writeToClient(String line)
	{
		// Adds the line break that incoming lines lack.
		System.out.println(line);
	}
}
