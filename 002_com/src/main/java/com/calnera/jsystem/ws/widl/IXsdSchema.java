package com.calnera.jsystem.ws.widl;

import java.util.List;
import java.util.Set;

import org.xml.sax.Locator;

/**
 * The xsd schema class
 * 
 *
 */

public interface IXsdSchema extends IModelObject
{
	/**
	 * get the model for this schema
	 */
	public IModel getModel();
	
	/**
	 * load the xsd schema
	 */
	public void load();
	
	/**
	 * Get the resource reference for this schema. If this is a new schema, you
	 * must add this to the model first. You will then have the resource reference
	 * and can load the xsd file.
	 */
	public IResource getResource();
	
	/**
	 * Get the name of the xsd schema model
	 */
	public String getName();
	
	/**
	 * Get the target namespace for all the declartions in this file (Types, Elements,
	 * Parameter Groups and Structure Groups)
	 */
	public String getTargetNamespace();
	
	/**
	 * Get the list of included schemas
	 */
	public List getIncludedSchemas();
	
	/**
	 * Get the list of imported schemas
	 */
	public List getImportedSchemas();
	
	/**
	 * Get the list of entities in this xsd model. These are all of the
	 * types.
	 */
	public Set getTypes();
	
	/**
	 * Get the list of entities in this xsd model. These are all of the
	 * elements
	 */
	public Set getElements();
	
	/**
	 * get the locator if one is available. A locator will be returned for all elements
	 * loaded since the schema was loaded. For an element that did not correctly unmarshall, a
	 * null result is returned
	 * @param elem
	 * @return an optional locator
	 */
	public Locator getLocator(IModelObject elem);

	/**
	 * All references held by this schema's declarations, for finding who depends on it.
	 */
	public Set getReferences();
}
