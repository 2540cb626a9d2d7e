package com.calnera.jsystem.traces;

/** Constants used by CAT*MonitorX classes
 */
interface CATIMonitorConstants
{
	/** Maximum indentation */
	static final int MAXINDENT=40;

	////////////////////
	//                //
	//  Trace level   //
	//                //
	////////////////////
	/** Maximum level for traces<br>
	 *  You better use 0 for a very few essential traces
	 */
	public static final int MAXLEVEL=999;

	/**
	 * Trace format flags, indicating which decorations are added to a trace line
	 */
	static final int TRACEDATE=1, TRACETHREAD=2, TRACENAME=4, TRACECALLER=8,
			TRACEHOST=16;

	/**
	 * Marker to indicate that it is a regular trace
	 */
	static final String TRACEMARKER="TRC ";

	/**
	 * Marker to wake up traces consumer thread
	 */
	static final String WAKEUPMARKER="WKP ";

	/**
	 * Marker to set the format of the traces
	 */
	static final String SETFORMATMARKER="SFM ";

	/**
	 * Marker to return the format of the traces
	 */
	static final String GETFORMATMARKER="GFM ";

	/**
	 * Marker to activate the "statistical" system
	 */
	static final String SUBSCRIBEMARKER="SBC ";

	/**
	 * Marker to ask for returning the contents of all system
	 * counters
	 */
	static final String GETOBJECTMARKER="GTO ";

	/**
	 * Marker to ask for returning the names of all system
	 * counters
	 */
	static final String GETCOUNTERSMARKER="GCN ";

	/**
	 * Constant text for method entry
	 */
	static final String ENTERING="Entering...";

	/**
	 * Constant text for method exit
	 */
	static final String EXITING="Exiting...";

	/**
	 * Constant text for exceptions
	 */
	static final String EXCEPTION="Exception...";

	/**
	 * Constant text for parameters
	 */
	static final String PARAM="param ";

	/**
	 * Constant text for return values
	 */
	static final String RETURNVALUE="return value=";

	/**
	 * Constant text for object dump
	 */
	static final String OBJECTDUMP="Object dump...";
}
