/*
 * Builds a model from every XSD schema and WIDL file the resource loader reports, loading all
 * schemas first and then all WIDL files. A name the model already holds is skipped, so each name
 * is added once. Saving and restoring state both throw UnsupportedOperationException. dsMode
 * reports whether a given loader can find the resources/widl/dsmode marker resource.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.parser.Model;

import java.util.Iterator;
import java.util.Set;

public class DeploymentModel extends Model
{
    public DeploymentModel(ResourceLoader loader)
    {
        super(loader);
    }

    public void build()
    {
        // load xsd:
        Set resources = getResourceLoader().getAvailableXsdSchemas();
        Iterator i = resources.iterator();
        while (i.hasNext())
        {
            IResource resource = (IResource) i.next();
            String name = resource.getName();
            // A schema already present under this name is not added or loaded again.
            if (findSchemaByName(name) == null)
            {
                addXsdSchema(name).load();
            }
        }

        // load widl:
        resources = getResourceLoader().getAvailableWidlFiles();
        i = resources.iterator();
        while (i.hasNext())
        {
            IResource resource = (IResource) i.next();
            String name = resource.getName();
            // Same duplicate check as for schemas, applied to WIDL files by name.
            if (findWidlByName(name) == null)
            {
                addWidlFile(name).load();
            }
        }
    }

    @Override
    public void restoreState(Object state)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object saveState()
    {
        throw new UnsupportedOperationException();
    }

    public boolean dsMode(ResourceLoader loader)
    {
        // Any failure from the loader, including unchecked errors, yields false instead of
        // propagating.
        try
        {
            IResource resource = loader.getResourceInConcatenation("resources/widl/dsmode");

            return resource != null;
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
