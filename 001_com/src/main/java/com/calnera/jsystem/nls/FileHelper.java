package com.calnera.jsystem.nls;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringTokenizer;

class FileHelper {

	/**
	 * searchs for a file
	 *
	 * @param aPathList :
	 *            name of all paths to search for, separated with system of the seperator
	 * @param aName
	 *            : name of the file to search for
	 *
	 * @return File with the absolute path or <code>null</code> if not found
	 */
	static final File searchFile(String aPathList, String aName) {

		for (StringTokenizer st = new StringTokenizer(aPathList, File.pathSeparator); st.hasMoreTokens();) {
			String prefix = st.nextToken();
			try {
				final Path basePath = Paths.get(prefix);
				if (!basePath.isAbsolute()) {
					throw new IllegalArgumentException("path " + prefix + " must be absolute");
				}
				final Path absolutePath = basePath.resolve(aName).normalize();

				if (!absolutePath.startsWith(basePath)) {
					throw new IllegalArgumentException("Path " + aName + " escapes the base path");

				}
				if (Files.exists(absolutePath)) {
					return absolutePath.toFile();
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
				return null;
			}
		}
		return null;
	}

}
