package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.widl.IResource;

import java.util.List;

/**
 * Abstract access to resources. Loads resources that match a specific pattern and a list of directories/jars.
 */
public abstract class ResourceLoader
{
    /**
     * Process-wide instance with no synchronization. It is null until setInstance runs, so set it
     * before other code reads it.
     */
    private static ResourceLoader _instance;

    /**
     * A filter that is used to determine a resource's eligence.
     */
    public interface Filter
    {
        /**
         * Return true if the resource is accepted.
         * @param name The name of the resource.
         * @return boolean true if accepted, false otherwise.
         */
        boolean accept(String name);
    }

    /**
     * Get the singleton instance of the resource loader.
     * @return The singleton instance.
     */
    public static ResourceLoader getInstance()
    {
        // Returns null if setInstance was never called.
        return _instance;
    }

    /**
     * Set the singleton instance of the resource loader.
     * @param instance The singleton instance.
     */
    public static void setInstance(ResourceLoader instance)
    {
        // Replaces any earlier instance. Callers holding the old one keep using it.
        _instance = instance;
    }

    /**
     * Get a list of resources for a concatenation of locations.
     * @param concatenation An array of locations, delimited by semicolon.
     * @return List A list of resources (IResource).
     */
    public abstract List getResourcesInConcatenation(String concatenation);

    /**
     * Get the list of resources for a concatenation of locations.
     * @param concatenation An array of locations, delimited by semicolon.
     * @param filter A filter to use to select the resources that we want.
     * @return List A list of resources (IResource).
     */
    public abstract List getResourcesInConcatenation(String concatenation,
                                                     Filter filter);

    /**
     * Get a specific resource for a concatenation of locations. If several
     * BO's in the concatenation of paths match the filter, only one is
     * returned.
     * @param concatenation An array of locations, delimited by semicolon.
     * @return IResource A resource that matches the filter, or null if none.
     */
    public abstract IResource getResourceInConcatenation(String concatenation);
}
