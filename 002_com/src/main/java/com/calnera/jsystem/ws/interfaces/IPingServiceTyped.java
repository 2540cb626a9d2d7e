/*
 * Typed ping contract: a string goes in, and an integer result comes back through a holder.
 */
package com.calnera.jsystem.ws.interfaces;

import com.calnera.jsystem.ws.ErrorType;
import com.calnera.jsystem.ws.holders.IntHolder;

/**
 * Ping the server.
 *
 */
public interface IPingServiceTyped {
	void ping(
			String str, 
			IntHolder len) throws ErrorType;
	
}
