/*
 * Wraps another BadgerFishHandler so that every callback is logged before it is handled: each
 * method writes one trace line naming the callback and its argument through a shared static
 * monitor, then passes the same argument on to the wrapped handler. It keeps no state besides that
 * handler, so the order of calls and any BadgerFishException thrown are those of the wrapped
 * handler. The trace is written even when the forwarded call then fails.
 */
package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;

public class BadgerFishDebug implements BadgerFishHandler {
	/**
	 * One monitor is fetched once, when the class loads, and every instance shares it.
	 */
	private static CATIMonitor _monitor = CATMonitorManager.get("BadgerFishHandler");
	private BadgerFishHandler _handler;
	
	public BadgerFishDebug(BadgerFishHandler p_handler) {
		_handler = p_handler;
	}
	
	public void attributeName(String p_attributeName) throws BadgerFishException {
		_monitor.traceText("attributeName(" + p_attributeName + ")");
		_handler.attributeName(p_attributeName);
	}
	public void attributeValue(String p_attributeValue) throws BadgerFishException {
		_monitor.traceText("attributeValue(" + p_attributeValue + ")");
		_handler.attributeValue(p_attributeValue);
	}
	public void endElement(String p_elementName) throws BadgerFishException {
		_monitor.traceText("elementName(" + p_elementName + ")");
		_handler.endElement(p_elementName);
	}
	public void prefixName(String p_prefixName) throws BadgerFishException {
		_monitor.traceText("prefixName(" + p_prefixName + ")");
		_handler.prefixName(p_prefixName);
	}
	public void prefixValue(String p_prefixValue) throws BadgerFishException {
		_monitor.traceText("prefixValue(" + p_prefixValue + ")");
		_handler.prefixValue(p_prefixValue);
	}
	public void startElement(String p_elementName) throws BadgerFishException {
		_monitor.traceText("startElement(" + p_elementName + ")");
		_handler.startElement(p_elementName);
	}
	public void text(String p_text) throws BadgerFishException {
		_monitor.traceText("text(" + p_text + ")");
		_handler.text(p_text);
	}
}
