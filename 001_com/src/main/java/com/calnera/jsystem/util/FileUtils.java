package com.calnera.jsystem.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class FileUtils 
{
	/**
	 * Searches for the given filename in the directories specified by
	 * a path variable, in order.
	 * 
	 * @param pathVariable
	 * @param filename
	 * @return the first existing file (canonical path), or null if none is found.
	 * @throws IOException
	 */
	public final static File searchFile(final String pathVariable, final String filename) throws IOException
	{
		File file = null;
		
		final StringTokenizer stok = new StringTokenizer(pathVariable, File.pathSeparator);
		while(stok.hasMoreTokens())
		{
			final String bundlePath = stok.nextToken();
			
			final File f = new File(bundlePath, filename);
			// getCanonicalPath may throw IOException, which ends the search for all later
			// directories.
			final File candidate = new File(f.getCanonicalPath());
						
			if (candidate.exists())
			{
				file = candidate;
				break;
			}
		}
		
		return file;
	}

	/**
	 * The Temporary directory.
	 */
	public static File getTempDir()
	{
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Deletes the file, if it exists.
	 * @param filename path of the file to delete.
	 * @return true if the file was found (and deletion was attempted),
	 *		   false if the file was not found.
	 * @throws NullPointerException filename is null.
	 */
	public static boolean delete(String filename) throws NullPointerException
	{
		File file = new File(filename);
		boolean found = false;
		if(file.exists())
		{
			// The result of delete is ignored, so true means only that the file existed.
			file.delete();
			found = true;
		}
		return found;
	}
}
