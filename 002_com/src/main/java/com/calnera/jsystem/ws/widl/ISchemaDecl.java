package com.calnera.jsystem.ws.widl;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An element or type. This interface is used to represent declarations of types, limiting the
 * types that can be in the union.
 * 
 *
 */
public interface ISchemaDecl extends IEntity
{
	/**
	 * The qualified name the declaration is found by in the schema and the model index.
	 */
	public QName getQName();
	
	/**
	 * get all the references to this object
	 * @return Set of IReference objects
	 */
	public Set getReferences();
}
