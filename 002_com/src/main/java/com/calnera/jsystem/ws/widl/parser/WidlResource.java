/*
 * Wraps another resource and trims its name to the part after the first "resources/widl/", so
 * "x/resources/widl/m/s.widl" becomes "m/s.widl"; names without that folder pass through
 * unchanged.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IResource;

import java.net.URL;

public class WidlResource implements IResource {

    private IResource _resource;

    public WidlResource(IResource resource) {
        _resource = resource;
    }

    public String getName() {
        String name = _resource.getName();
        String dir = "resources/widl/";
        if (name.indexOf(dir) != -1)
            name = name.substring(name.indexOf(dir) + dir.length());
        return name;
    }

    public URL getURL() {
        return _resource.getURL();
    }

}
