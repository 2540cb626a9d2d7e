/*
 * Wraps another resource and trims its name to the part after the first "resources/xsd/", so
 * "lib/resources/xsd/a/b.xsd" becomes "a/b.xsd"; names without that folder pass through unchanged.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IResource;

import java.net.URL;

public class SchemaResource implements IResource {

    private IResource _resource;

    public SchemaResource(IResource resource) {
        _resource = resource;
    }

    public String getName() {
        String name = _resource.getName();
        String dir = "resources/xsd/";
        if (name.indexOf(dir) != -1)
            name = name.substring(name.indexOf(dir) + dir.length());
        return name;
    }

    public URL getURL() {
        return _resource.getURL();
    }

}
