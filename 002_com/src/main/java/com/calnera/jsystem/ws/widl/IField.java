package com.calnera.jsystem.ws.widl;

/**
 * This is a field in a bean type or array type. It has a name, a type, an optional flag
 * and a nillable flag.
 * 
 *
 */
public interface IField extends IEntity
{
	/** The bean type this field is declared on. */
	public IType getDeclaringType();
	
	/** The field type */
	public TypeRef getType();
	
	/** get the name of the field */
	public String getName();
	
	/**  Flag for an optional field */
	public boolean isOptional();
	
	/** Flag for a field that can be null */
	public boolean isNillable();
	/** Flag for a field that can be unbounded */
	public boolean isUnbounded();
}
