package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.utils.DirectoryIterator;
import com.calnera.jsystem.ws.utils.ErrorUtils;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IResource;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resource loader that uses the plain filesystem.
 */
public class FileSystemResourceLoader
    extends ResourceLoader
{
    private String _rootDirectory = null;

    /**
     * Load files from the filesystem, using the concatenation as a geturi in
     * the filesystem.
     * @param concatenation A relative geturi.
     * @param filter A filter that filters out unwanted files.
     * @return A Map of matching Files, indexed by the relative location.
     */
    private Map<String, File> getFilesInConcatenation(String concatenation, FileFilter filter)
    {
        // When the split yields no locations, one empty location is used, so each root directory
        // itself is scanned.
        List locations = Utils.split(concatenation, ";");

        if (locations.size() == 0)
        {
            locations.add("");
        }

        Set all = new HashSet();
        Map<String, File> resources = new HashMap<String, File>();
        File file;
        // An explicit root takes precedence over the CATInstallPath system property. With neither
        // set, the result is an empty map.
        String root =
            (_rootDirectory != null) ? _rootDirectory : System.getProperty("CATInstallPath");

        if (root != null)
        {
            // The root may list several directories, separated by File.pathSeparator.
            List rootDirectories = Utils.split(root, File.pathSeparator);
            int rootCount = rootDirectories.size();

            // Roots are scanned in order, then the locations within each root. The first accepted
            // file for a relative path wins. Example: roots A and B both holding x.widl keep A's
            // copy.
            for (int r = 0; r < rootCount; r++)
            {
                String rootDirectory = (String) rootDirectories.get(r);

                int i = 0;
                int count = locations.size();

                for (; i < count; i++)
                {
                    String location = (String) locations.get(i);

                    if (location.length() > 0)
                    {
                        file = new File(rootDirectory, location);
                    }
                    else
                    {
                        file = new File(rootDirectory);
                    }

                    // Locations that are missing, unreadable or not directories are skipped
                    // silently.
                    if (file.exists() && file.isDirectory() && file.canRead())
                    {
                        DirectoryIterator it = new DirectoryIterator(file);

                        // Process:
                        String base = file.getAbsolutePath();
                        File f;
                        String path;
                        while (it.hasNextFile())
                        {
                            f = it.nextFile();
                            // The key is relative to the scanned location, not the root, and uses
                            // forward slashes. Example: base /r/widl and file /r/widl/a/b.widl
                            // give "a/b.widl".
                            path = f.getAbsolutePath().substring(1 +
                                base.length()).replace('\\', '/');

                            // A path the filter rejects is not recorded, so a later duplicate can
                            // still be accepted.
                            if (!all.contains(path) &&
                                (filter == null || filter.accept(f)))
                            {
                                all.add(path);
                                resources.put(path, f);
                            }
                        }
                    }
                }
            }
        }

        return resources;
    }

    // Create a new resource loader that recognize this directory as
    // the root of the resources (instead of the default
    // CATInstallPath).
    public FileSystemResourceLoader(String rootDirectory)
    {
        _rootDirectory = rootDirectory;
    }

    // Create a new resource loader that uses CATInstallPath
    public FileSystemResourceLoader()
    {
        // Do nothing
    }

    /**
     * Get a list of resources for a concatenation of locations.
     * @param concatenation An array of locations, delimited by semicolon.
     * @return List A list of resources.
     */
    @Override
    public List getResourcesInConcatenation(String concatenation)
    {
        // The default filter drops any path containing ".SYNC".
        return getResourcesInConcatenation
            (concatenation,
             new Filter() {
                 @Override
                 public boolean accept(String path)
                 {
                     return path.indexOf(".SYNC") == -1;
                 }
             });
    }

    /**
     * Get the list of resources for a concatenation of locations.
     * @param concatenation An array of locations, delimited by semicolon.
     * @param filter A filter to use to select the resources that we want.
     * @return List A list of resources.
     */
    @Override
    public List<FileResource> getResourcesInConcatenation(final String concatenation,
                                              final ResourceLoader.Filter filter)
    {
        List resources = new ArrayList();

        for (Map.Entry<String, File> entry :
             getFilesInConcatenation(concatenation,
                                     new FileFilter() {
                                         @Override
                                         public boolean accept(File pathname) {
                                             // filter must not be null. It receives absolute
                                             // paths, not relative keys.
                                             return filter.accept(pathname.getAbsolutePath());
                                         }
                                     }).entrySet()) {
            String path = entry.getKey();
            File location = entry.getValue();

            resources.add(new FileResource(path, location));
        }

        return resources;
    }

    /**
     * Get a specific resource for a concatenation of locations. If several
     * files in the concatenation of paths match, only one is
     * returned.
     * @param concatenation An array of locations, delimited by semicolon.
     * @return IResource A matching resource, or null if none.
     */
    @Override
    public IResource getResourceInConcatenation(String concatenation)
    {
        String directory;
        String resource;
        // Splits at the last slash: the part before it is the location searched, the part after is
        // the key. Example: "resources/widl/dsmode" searches "resources/widl" for key "dsmode".
        int pos = concatenation.lastIndexOf("/");

        if (pos != -1)
        {
            directory = concatenation.substring(0, pos);
        }
        else
        {
            directory = "";
        }

        if (pos != -1)
        {
            resource = concatenation.substring(pos + 1);
        }
        else
        {
            resource = concatenation;
        }

        Map<String, File> files = getFilesInConcatenation(directory,
                                              new FileFilter()
                                              {
                                                  @Override
                                                  public boolean accept(File candidate)
                                                  {
                                                      return candidate.getAbsolutePath().
                                                          indexOf(".SYNC") == -1;
                                                  }
                                              });
        File file = files.get(resource);

        if (file != null)
        {
            // The returned resource is named by the key only, not by the full concatenation.
            return new FileResource(resource, file);
        }
        else
        {
            return null;
        }
    }


    /**
     * Equality and hash use only the file, so the same file under two names counts as equal.
     */
    private static class FileResource
        implements IResource
    {
        private String _name;
        private File _file;

        public FileResource(String name, File file)
        {
            _name = name;
            _file = file;
        }

        /**
         * Get the name of the resource.
         *
         * @return The name.
         */
        @Override
        public String getName()
        {
            return _name;
        }

        /**
         * Get the url of the resource.
         *
         * @return The url.
         */
        @Override
        public URL getURL()
        {
            try
            {
                // A malformed URL yields null rather than an exception.
                return ErrorUtils.toUrl(_file.getAbsolutePath());
            }
            catch (MalformedURLException e)
            {
                return null;
            }
        }

        @Override
        public boolean equals(Object other)
        {
            if (other instanceof FileResource)
            {
                FileResource fRes = (FileResource) other;
                return _file.equals(fRes._file);
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            return _file.hashCode();
        }

        /**
         * Return a string representation of the file.
         *
         * @return A string that describes this resource.
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("FileResource[");
            sb.append(_name);
            sb.append(", ");
            sb.append(_file.getAbsoluteFile());
            sb.append("]");

            return sb.toString();
        }
    }
}
