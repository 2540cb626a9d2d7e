package com.calnera.jsystem.nls;

import com.calnera.jsystem.util.Sys;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

@Deprecated
public class MsgCatalog {
	private String _CP;

	private String _prefix;

	public static String getMessage(String aLocale, String aPropFile,
			String aMsgID) throws NlsException {
		if (aLocale == null)
			throw new IllegalArgumentException("locale=null");

		if (aPropFile == null)
			throw new IllegalArgumentException("catalog=null");

		if (aMsgID == null)
			throw new IllegalArgumentException("key=null");

		return _nlsCatalogs[CodePageMap.getLanguageIndex(aLocale)].get(aPropFile, aMsgID);
	}

	private MsgCatalog(String aLocale) {
		if (_path == null)
			synchronized (this) {
				if (_path == null) {
					_path = Sys.getEnvEx("CATInstallPath");
				}
			}

		// Initialize the locale settings
		int p = CodePageMap.getLanguageIndex(aLocale);
		_prefix = _rootPrefix + (p == 0 ? "" : (CodePageMap.table[p][0] + "/"));
		_CP = CodePageMap.table[p][2];
	}

	private final String get(String aPropFile, String aMsgID)
			throws NlsException {
		Properties propertyFile = getCatalog(aPropFile);

		if (propertyFile == null) {
			throw new NlsException("Error: missing '" + aPropFile + "' catalog in resources/msgcatalog");
		}

		String detailedMsg = propertyFile.getProperty(aMsgID);

		if (detailedMsg == null) {
			if (!_prefix.equals(_rootPrefix))
				detailedMsg = new MsgCatalog("en").get(aPropFile, aMsgID);

			if (detailedMsg == null)
				System.out.println("Warning: missing '" + aMsgID
						+ "' key in '" + aPropFile
						+ "' catalog in resources/msgcatalog");
		}

		return (detailedMsg);
	}

	private final Properties getCatalog(String aName) {
		return getCatalog(aName, true);
	}

	private final Properties getCatalog(String aName, boolean aCloseFile) {
		synchronized(_catalogs){
			// Try to get from cache first
			Properties result = (Properties)_catalogs.get(_prefix + aName + "@" + _path);
			if (result != null)
				return(result);

			// Load if it exists
			//
			File msgCat = searchFile(aName);

			if(msgCat != null) {
				result = new CATNlsProperties();

				// A catalog packed in a JAR has no file of its own; it is read as a class path resource.
				try(InputStream fos = msgCat.isFile() ? new FileInputStream(msgCat)
						: getClass().getResourceAsStream("/" + _prefix + aName + ".CATNls"))
  	  			{
					// Load the nls catalog
					//
					((CATNlsProperties)result).load(fos, _CP);
				}
				catch (IOException e) {
					System.out.println("Error while loading catalog ["
							+ msgCat.getPath() + "]:");
						e.printStackTrace();
						result = EMPTY_PPTY;
					}

				// Setup the fall-back less specific catalog
				//
				if (aCloseFile && !_prefix.equals(_rootPrefix)) {
					Properties second = (new MsgCatalog("en")) .getCatalog(aName);
					if (second != null) {
						for (Enumeration e = second.keys(); e.hasMoreElements();) {
							String key = (String) e.nextElement();
							if (result.getProperty(key) == null)
								result.put(key, second.getProperty(key));
						}
					}
				}

				// We are done
				//
				_catalogs.put(_prefix + aName + "@" + _path, result);
				return (result);
			}

			// Load the less specific catalog from root locale
			//
			result = null;
			if (aCloseFile && !_prefix.equals(_rootPrefix))
				result = (new MsgCatalog("en")).getCatalog(aName);

			if (result != null)
				_catalogs.put(_prefix + aName + "@" + _path, result);

			// Done
			//
			return (result);
		}
	}

