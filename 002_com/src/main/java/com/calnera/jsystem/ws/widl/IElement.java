package com.calnera.jsystem.ws.widl;

/**
 * A schema element. This is directly translated from the schema element field or
 * inferred from a type via the model index.
 * 
 *
 */
public interface IElement extends ISchemaDecl
{

}
