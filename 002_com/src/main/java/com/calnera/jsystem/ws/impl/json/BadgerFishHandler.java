/*
 * Receives, one call per event, the parts of an element tree: element start and end, text, prefix
 * name and value, and attribute name and value; any call may stop processing by throwing
 * BadgerFishException.
 */
package com.calnera.jsystem.ws.impl.json;

public interface BadgerFishHandler {

	public void startElement(String p_elementName) throws BadgerFishException;
	public void endElement(String p_elementName) throws BadgerFishException;
	public void text(String p_value) throws BadgerFishException;
	public void prefixName(String p_prefixName) throws BadgerFishException;	
	public void prefixValue(String p_prefixValue) throws BadgerFishException;
	public void attributeName(String p_attributeName) throws BadgerFishException;
	public void attributeValue(String p_attributeValue) throws BadgerFishException;
}
