package com.calnera.jsystem.ws.widl;

/**
 * This is the base representation. It is exposed in the model as an IModelObject. It must be cast
 * to the appropriate representation type as defined in the extension point.
 *
 */
public interface IRepresentation extends IModelObject
{
	/**
	 * get the reference for this entity
	 */
	public IReference getEntityRef();
	
	/**
	 * get the entity for this representation (every rep must be associated with one widl entity)
	 */
	public IEntity getEntity();
	
	/**
	 * get the id for this object
	 */
	public String getId();

	/**
	 * Redeclared from IModelObject; representations are kept in widl files.
	 */
	@Override
	public IWidlFile getWidlFile();
}