	private final File searchFile(String aName) {
			File result = null;
			String customPath = _prefix + aName + ".CATNls";
			final Path absolutePath = Paths.get(customPath).normalize();

			if (!absolutePath.startsWith(_prefix)) {
				throw new IllegalArgumentException("Path " + aName + " escapes the base path");
			}

			// First try the default CLASSPATH
			//
			URL msgCat = getClass().getResource("/" + customPath);  // NOSONAR path checked above to stay under the catalog prefix

			if (msgCat != null) {
				result = new File(msgCat.getFile());
			}
			else if (_path != null) {
				result = FileHelper.searchFile(_path, customPath);
			}

			// Heuristic for running in web container environment.
			if (result == null) {

				// We need to figure out the classpath without hard-coding the name of the class,
				// because we would need to check whether the class is inside the JAR.
				// We also need to handle the case where the JAR is wrapped inside a WAR

				String className = MsgCatalog.class.getSimpleName();


				URL jarURL = getClass().getResource(className + ".class");
				// e.g. =
				// jar:file:/.../WEB-INF/lib/library.jar!/com/mycompany/MyClass.class
				// or
				// file:/.../WEB-INF/classes/com/mycompany/MyClass.class


				if (jarURL != null) {
					// Extract the path to the WEB-INF directory:
					String jarURLString = jarURL.getFile(); // A string
					// that starts with either "jar:" or "file:(/)" and has
					// "!/classpath" at the end.
					if (jarURLString.startsWith("jar:")) {
						jarURLString = jarURLString.substring("jar:".length());
					}
					if (jarURLString.startsWith("file:")) {
						jarURLString = jarURLString.substring("file:".length());
					}
					int idx = jarURLString.lastIndexOf("WEB-INF");
					if (idx != -1) {
						String wTotal = jarURLString.substring(0, idx + "WEB-INF/".length());
						String fileToTest = wTotal + customPath;
						File fileFromWTotal = new File(fileToTest);
						if (fileFromWTotal.exists()) {
							result = fileFromWTotal;
						}
						else {
							//We try also the msgcatalog folder in WEB-INF/msgcatalog
							fileToTest = wTotal + "msgcatalog/" + aName + ".CATNls";
							fileFromWTotal = new File(fileToTest);
							if (fileFromWTotal.exists()) {
								result = fileFromWTotal;
							}
						}
					}
				}
			}

			return (result);
		}

		/**
		 * An extension of the Properties class from J2SE. This extension properly supports international characters (UTF8). It also
		 * supports non-unicode encodings given as parameter.
		 */
		private static class CATNlsProperties extends Properties {
			private static final long serialVersionUID = -8991536688293254643L;

			// Parsing utilities
			private String BLANK_CHARSET = " \t";

			private String SEPARATOR_CHARSET = "=";

			private String NEWLINE_CHARSET = "\n\r";

			// Escape utilities
			private char SPECIAL_CHAR = '\\';

			private char[][] ENCODER_TAB = { { SPECIAL_CHAR, SPECIAL_CHAR },
					{ '"', '"' }, { '\r', 'r' }, { '\n', 'n' }

			};

			// Reader
			private transient Reader _input;

			private int curChar;

			// Current line
			private int lineNb = 1;

			private int colNb = 0;

			// Buffers to store key and value
			private StringBuffer _buffer = new StringBuffer();

			// Buffer to store current line
			private StringBuffer _curLine = new StringBuffer();

			/**
			 * Loads from an <code>InputStream</code>a set of propertys encoded in the platform default charset.
			 *
			 * @param aInput
			 *            An input stream to read from
			 * @exception IOException
			 *                if an I/O error occurs.
			 */
			@Override
			public void load(InputStream aInput) throws IOException {
				load(aInput,
						null);
			}

			/**
			 * Loads from an <code>InputStream</code>a set of propertys encoded in a specified code page.
			 *
			 * @param aInput
			 *            An input stream to read from
			 * @param aCP
			 *            An optional java code page to be used
			 * @exception IOException
			 *                if an I/O error occurs.
			 */
			public void load(InputStream aInput, String aCP)
					throws IOException {
				PushbackInputStream hIn = new PushbackInputStream(aInput, 32);
				byte[] header = new byte[32];
				// A catalog may be shorter than the header.
				int headerLength = hIn.readNBytes(header, 0, header.length);

				if (new String(header, 0, headerLength).indexOf("<meta charset=\"UTF-8\"/>") == -1) {
					hIn.unread(header, 0, headerLength);
					if (aCP == null)
						_input = new BufferedReader(new InputStreamReader(hIn));
					else
						_input = new BufferedReader(new InputStreamReader(hIn,
								aCP));
				}
				else {
					// Push back the bytes following the header line
					for (int i = headerLength - 1; i >= 0; i--) {
						if (header[i] == 0x0A || header[i] == 0x0D)
							break;
						hIn.unread(header[i]);
					}

					_input = new BufferedReader(new InputStreamReader(hIn,
							"UTF-8"));
				}

				try {
					nextChar();
					while (processLine()) {
					}
				}
				finally {
					_input = null;
					_buffer = null;
					_curLine = null;
				}
			}

