package com.calnera.jsystem.ws.command;

/**
 * Interface implemented by objects capable to provide a link for a given element of the widl model.
 * 
 */

public interface IDocItemResolver
{
    /**
     * Returns the link of kind elt for obj. obj is null for page-level items such as the
     * stylesheet and the script.
     */
    String resolve(Object obj, DocItem elt);
}
