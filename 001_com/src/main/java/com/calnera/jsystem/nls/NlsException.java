/*
 * Checked exception that carries only a message string.
 */
package com.calnera.jsystem.nls;

public class NlsException extends Exception {

	private static final long serialVersionUID = -6310250347284459892L;

	public NlsException(String message) {
		super(message);
	}
}
