package com.calnera.jsystem.ws.widl;

import java.net.URL;

/**
 * The resource implementers map plugin resources/
 *
 */
public interface IResource
{
	/**
	 * get the plugin URL for the resource
	 */
	public URL getURL();
	
	/**
	 * Get the name of the resource
	 */
	public String getName();
}
