package com.calnera.jsystem.ws.command;

/**
 * Interface implemented by objects capable to provide a link for a given element of the widl model.
 * 
 */

public interface IMetadataResolver
{
    /**
     * Returns the link to element in the given Metadata format.
     */
    String resolve(Object element, Metadata format);
}
