/*
 * Read-only view of one XML attribute: its name parts, its value, and where that value sits.
 */
package com.calnera.jsystem.ws.impl.wcf;

public interface IAttribute 
{
	public String getPrefix();
	public String getNamespaceURI();
	public String getLocalName();
	public String getValue();
	public int    getValueOffset();
	public int    getValueLine();
	public int    getValueCol();
}
