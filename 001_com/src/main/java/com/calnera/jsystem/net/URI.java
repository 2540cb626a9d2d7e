/*
 * Wraps java.net.URI, rethrowing parse failures as this package's URISyntaxException, and turns a
 * file: URI into an absolute local path.
 */
package com.calnera.jsystem.net;

import java.io.File;

public final class URI {
	public URI(String aURI) throws URISyntaxException {
		try {
			_uri = new java.net.URI(aURI);
		}
		catch (java.net.URISyntaxException syntaxEx) {
			throw new URISyntaxException(syntaxEx.getInput(), syntaxEx.getReason());
		}
	}

	public String getLocalPath() {
		return (_uri == null ? null : new File(_uri).getAbsolutePath());
	}

	private java.net.URI _uri = null;
}
