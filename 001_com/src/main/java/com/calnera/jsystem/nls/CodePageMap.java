/*
 * Maps a language name or locale string to a row of a fixed table that holds a language name, a
 * locale code and a Java charset name. getLanguageIndex normalizes each comma-separated candidate
 * and scans the rows in order, so row 0 (English) is both the first row tried and the fallback.
 */
package com.calnera.jsystem.nls;

import java.util.StringTokenizer;

final class CodePageMap {
	private static final String iso_8859_1 = "8859_1";

	private static final String iso_8859_2 = "ISO8859-2";

	private static final String iso_8859_5 = "ISO8859-5";

	/**
	 * Each row is {name, locale code, charset}. Row order matters because lookups return the first
	 * matching row and index 0 is the default.
	 */
	static final String[][] table = new String[][] { {																// English
	                                "English" , "en"	, iso_8859_1							},
	                                {																// French
	                                        "French" , "fr"	, iso_8859_1							},
	                        {																// German
	                                "German" , "de"	, iso_8859_1							},
	                {																// Japanese
		                            "Japanese" , "ja"	, "SJIS"				                 },
		                    {																// Danish
	                            "Danish" , "da"	, iso_8859_1							},
	                {																// Dutch
		                            "Dutch" , "nl"	, iso_8859_1							},
					{																// Finnish
		                            "Finnish" , "fi"	, iso_8859_1							},
					{																// Icelandic
		                            "Icelandic" , "is"	, iso_8859_1						},
					{																// Italian
		                            "Italian" , "it"	, iso_8859_1							},
					{																// Norwegian
		                            "Norwegian" , "no"	, iso_8859_1							},
					{																// Portuguese
		                            "Portuguese" , "pt"	, iso_8859_1							},
					{																// Spanish
		                            "Spanish" , "es"	, iso_8859_1							},
					{																// Swedish
		                            "Swedish" , "sv"	, iso_8859_1							},
			{																// Polish
		        		                    "Polish" , "pl"	, iso_8859_2							},
				{																// Czech
		        		                    "Czech" , "cs"	, iso_8859_2							},
			{																// Russian
		                    				"Russian" , "ru"	, iso_8859_5							},
		{													// Chinese (Simplified)
		        			                    "Simplified_Chinese" , "zh_CN"	, "EUC-CN"				},
		                    			{													// Korean
		                    			    	 "Korean" , "ko"	, "EUC-KR"						},
		                    			{													// Chinese (Traditional)
		                    		    	    "Traditional_Chinese" , "zh_TW"	, "EUC-TW"			   }

								};

	/**
	 * Returns 0 for null or unmatched input. Example: "fr-CA,de" gives the token "FR_CA", which
	 * misses row 0 and matches row 1 through the "FR_" prefix test, so 1 is returned before "de"
	 * is tried.
	 */
	static int getLanguageIndex(String name) {
		// Peel off the name to the left of ';'
		if (name == null)
			return 0;

		// Everything from the first ';' onward is dropped, including any further comma-separated
		// names after it.
		if (name.indexOf(';') >= 0)
			name = name.substring(0, name.indexOf(';'));

		// Several domain names can be separated by ','
		StringTokenizer st = new StringTokenizer(name, ",");

		// Candidates are tried left to right, and the first one that matches any row wins.
		while (st.hasMoreTokens()) {
			// Normalize the domain name
			name = st.nextToken().toUpperCase().replace('-', '_');

			// Loop to find the catalog name
			for (int p = 0; p < table.length; p++) {
				// Both sides are upper-cased and hyphens became underscores, so
				// "Simplified-Chinese" matches row 16.
				if (name.equals(table[p][0].toUpperCase()))
					return p;

				// A bare "zh" matches no row and falls back to 0, because the Chinese rows only
				// carry region codes.
				if (name.equals(table[p][1].toUpperCase()))
					return p;

				// Accepts a region suffix, e.g. "pt_BR" matches "pt".
				if (name.startsWith(table[p][1].toUpperCase() + "_"))
					return p;
			}
		}

		// Default to catalog 0
		return 0;
	}
}
