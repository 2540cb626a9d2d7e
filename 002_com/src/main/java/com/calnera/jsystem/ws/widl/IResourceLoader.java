package com.calnera.jsystem.ws.widl;

import java.util.Set;

/**
 * An implementation that loads the resources available used in a model.
 * Any dependencies between resources, including plugins, are done internally
 * in the plugin.
 *
 */
public interface IResourceLoader
{
	/* 
	 * Get as a set of IResource the set of names for available schemas
	 */
	public Set getAvailableXsdSchemas();
	
	/**
	 * Get as a set of IResource the set of names for available widls
	 */
	public Set getAvailableWidlFiles();
	
	/*
	 * get a resource associate with the passed in locator.
	 */
	public IResource getXsdSchemaResourceByName(String name);
	
	/**
	 * Same as getXsdSchemaResourceByName, but for widl file resources.
	 */
	public IResource getWidlFileResourceByName(String name);
}
