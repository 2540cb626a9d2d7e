/*
 * Holds four parallel lists of encoding names and numbers, filled once by a static initializer
 * when the class is first used. Entries at the same index describe one encoding. A caller finds a
 * name's index in one list and reads another list at that index; Encoding does this with indexOf
 * on CHARACTER_SETS or DOTNET_ENCODINGS and then reads JAVA_ENCODINGS. Every list holds 53 entries
 * in the same grouped order.
 */
package com.calnera.jsystem.util;

import java.util.ArrayList;

public final class EncodingTable
{
	/**
	 * Lookup keys in the first naming scheme. indexOf compares with String.equals, so matching is
	 * exact and case-sensitive, and a null argument yields -1 because the list holds no nulls.
	 */
	public static ArrayList<String> CHARACTER_SETS = null;
	/**
	 * Result list: the value at index i is what a lookup returns when it finds its key at index i,
	 * so this list must stay the same length as the key lists.
	 */
	public static ArrayList<String> JAVA_ENCODINGS = null;
	/**
	 * Numeric code pages aligned by index with the name lists. They are stored as boxed Integer
	 * values, so indexOf on a plain int autoboxes it and compares with equals.
	 */
	public static ArrayList<Integer> DOTNET_CODE_PAGES = null;
	/**
	 * Second set of lookup keys, mostly in lower case. Encoding.getJavaEncoding checks this list
	 * after CHARACTER_SETS, and a hit here overwrites the earlier result.
	 */
	public static ArrayList<String> DOTNET_ENCODINGS = null;

