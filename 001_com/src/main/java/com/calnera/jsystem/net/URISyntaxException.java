/*
 * Checked exception that keeps the failing input and reason inside a java.net.URISyntaxException
 * and reads them back from it.
 */
package com.calnera.jsystem.net;

public final class URISyntaxException extends Exception {
	public URISyntaxException(String aInput, String aReason) {
		_ex = new java.net.URISyntaxException(aInput, aReason);
	}

	public String getInput() {
		return (_ex.getInput());
	}

	public String getReason() {
		return (_ex.getReason());
	}

	private final java.net.URISyntaxException _ex;
}
