package com.calnera.jsystem.ws.widl;

/**
 * A base type in the model. A base type can be a parent to any sub-type except a simple type
 * which by definition is not derived. Sub-types include Dictionary, Range and Derived.
 * 
 *
 */
public interface IType extends ISchemaDecl
{
	/**
	 * Get the parent type. This can be null.
	 * @return the parent type reference or null
	 */
	public TypeRef getParentType();
	
	/**
	 * get the representation from the plugin using the type of the representation.
	 * 
	 */
	public IRepresentation getRepresentation(Class repClass);
}
