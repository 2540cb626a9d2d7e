/*
 * Finds class-path resources by reading ".lst" listing files instead of listing directories. Each
 * semicolon-separated directory of the path has a "/<dir>/.lst" file whose lines are type, tab,
 * name: 'd' lines descend into a subdirectory's own listing, '-' lines name a file that is kept if
 * the filter accepts its path and it resolves on the class path. Collected files are URL-backed
 * resources, found in listing order, depth first. A single name can also be resolved directly
 * without any listing.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.MxPattern;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IResource;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WarUtilResourceLoader extends ResourceLoader
{
  private static CATIMonitor _monitor;

  private static class UrlResource implements IResource
  {
    private String _name;

    private URL _url;

    public UrlResource(String name, URL url)
    {
      _name = name;
      _url = url;
    }

    public URL getURL()
    {
      return _url;
    }

    public String getName()
    {
      return _name;
    }

    /**
     * Two resources are equal when their URLs are, whatever their names.
     */
    public boolean equals(Object o)
    {
      if(o instanceof UrlResource)
      {
        UrlResource u = (UrlResource)o;
        return _url.equals(u._url);
      }
      return false;
    }

    public int hashCode()
    {
      return _url.hashCode();
    }

    public String toString()
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append("UrlResource[");
      buffer.append(_name);
      buffer.append(", ");
      buffer.append(_url.toExternalForm());
      buffer.append("]");
      return buffer.toString();
    }
  }

  static
  {
    _monitor = CATMonitorManager.get("webservices");
  }

  public List getResourcesInConcatenation(String path, Filter filter)
  {
    // Directories are separated by ";". An empty path becomes one "" entry, the class path root,
    // which looks up "/.lst".
    List directories = Utils.split(path, ";");
    if(directories.size() == 0)
      directories.add("");
    List resources = new ArrayList();
    for(int i = 0, sz = directories.size(); i < sz; i++)
    {
      String directory = (String)directories.get(i);
      readDirectory(directory, filter, resources);
    }
    return resources;
  }

  /**
   *  Reads the directory listing file ".lst" (tab separated: type, name) and
   *  recurses into subdirectories ('d'), collecting accepted files ('-').
   */
  private void readDirectory(String directory, Filter filter, List resources)
  {
    // The root has no directory name before the file names.
    String prefix = directory.length() == 0 ? "" : directory + "/";
    URL url = WarUtilResourceLoader.class.getResource("/" + prefix + ".lst");
    if(url != null)
    {
      InputStream stream = null;
      try
      {
        stream = url.openStream();
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(
          stream));
        String line = null;
        while((line = reader.readLine()) != null)
        {
          // Lines that do not split into exactly two fields, or have an empty type field, are
          // ignored.
          String fields[] = MxPattern.compile("\t").split(line);
          if(fields.length == 2 && fields[0].length() > 0)
            switch(fields[0].charAt(0))
            {
            case 100: // 'd'
              String subdirectory = prefix + fields[1];
              // Recurses with the joined path, e.g. "wsdl" and "d\tsub" read "/wsdl/sub/.lst".
              readDirectory(subdirectory, filter, resources);
              break;

            case 45: // '-'
              String fileName = prefix + fields[1];
              // The filter sees the full relative path, e.g. "-\ta.xsd" in "wsdl" is tested as
              // "wsdl/a.xsd", then looked up as "/wsdl/a.xsd".
              if(filter.accept(fileName))
              {
                URL fileUrl = WarUtilResourceLoader.class.getResource("/" + fileName);
                if(fileUrl != null)
                  resources.add(new UrlResource(fileName, fileUrl));
              }
              break;

            default:
              break;
            }
        }
      }
      catch(Throwable throwable)
      {
        // Any failure stops only this listing: resources already collected are kept and the caller
        // continues with the next directory.
        _monitor.traceException("Cannot read " + directory, throwable);
      }
      finally
      {
        if(stream != null)
        {
          try
          {
            stream.close();
          }
          catch(Throwable ignored) {}
        }
      }
    }
  }

  public List getResourcesInConcatenation(String path)
  {
    // Accept-all filter, so every listed file that resolves is returned.
    return getResourcesInConcatenation(path, new Filter() {

      public boolean accept(String name)
      {
        return true;
      }

    });
  }

  /**
   * Looks the name up directly under the class path root, without any listing; returns null when
   * it is not found.
   */
  public IResource getResourceInConcatenation(String name)
  {
    URL url = WarUtilResourceLoader.class.getResource("/" + name);
    UrlResource urlresource = null;
    if(url != null)
      urlresource = new UrlResource(name, url);
    return urlresource;
  }
}
