package com.calnera.jsystem.ws.impl.json;

/**
 * Checked exception a handler throws to stop parsing. The parser wraps it in a ParseException
 * carrying the current line and column, and attaches this exception as the cause when
 * Throwable.initCause can be found.
 */
public class BadgerFishException extends Exception {
    /**
     * Constructs a new exception with <code>null</code> as its detail message.
     * The cause is not initialized, and may subsequently be initialized by a
     * call to {@link @initCause}.
     */
	public BadgerFishException() {
		super();
	}

    /**
     * Constructs a new exception with the specified detail message. The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link @initCause}.
     *
     * @param   message   the detail message. The detail message is saved for 	
     * 	          later retrieval by the {@link @getMessage()} method.											  
     */
	public BadgerFishException(String p_message) {
		super(p_message);
	}

    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more than
     * wrappers for other throwables (for example, {@link
     * PrivilegedActionException}).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link @getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */    
	public BadgerFishException(Throwable p_cause) {
		super(p_cause);
	}

    /**
     * Constructs a new exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated into
     * this exception's detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link @getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link @getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */	
	public BadgerFishException(String p_message, Throwable p_cause) {
		super(p_message, p_cause);
	}
}
