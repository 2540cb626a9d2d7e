/*
 * Loads resources from a web application's WEB-INF area through the ServletContext held in one
 * field. A semicolon-separated directory list is expanded into every file below those directories,
 * walking subdirectories with a work list. Each file the filter accepts is wrapped as a
 * ServletResource. A single resource is found by scanning its parent directory's listing.
 * ServletResource keeps only the context path and resolves its URL when asked.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

public class ServletResourceLoader extends ResourceLoader {
    
    ServletContext _context;

    public ServletResourceLoader(ServletContext context) {
        _context = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calnera.jsystem.ws.impl.ResourceLoader#getResourcesInConcatenation(java.lang.String)
     */
    public List getResourcesInConcatenation(String s)
    {
        return getResourcesInConcatenation(s, new ResourceLoader.Filter()
        {
            public boolean accept(String path)
            {
                // Any path containing ".SYNC" is dropped, including files under a directory whose
                // name contains it.
                return path.indexOf(".SYNC") == -1;
            }
        });
    }

    public List getResourcesInConcatenation(String s, Filter filter)
    {
        List directories = Utils.split(s, ";");

        // An empty string still yields one scan, built from an empty directory name.
        if(directories.size() == 0)
            directories.add("");

        List unprocessedResources = new ArrayList();
        int size = directories.size();
        for(int i = 0; i < size; i++)
        {
            Set paths = _context.getResourcePaths("/WEB-INF/" + directories.get(i)
                    + "/");

            // getResourcePaths gives null when nothing matches the path, so those directories add
            // nothing.
            if(paths != null)
                unprocessedResources.addAll(paths);
        }

        List results = new ArrayList();

        // Taking from the end makes this a depth-first walk; entries ending in "/" are directories
        // and are expanded rather than filtered.
        while(unprocessedResources.size() > 0)
        {
            String path = (String)unprocessedResources.remove(unprocessedResources
                    .size() - 1);

            if(path.endsWith("/"))
            {
                unprocessedResources.addAll(_context.getResourcePaths(path));
            }
            else if(filter.accept(path))
            {
                results.add(new ServletResource(path));
            }
        }

        return results;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.calnera.jsystem.ws.impl.ResourceLoader#getResourceInConcatenation( java.lang.String)
     */
    public IResource getResourceInConcatenation(String s)
    {
        // For "a/b/x.xml" the listed directory is "/WEB-INF/a/b"; for "x.xml" it is "/WEB-INF"
        // itself.
        int lastSlash = s.lastIndexOf('/');

        String path;

        if(lastSlash == -1)
        {
            path = "/WEB-INF";
        }
        else
        {
            path = "/WEB-INF/" + s.substring(0, lastSlash);
        }

        Set paths = _context.getResourcePaths(path);

        if(paths != null)
        {
            Iterator i = paths.iterator();
            while(i.hasNext())
            {
                String eachPath = (String)i.next();

                // This is a plain suffix test on direct children, so if several entries match, the
                // first in the set's iteration order wins.
                if(eachPath.endsWith(s))
                {
                    return new ServletResource(eachPath);
                }
            }
        }
        // Reached when the directory has no listing or no child matches.
        return null;
    }

    private class ServletResource implements IResource {
        private String _path;

        public ServletResource(String path)
        {
            _path = path;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.calnera.jsystem.ws.widl.IResource#getName()
         */
        public String getName()
        {
            // Strips the fixed prefix, e.g. "/WEB-INF/conf/a.xml" becomes "conf/a.xml"; paths
            // without "/WEB-INF/" come back unchanged.
            return _path.lastIndexOf("/WEB-INF/") == -1 ? _path : _path
                    .substring("/WEB-INF/".length());
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.calnera.jsystem.ws.widl.IResource#getURL()
         */
        public URL getURL()
        {
            try {
                return _context.getResource(_path);
            }
            catch(MalformedURLException e) {
                // A malformed path yields null instead of an exception.
                return null;
            }
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ServletResource) {
                ServletResource otherResource = (ServletResource) other; 
                // Identity is the path alone, so separate lookups of one file compare equal and
                // hash alike.
                return _path.equals(otherResource._path);
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            return _path.hashCode();
        }
        
        @Override
        public String toString() {
            return _path;
        }
    }
}
