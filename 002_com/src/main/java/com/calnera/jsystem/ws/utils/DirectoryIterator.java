/*
 * Walks a directory tree depth first, returning each entry before its contents, with names sorted
 * inside every directory. Each level holds its own child list and a position in it. Returning a
 * subdirectory creates a nested iterator, which is drained before the position moves to the next
 * sibling. Calling nextFile when hasNextFile is false throws IllegalStateException.
 */
package com.calnera.jsystem.ws.utils;

import java.io.File;
import java.util.Arrays;

public class DirectoryIterator
{
    private File _directory;
    private File[] _directoryContents;
    private int index;
    /**
     * Non-null only while the last directory returned from this level may still have contents to
     * walk.
     */
    private DirectoryIterator _subdirectoryIterator;

    public DirectoryIterator(File directory)
    {
        super();
        if (directory == null)
            throw new NullPointerException();
        if (! (directory.exists() && directory.isDirectory()) )
            throw new IllegalArgumentException();
        _directory = directory;
        String[] fileNames = _directory.list();
        // Sorts by String natural order, so each level is visited in a fixed, repeatable order.
        Arrays.sort(fileNames);
        _directoryContents = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; i++)
        {
            _directoryContents[i] = new File( _directory, fileNames[i] );
        }
    }

    public boolean hasNextFile()
    {
        return (_directoryContents != null
            && index < _directoryContents.length )
            || (_subdirectoryIterator != null
            && _subdirectoryIterator.hasNextFile());
    }

    public File nextFile()
    {
        if (_subdirectoryIterator != null)
        {
            if (_subdirectoryIterator.hasNextFile())
            {
                return _subdirectoryIterator.nextFile();
            }
            else
            {
                _subdirectoryIterator = null;
            }
        }
        if (!hasNextFile())
            throw new java.lang.IllegalStateException();
        File f = _directoryContents[index];
        // For a directory holding "a/" (containing x) and file "b", successive calls return a,
        // a/x, then b.
        if (f.isDirectory())
        {
            _subdirectoryIterator = new DirectoryIterator(f);
        }
        index++;
        return f;
    }


}
