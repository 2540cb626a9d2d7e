/*
 * A Stack that, after each push and pop, traces its whole contents through the "BadgerFishHandler"
 * monitor, so the log shows the state after every change.
 */
package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;

import java.util.Stack;

/**
 * Extends stack for better debugging.
 */
public class DebugStack extends Stack {

	
	private static CATIMonitor _monitor =  CATMonitorManager.get("BadgerFishHandler");
	
	public Object pop() {
		Object result = super.pop();
		_monitor.traceText(toString());
		return result;
	}

	public Object push(Object object) {
		Object result = super.push(object);
		_monitor.traceText(toString());
		return result;
	}
	
}
