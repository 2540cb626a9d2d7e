package com.calnera.jsystem.traces;

/**
 * Interface of a trace launcher
 */
public interface CATIMonitor
{
	/** Trace level of debug details; 1 is used for errors and 2 for information */
	public static final int TM_DEBUG = 3;

	///////////////////////
	//                   //
	//   Information     //
	//                   //
	///////////////////////
	/**
	 * @return <code>true</code> is traces are enabled for this monitor and on
	 *         the condition <code>condition</code> is satisfied<br>
	 *         The aim of this method is to avoid useless computation of trace
	 *         <code>String</code>.<br>
	 * 
	 *         For example: let's assume that in a part of a program, you want 
	 *         to log the four first elements of the <code>Vector</code>
	 *         <code>v</code>. The very naive approach is :
	 *         <blockquote> <code> topElements=v.subVector(0, 4);
	 *        log(topElements);</code> </blockquote> <code>
	 * topElements</code> is never used in trace call, and clutters the code
	 * unnecessarily. With this method, you can do:
	 *         <blockquote> 
	 *         <code>if (isTracing()) {<br>
	 *         &nbsp;topElements=v.subVector(0, 4);<br>
	 *         &nbsp;log(topElements);<br}</code> 
	 *         </blockquote>
	 *         That way, the whole block is executed only if traces are activated.
	 */
	public boolean isTracing(int level);


	///////////////////////
	//                   //
	//   Indentation     //
	//                   //
	///////////////////////
	/** Indent output in the traces */
	public void traceIndent();

	/**
	 * Revert indent started by {@link #traceIndent()}. Don't call this method
	 * more times than {@link #traceIndent()} to avoid interfering with indents
	 * started by other client.
	 */
	public void traceUnindent();

	///////////////////////
	//                   //
	//   Traces          //
	//                   //
	///////////////////////
	/**
	 * Entry in method<br>
	 * WARNING: nothing is done is trace is not enabled. See {@link #isTracing}
	 * 
	 * @param methodName
	 *            Fully qualified name of the method which is entering
	 * @param arguments
	 *            Array of arguments
	 */
	public void traceEntry(String methodName, Object[] arguments);

	/**
	 * Exit from method<br>
	 * WARNING: nothing is done is trace is not enabled. See {@link #isTracing}
	 * 
	 * @param methodName
	 *            Fully qualified name of the method which is exiting
	 * @param returnValue
	 *            Return value
	 */
	public void traceExit(String methodName, Object returnValue);

	/**
	 * Log exception<br>
	 * WARNING: nothing is done is trace is not enabled. See {@link #isTracing}
	 * 
	 * @param className
	 *            Name of the class where exception occurs
	 * @param exception
	 *            Exception thrown
	 */
	public void traceException(String className, Throwable exception);

	/**
	 * General trace<br>
	 * WARNING: nothing is done is trace is not enabled. See {@link #isTracing}
	 * 
	 * @param text
	 *            Text to log
	 */
	public void traceText(String text);

	/**
	 * Object trace<br>
	 * WARNING: nothing is done is trace is not enabled. See {@link #isTracing}
	 * 
	 * @param label
	 *            Text to log
	 * @param object
	 *            Object to log
	 */
	public void traceObject(String label, Object object);
}
