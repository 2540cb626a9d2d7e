package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.events.IModelListener;

import java.util.List;
import java.util.Set;

/**
 * The model is the collection of all the files. Note that the entire model is by
 * definition in memory, for small to large models. It is not intended that this is optimized for
 * very large models.
 * 
 *
 */
public interface IModel 
{
	/**
	 * Registered listeners are told about changes to the model.
	 */
	public void addModelListener(IModelListener listener);
	/**
	 * Stops change notifications to a listener added earlier.
	 */
	public void removeModelListener(IModelListener listener);
	
	/* 
	 * get the resource loader
	 */	
	public IResourceLoader getResourceLoader();
	
	/**
	 * Get the list of xsd schemas in this model
	 */
	public List getXsdSchemas();
	
	/*
	 * create an XSD resource for the given URI
	 */
	public IXsdSchema addXsdSchema(String uri);
	
	/**
	 * remove an xsd schema from the model
	 */
	public void removeXsdSchema(IXsdSchema schema);
	
	/**
	 * Find a schema for the given uri
	 * @param uri the schema uri
	 */
	public IXsdSchema findSchemaByName(String uri);
	
	/**
	 * Get the list of widl files in this model 
	 */
	public List getWidlFiles();

	/**
	 * Get a widl file for a given resource name
	 * @param name   the resource name
	 * @return the widl file for the name
	 */
	public IWidlFile findWidlByName(String name);
	
	/**
	 * Add a new widl file to a model
	 */
	public IWidlFile addWidlFile(String widlName);
	
	/**
	 * Remove a widl file from a model
	 */
	public void removeWidlFile(IWidlFile widl);
	
	/**
	 * Get the model index. This contains various quick lookups into the model. If the
	 * index is out of date, then it is re-calculated. The calculation of the index can be a
	 * resource intensive operation and is not done unless required -- and it's never done
	 * for any opperation on a more precise object than a model (xsd file, widl file, etc.).
	 */
	public IModelIndex getIndex();
	/**
	 * Same as getIndex(), but the flag controls whether an out-of-date index may be rebuilt during
	 * this call. Passing false skips the rebuild, which can be costly.
	 */
	public IModelIndex getIndex(boolean canRegenerate);
	
	/*
	 * validate the model, generating a report about the errors for every dirty xml element.
	 */
	public void validate(List report);

   /**
	 * get the model objects that must be validated if some other model object is dirty. It
	 * adds references in the passed in dependency set and it does not recurse into added elements.
	 * @param dependencies set of model objects ids that need validation
	 */
	public void getValidationDependencies(Set<IModelObject> dependencies);
}