			/** Try to process one line entry */
			private boolean processLine() throws IOException {
				skipChars(BLANK_CHARSET + NEWLINE_CHARSET);

				if (curChar == -1)
					return (false);

				String key = readUntil(BLANK_CHARSET + SEPARATOR_CHARSET
						+ NEWLINE_CHARSET);
				skipChars(BLANK_CHARSET);

				if (key.startsWith("//")) {
					readUntil(NEWLINE_CHARSET);
					return (true);
				}

				if (!readChar('=', BLANK_CHARSET))
					return (false);

				skipChars(BLANK_CHARSET);

				String value = readString();
				if (!readChar(';', BLANK_CHARSET))
					return (false);

				put(key, value);

				return (true);
			}

			/** Read a single char from input */
			private final int nextChar() throws IOException {
				curChar = _input.read();
				if (curChar == '\n') {
					lineNb++;
					colNb = 0;
				}
				else if (curChar != '\r') {

					if (colNb == 0)
						_curLine.setLength(0);
					_curLine.append((char) curChar);

					colNb++;
				}

				return (curChar);
			}

			/** Read a single char outside of 'skipChars' */
			private final boolean readChar(char aChar, String aSkipChars)
					throws IOException {
				if (aSkipChars != null)
					skipChars(aSkipChars);

				if (curChar != aChar)
					return (false);

				nextChar();

				return (true);
			}

			/**
			 * Skip all the chars in 'aChars' until a char not beloging to this list
			 */
			private final void skipChars(String aChars) throws IOException {
				while (curChar >= 0 && aChars.indexOf(curChar) >= 0)
					nextChar();
			}

			/**
			 * Read all the chars in until a char in 'aEndChars'
			 */
			private final String readUntil(String aEndChars) throws IOException {
				_buffer.setLength(0);
				while (curChar >= 0 && aEndChars.indexOf(curChar) < 0) {
					_buffer.append((char) curChar);
					nextChar();
				}

				if (_buffer.length() == 0)
					return (null);

				return (_buffer.toString());
			}

			/**
			 * Read a string
			 */
			private final String readString() throws IOException {
				// Check for surrounding "
				if (!readChar('"', BLANK_CHARSET))
					throw new IOException("Line " + lineNb + " Col " + colNb
							+ ": String must be enclosed by double-quotes");

				// Read until 1st un-escaped "
				_buffer.setLength(0);

				while (curChar != '\"') {
					if (curChar == -1)
						throw new IOException("Line " + lineNb + " Col " + colNb
								+ ": String must be enclosed by double-quotes");

					int result = curChar;

					if (curChar == SPECIAL_CHAR) {
						nextChar();
						result = curChar;
						for (int p = 0; p < ENCODER_TAB.length; p++)
							if (curChar == ENCODER_TAB[p][1]) {
								result = ENCODER_TAB[p][0];
								break;
							}
					}

					_buffer.append((char) result);

					nextChar();
				}

				nextChar();

				return (_buffer.toString());
			}
		}

	private static String _path = null;

	private static Hashtable _catalogs = new Hashtable();

	private static Properties EMPTY_PPTY = new Properties();

	private final static String _rootPrefix = "resources/msgcatalog/";

		static private MsgCatalog[] _nlsCatalogs = null;
                        static {
                    // Instantiate the common per-locale specific NLS catalogs
                    //
                    _nlsCatalogs = new MsgCatalog[CodePageMap.table.length];
                    for (int i = 0; i < CodePageMap.table.length; i++)
                        _nlsCatalogs[i] = new MsgCatalog(CodePageMap.table[i][1]);
                }

}