	/**
	 * Runs once, at class initialization, so the lists are full before any lookup reads them. The
	 * fields are public and not final, so any entry added, removed or moved must change the same
	 * index in all four lists, or every later name maps to the wrong partner.
	 */
	static
	{
		// Parallel lists: entries at the same index name the same encoding

		// Character Sets
		CHARACTER_SETS = new ArrayList<String>();
		// Indices 0 to 4.
		CHARACTER_SETS.add("Big5");
		CHARACTER_SETS.add("EUC-KR");
		CHARACTER_SETS.add("EUC-JP");
		CHARACTER_SETS.add("GB2312");
		CHARACTER_SETS.add("GBK");

		// Indices 5 to 25. For example, IBM037 at index 16 pairs with Cp037 at index 16 of
		// JAVA_ENCODINGS.
		CHARACTER_SETS.add("IBM00858");
		CHARACTER_SETS.add("IBM01140");
		CHARACTER_SETS.add("IBM01141");
		CHARACTER_SETS.add("IBM01142");
		CHARACTER_SETS.add("IBM01143");
		CHARACTER_SETS.add("IBM01144");
		CHARACTER_SETS.add("IBM01145");
		CHARACTER_SETS.add("IBM01146");
		CHARACTER_SETS.add("IBM01147");
		CHARACTER_SETS.add("IBM01148");
		CHARACTER_SETS.add("IBM01149");
		CHARACTER_SETS.add("IBM037");
		CHARACTER_SETS.add("IBM1047");
		CHARACTER_SETS.add("IBM273");
		CHARACTER_SETS.add("IBM277");
		CHARACTER_SETS.add("IBM278");
		CHARACTER_SETS.add("IBM280");
		CHARACTER_SETS.add("IBM284");
		CHARACTER_SETS.add("IBM285");
		CHARACTER_SETS.add("IBM297");
		CHARACTER_SETS.add("IBM420");

		// Indices 26 to 36.
		CHARACTER_SETS.add("ISO-8859-1");
		CHARACTER_SETS.add("ISO-8859-13");
		CHARACTER_SETS.add("ISO-8859-15");
		CHARACTER_SETS.add("ISO-8859-2");
		CHARACTER_SETS.add("ISO-8859-3");
		CHARACTER_SETS.add("ISO-8859-4");
		CHARACTER_SETS.add("ISO-8859-5");
		CHARACTER_SETS.add("ISO-8859-6");
		CHARACTER_SETS.add("ISO-8859-7");
		CHARACTER_SETS.add("ISO-8859-8");
		CHARACTER_SETS.add("ISO-8859-9");

		// Indices 37 to 52.
		CHARACTER_SETS.add("JIS_Encoding");
		CHARACTER_SETS.add("JIS_X0201");
		CHARACTER_SETS.add("KS_C_5601-1987");
		CHARACTER_SETS.add("Shift_JIS");
		CHARACTER_SETS.add("US-ASCII");
		CHARACTER_SETS.add("UTF-16");
		// Index 43: getJavaEncoding("UTF-8") finds the key here and returns
		// JAVA_ENCODINGS.get(43), which is "UTF8".
		CHARACTER_SETS.add("UTF-8");
		CHARACTER_SETS.add("windows-1250");
		CHARACTER_SETS.add("windows-1251");
		CHARACTER_SETS.add("windows-1252");
		CHARACTER_SETS.add("windows-1253");
		CHARACTER_SETS.add("windows-1254");
		CHARACTER_SETS.add("windows-1255");
		CHARACTER_SETS.add("windows-1256");
		CHARACTER_SETS.add("windows-1257");
		CHARACTER_SETS.add("windows-1258");

		//JAVA encodings
		JAVA_ENCODINGS = new ArrayList<String>();

		// Follows the same order as CHARACTER_SETS, so index 3 pairs GB2312 with EUC_CN and index
		// 4 pairs GBK with GBK.
		JAVA_ENCODINGS.add("Big5");
		JAVA_ENCODINGS.add("EUC_KR");
		JAVA_ENCODINGS.add("EUC_JP");
		JAVA_ENCODINGS.add("EUC_CN");
		JAVA_ENCODINGS.add("GBK");

		JAVA_ENCODINGS.add("Cp858");
		JAVA_ENCODINGS.add("Cp1140");
		JAVA_ENCODINGS.add("Cp1141");
		JAVA_ENCODINGS.add("Cp1142");
		JAVA_ENCODINGS.add("Cp1143");
		JAVA_ENCODINGS.add("Cp1144");
		JAVA_ENCODINGS.add("Cp1145");
		JAVA_ENCODINGS.add("Cp1146");
		JAVA_ENCODINGS.add("Cp1147");
		JAVA_ENCODINGS.add("Cp1148");
		JAVA_ENCODINGS.add("Cp1149");
		JAVA_ENCODINGS.add("Cp037");
		JAVA_ENCODINGS.add("Cp1047");
		JAVA_ENCODINGS.add("Cp273");
		JAVA_ENCODINGS.add("Cp277");
		JAVA_ENCODINGS.add("Cp278");
		JAVA_ENCODINGS.add("Cp280");
		JAVA_ENCODINGS.add("Cp284");
		JAVA_ENCODINGS.add("Cp285");
		JAVA_ENCODINGS.add("Cp297");
		JAVA_ENCODINGS.add("Cp420");

		JAVA_ENCODINGS.add("ISO8859_1");
		JAVA_ENCODINGS.add("ISO8859_13");
		JAVA_ENCODINGS.add("ISO8859_15");
		JAVA_ENCODINGS.add("ISO8859_2");
		JAVA_ENCODINGS.add("ISO8859_3");
		JAVA_ENCODINGS.add("ISO8859_4");
		JAVA_ENCODINGS.add("ISO8859_5");
		JAVA_ENCODINGS.add("ISO8859_6");
		JAVA_ENCODINGS.add("ISO8859_7");
		JAVA_ENCODINGS.add("ISO8859_8");
		JAVA_ENCODINGS.add("ISO8859_9");

		JAVA_ENCODINGS.add("ISO2022JP");
		JAVA_ENCODINGS.add("JIS_X0201");
		JAVA_ENCODINGS.add("MS949");
		JAVA_ENCODINGS.add("SJIS");
		JAVA_ENCODINGS.add("ASCII");
		JAVA_ENCODINGS.add("UTF-16");
		JAVA_ENCODINGS.add("UTF8");
		JAVA_ENCODINGS.add("Cp1250");
		JAVA_ENCODINGS.add("Cp1251");
		JAVA_ENCODINGS.add("Cp1252");
		JAVA_ENCODINGS.add("Cp1253");
		JAVA_ENCODINGS.add("Cp1254");
		JAVA_ENCODINGS.add("Cp1255");
		JAVA_ENCODINGS.add("Cp1256");
		JAVA_ENCODINGS.add("Cp1257");
		JAVA_ENCODINGS.add("Cp1258");

		//.NET codepages
		DOTNET_CODE_PAGES = new ArrayList<Integer>();

		// Filled in the same block order, so each number sits at the index of the names it pairs
		// with. Keep it in step when editing the name lists.
		DOTNET_CODE_PAGES.add(950);
		DOTNET_CODE_PAGES.add(51949);
		DOTNET_CODE_PAGES.add(20932);
		DOTNET_CODE_PAGES.add(51936);
		DOTNET_CODE_PAGES.add(936);

		DOTNET_CODE_PAGES.add(858);
		DOTNET_CODE_PAGES.add(1140);
		DOTNET_CODE_PAGES.add(1141);
		DOTNET_CODE_PAGES.add(1142);
		DOTNET_CODE_PAGES.add(1143);
		DOTNET_CODE_PAGES.add(1144);
		DOTNET_CODE_PAGES.add(1145);
		DOTNET_CODE_PAGES.add(1146);
		DOTNET_CODE_PAGES.add(1147);
		DOTNET_CODE_PAGES.add(1148);
		DOTNET_CODE_PAGES.add(1149);
		DOTNET_CODE_PAGES.add(37);
		DOTNET_CODE_PAGES.add(1047);
		DOTNET_CODE_PAGES.add(20273);
		DOTNET_CODE_PAGES.add(20277);
		DOTNET_CODE_PAGES.add(20278);
		DOTNET_CODE_PAGES.add(20280);
		DOTNET_CODE_PAGES.add(20284);
		DOTNET_CODE_PAGES.add(20285);
		DOTNET_CODE_PAGES.add(20297);
		DOTNET_CODE_PAGES.add(20420);

		DOTNET_CODE_PAGES.add(28591);
		DOTNET_CODE_PAGES.add(28603);
		DOTNET_CODE_PAGES.add(28605);
		DOTNET_CODE_PAGES.add(28592);
		DOTNET_CODE_PAGES.add(28593);
		DOTNET_CODE_PAGES.add(28594);
		DOTNET_CODE_PAGES.add(28595);
		DOTNET_CODE_PAGES.add(28596);
		DOTNET_CODE_PAGES.add(28597);
		DOTNET_CODE_PAGES.add(28598);
		DOTNET_CODE_PAGES.add(28599);

		DOTNET_CODE_PAGES.add(50220);
		DOTNET_CODE_PAGES.add(50221);
		DOTNET_CODE_PAGES.add(949);
		DOTNET_CODE_PAGES.add(932);
		DOTNET_CODE_PAGES.add(20127);
		DOTNET_CODE_PAGES.add(1200);
		DOTNET_CODE_PAGES.add(65001);
		DOTNET_CODE_PAGES.add(1250);
		DOTNET_CODE_PAGES.add(1251);
		DOTNET_CODE_PAGES.add(1252);
		DOTNET_CODE_PAGES.add(1253);
		DOTNET_CODE_PAGES.add(1254);
		DOTNET_CODE_PAGES.add(1255);
		DOTNET_CODE_PAGES.add(1256);
		DOTNET_CODE_PAGES.add(1257);
		DOTNET_CODE_PAGES.add(1258);

		//.NET Encodings
		DOTNET_ENCODINGS = new ArrayList<String>();

		// Follows the same block order again. Because matching is exact-case, "UTF-8" hits
		// CHARACTER_SETS while "utf-8" hits this list, and both land on index 43 and return
		// "UTF8".
		DOTNET_ENCODINGS.add("big5");
		DOTNET_ENCODINGS.add("euc-kr");
		DOTNET_ENCODINGS.add("EUC-JP");
		DOTNET_ENCODINGS.add("EUC-CN");
		DOTNET_ENCODINGS.add("gb2312");

		DOTNET_ENCODINGS.add("IBM00858");
		DOTNET_ENCODINGS.add("IBM01140");
		DOTNET_ENCODINGS.add("IBM01141");
		DOTNET_ENCODINGS.add("IBM01142");
		DOTNET_ENCODINGS.add("IBM01143");
		DOTNET_ENCODINGS.add("IBM01144");
		DOTNET_ENCODINGS.add("IBM01145");
		DOTNET_ENCODINGS.add("IBM01146");
		DOTNET_ENCODINGS.add("IBM01147");
		DOTNET_ENCODINGS.add("IBM01148");
		DOTNET_ENCODINGS.add("IBM01149");
		DOTNET_ENCODINGS.add("IBM037");
		DOTNET_ENCODINGS.add("IBM01047");
		DOTNET_ENCODINGS.add("IBM273");
		DOTNET_ENCODINGS.add("IBM277");
		DOTNET_ENCODINGS.add("IBM278");
		DOTNET_ENCODINGS.add("IBM280");
		DOTNET_ENCODINGS.add("IBM284");
		DOTNET_ENCODINGS.add("IBM285");
		DOTNET_ENCODINGS.add("IBM297");
		DOTNET_ENCODINGS.add("IBM420");

		DOTNET_ENCODINGS.add("iso-8859-1");
		DOTNET_ENCODINGS.add("iso-8859-13");
		DOTNET_ENCODINGS.add("iso-8859-15");
		DOTNET_ENCODINGS.add("iso-8859-2");
		DOTNET_ENCODINGS.add("iso-8859-3");
		DOTNET_ENCODINGS.add("iso-8859-4");
		DOTNET_ENCODINGS.add("iso-8859-5");
		DOTNET_ENCODINGS.add("iso-8859-6");
		DOTNET_ENCODINGS.add("iso-8859-7");
		DOTNET_ENCODINGS.add("iso-8859-8");
		DOTNET_ENCODINGS.add("iso-8859-9");
		DOTNET_ENCODINGS.add("iso-2022-jp");
		DOTNET_ENCODINGS.add("csISO2022JP");
		DOTNET_ENCODINGS.add("ks_c_5601-1987");
		DOTNET_ENCODINGS.add("shift_jis");
		DOTNET_ENCODINGS.add("us-ascii");
		DOTNET_ENCODINGS.add("utf-16");
		DOTNET_ENCODINGS.add("utf-8");
		DOTNET_ENCODINGS.add("windows-1250");
		DOTNET_ENCODINGS.add("windows-1251");
		// Capitalized, unlike its neighbours: "Windows-1252" matches only this list and
		// "windows-1252" only CHARACTER_SETS, yet both are index 46 and yield "Cp1252".
		DOTNET_ENCODINGS.add("Windows-1252");
		DOTNET_ENCODINGS.add("windows-1253");
		DOTNET_ENCODINGS.add("windows-1254");
		DOTNET_ENCODINGS.add("windows-1255");
		DOTNET_ENCODINGS.add("windows-1256");
		DOTNET_ENCODINGS.add("windows-1257");
		DOTNET_ENCODINGS.add("windows-1258");
	}
}
