package com.calnera.jsystem.ws.widl;

import java.util.List;
import java.util.Set;

/**
 * Shared contract for everything in the model: validation, dependency collection, owning file
 * lookup and saving and restoring state.
 */
public interface IModelObject
{
	/**
	 * validate an object returning the object in error and the error message. For every validation
	 * an object must be marked validated (otherwise it is invalidated).
	 * @param report
	 */
	public void validate(List<ModelException> report);
	
	/**
	 * get the model objects that must be validated if this model object is dirty. It
	 * only adds objects to dependency set and it does not recurse.
	 * @param dependencies set of model objects ids that need validation
	 */
	public void getValidationDependencies(Set<IModelObject> dependencies);
	
	/**
	 * get the schema for this model object (if any)
	 */
	public IXsdSchema getSchema();
	
	/**
	 * get the widl file for this model object (if it is in a widl file)
	 */
	public IWidlFile getWidlFile();
	
	/** Save the state the model object so it can be restored later (at the widl file level) */
	public Object saveState();
	
	/** restored the saved state of the model object */
	public void restoreState(Object state);
}
