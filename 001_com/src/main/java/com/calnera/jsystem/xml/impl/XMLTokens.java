/*
 * Builds a 65536-entry table, once when the class loads, that tags each UTF-16 char value with bit
 * flags for the character classes given as hex range strings. The public methods then check tokens
 * by looking up each char of a string in that table. The static block passes every range string to
 * _markStates, which ORs one class flag into each entry the range covers, so one char can carry
 * several flags. The four checkers only read the table. The JVM runs the static block before any
 * static method can be called. Each checker copies its string into a char array and tests the
 * chars in order, returning false at the first one that fails.
 */
package com.calnera.jsystem.xml.impl;

/**
 * Contains XML token checkers
 */
public class XMLTokens
{
    /** Valid XML 1.0 characters */
    private static byte[] _states = null;
  
    /** S_BASECHAR chars */
    private static final byte S_BASECHAR = 1;

    /** S_IDEOGRAPHIC chars */
    private static final byte S_IDEOGRAPHIC = 2;

    /** S_COMBININGCHAR chars */
    private static final byte S_COMBININGCHAR = 4;

    /** S_EXTENDER chars */
    private static final byte S_EXTENDER = 8;

    /** S_DIGIT chars */
    private static final byte S_DIGIT = 16;

    /** S_LETTER chars */
    private static final byte S_LETTER = S_BASECHAR|S_IDEOGRAPHIC;

    /** S_PUBID chars */
    private static final byte S_PUBID = 32;
    
    /** Valid XML chars */
    private static final byte S_XMLCHAR = 64;
  
    /**
     * Fills _states once. After this block finishes, nothing in the shown code writes to the table
     * again.
     */
    static
    {
        // Each class array holds inclusive hex ranges written as "XXXX-YYYY" or single values
        // written as "XXXX". A trailing null is the sentinel that ends the inner loop.
        String[] baseChars = 
            {"0041-005A","0061-007A","00C0-00D6","00D8-00F6","00F8-00FF",
            "0100-0131","0134-013E","0141-0148","014A-017E","0180-01C3",
            "01CD-01F0","01F4-01F5","01FA-0217","0250-02A8","02BB-02C1",
            "0386","0388-038A","038C","038E-03A1","03A3-03CE","03D0-03D6",
            "03DA","03DC","03DE","03E0","03E2-03F3","0401-040C","040E-044F",
            "0451-045C","045E-0481","0490-04C4","04C7-04C8","04CB-04CC",
            "04D0-04EB","04EE-04F5","04F8-04F9","0531-0556","0559","0561-0586",
            "05D0-05EA","05F0-05F2","0621-063A","0641-064A","0671-06B7",
            "06BA-06BE","06C0-06CE","06D0-06D3","06D5","06E5-06E6","0905-0939",
            "093D","0958-0961","0985-098C","098F-0990","0993-09A8","09AA-09B0",
            "09B2","09B6-09B9","09DC-09DD","09DF-09E1","09F0-09F1",
            "0A05-0A0A","0A0F-0A10","0A13-0A28","0A2A-0A30","0A32-0A33",
            "0A35-0A36","0A38-0A39","0A59-0A5C","0A5E","0A72-0A74",
            "0A85-0A8B","0A8D","0A8F-0A91","0A93-0AA8","0AAA-0AB0","0AB2-0AB3",
            "0AB5-0AB9","0ABD","0AE0","0B05-0B0C","0B0F-0B10","0B13-0B28",
            "0B2A-0B30","0B32-0B33","0B36-0B39","0B3D","0B5C-0B5D",
            "0B5F-0B61","0B85-0B8A","0B8E-0B90","0B92-0B95","0B99-0B9A",
            "0B9C","0B9E-0B9F","0BA3-0BA4","0BA8-0BAA","0BAE-0BB5","0BB7-0BB9",
            "0C05-0C0C","0C0E-0C10","0C12-0C28","0C2A-0C33","0C35-0C39",
            "0C60-0C61","0C85-0C8C","0C8E-0C90","0C92-0CA8","0CAA-0CB3",
            "0CB5-0CB9","0CDE","0CE0-0CE1","0D05-0D0C","0D0E-0D10",
            "0D12-0D28","0D2A-0D39","0D60-0D61","0E01-0E2E","0E30",
            "0E32-0E33","0E40-0E45","0E81-0E82","0E84","0E87-0E88","0E8A",
            "0E8D","0E94-0E97","0E99-0E9F","0EA1-0EA3","0EA5","0EA7",
            "0EAA-0EAB","0EAD-0EAE","0EB0","0EB2-0EB3","0EBD","0EC0-0EC4",
            "0F40-0F47","0F49-0F69","10A0-10C5","10D0-10F6","1100",
            "1102-1103","1105-1107","1109","110B-110C","110E-1112","113C",
            "113E","1140","114C","114E","1150","1154-1155","1159",
            "115F-1161","1163","1165","1167","1169","116D-116E","1172-1173",
            "1175","119E","11A8","11AB","11AE-11AF","11B7-11B8","11BA",
            "11BC-11C2","11EB","11F0","11F9","1E00-1E9B","1EA0-1EF9",
            "1F00-1F15","1F18-1F1D","1F20-1F45","1F48-1F4D","1F50-1F57",
            "1F59","1F5B","1F5D","1F5F-1F7D","1F80-1FB4","1FB6-1FBC","1FBE",
            "1FC2-1FC4","1FC6-1FCC","1FD0-1FD3","1FD6-1FDB","1FE0-1FEC",
            "1FF2-1FF4","1FF6-1FFC","2126","212A-212B","212E","2180-2182",
            "3041-3094","30A1-30FA","3105-312C","AC00-D7A3",
            null};
        String[] ideographicChars = 
            {"4E00-9FA5","3007","3021-3029",
            null};
        String[] combiningChars = 
            {"0300-0345","0360-0361","0483-0486","0591-05A1","05A3-05B9",
            "05BB-05BD","05BF","05C1-05C2","05C4","064B-0652","0670",
            "06D6-06DC","06DD-06DF","06E0-06E4","06E7-06E8","06EA-06ED",
            "0901-0903","093C","093E-094C","094D","0951-0954","0962-0963",
            "0981-0983","09BC","09BE","09BF","09C0-09C4","09C7-09C8",
            "09CB-09CD","09D7","09E2-09E3","0A02","0A3C","0A3E","0A3F",
            "0A40-0A42","0A47-0A48","0A4B-0A4D","0A70-0A71","0A81-0A83",
            "0ABC","0ABE-0AC5","0AC7-0AC9","0ACB-0ACD","0B01-0B03","0B3C",
            "0B3E-0B43","0B47-0B48","0B4B-0B4D","0B56-0B57","0B82-0B83",
            "0BBE-0BC2","0BC6-0BC8","0BCA-0BCD","0BD7","0C01-0C03",
            "0C3E-0C44","0C46-0C48","0C4A-0C4D","0C55-0C56","0C82-0C83",
            "0CBE-0CC4","0CC6-0CC8","0CCA-0CCD","0CD5-0CD6","0D02-0D03",
            "0D3E-0D43","0D46-0D48","0D4A-0D4D","0D57","0E31","0E34-0E3A",
            "0E47-0E4E","0EB1","0EB4-0EB9","0EBB-0EBC","0EC8-0ECD",
            "0F18-0F19","0F35","0F37","0F39","0F3E","0F3F","0F71-0F84",
            "0F86-0F8B","0F90-0F95","0F97","0F99-0FAD","0FB1-0FB7","0FB9",
            "20D0-20DC","20E1","302A-302F","3099","309A",
            null};
        String[] extenderChars = 
            {"00B7","02D0","02D1","0387","0640","0E46","0EC6","3005",
            "3031-3035","309D-309E","30FC-30FE",
            null};
        String[] digitChars = 
            {"0030-0039","0660-0669","06F0-06F9","0966-096F","09E6-09EF",
            "0A66-0A6F","0AE6-0AEF","0B66-0B6F","0BE7-0BEF","0C66-0C6F",
            "0CE6-0CEF","0D66-0D6F","0E50-0E59","0ED0-0ED9","0F20-0F29",
            null};
        String[] pubidChars = 
            {"0020","000D","000A","0041-005A","0061-007A","0030-0039",
            "002D","0027","0028","0029","002B","002C","002E","002F","003A",
            "003D","003F","003B","0021","002A","0023","0040","0024","005F",
            "0025",
            null};
        String[] xmlCharRanges = 
            {"0020-D7FF","E000-FFFD","0009","000D","000A",
            null};
        // This outer list also ends in null. Entry i is marked with bytes[i], so the two arrays
        // must stay in the same order. For example, digitChars at index 4 pairs with S_DIGIT (16).
        // A new class array needs its flag at the matching position, placed before the null.
        String[][] strings = 
            {baseChars, ideographicChars, combiningChars, extenderChars,
            digitChars, pubidChars, xmlCharRanges, null};
        byte[]bytes = 
            {S_BASECHAR, S_IDEOGRAPHIC, S_COMBININGCHAR, S_EXTENDER,
            S_DIGIT, S_PUBID,S_XMLCHAR};

        // There is one byte per possible char value, so any Java char indexes the table directly
        // without a range check. Entries start at 0, which means the char belongs to no class.
        _states = new byte[65536];

        for (int i = 0; strings[i] != null; ++i)
        {
            for (int j = 0; strings[i][j] != null; ++j)
            {
                // Flags are ORed rather than assigned, so overlapping lists keep earlier marks. A
                // char in both baseChars and pubidChars ends up with 1|32 = 33.
                _markStates(strings[i][j], bytes[i]);
            }
        }
    }

    /**
     * Sets the state bit on every code covered by one range string. An input that breaks the
     * format rules throws IllegalArgumentException, and unparsable hex throws
     * NumberFormatException from Integer.decode, which would abort class initialisation.
     */
    private static void _markStates(String range, byte state)
    {
        if (range.indexOf('-') == -1)
        {
            // A string without a dash is one code. For example, "0386" decodes as 0x0386, which is
            // 902, and only entry 902 gets the flag.
            int i = Integer.decode("0x" + range).intValue();
            if (i >= 0 && i <= 65535)
                _states[i] = (byte) (_states[i] | state);
            else
                throw new IllegalArgumentException(range);
        }
        else
        {
            // Parsing assumes fixed-width four-digit starts: the start is the first four
            // characters and the end is everything after the dash at index 5. For example,
            // "0041-005A" gives 65..90, and both ends are included by the loop below.
            int i = Integer.decode("0x" + range.substring(0, 4)).intValue();
            int j = Integer.decode("0x" + range.substring(5)).intValue();

            // The start must be strictly below the end. A range written like "0041-0041" therefore
            // throws, so single codes must use the dash-free form.
            if (i >= 0 && i <= 65535 && j >= 0 && j <= 65535 && i < j)
            {
                for (int k = i; k <= j; ++k)
                    _states[k] = (byte) (_states[k] | state);
            }
            else
                throw new IllegalArgumentException(range);
        }
    }

    /**
     * Returns true if <i>str</i> is a valid XML Name token.
     * @param str <i>str</i>
     * @return true if <i>str</i> is valid, false otherwise
     */
    public static boolean isValidName(String str)
    {
        if (str != null)
        {
            int len = str.length();
            char[]chars = new char[len];
            str.getChars(0, len, chars, 0);

            // The first char must carry a letter flag or be '_' or ':'. S_LETTER is the mask 1|2 =
            // 3, so a base or ideographic flag is enough. An empty string fails the len check and
            // falls through to return false.
            if (len >= 1 &&
                ((_states[chars[0]] & S_LETTER) != 0 ||
                 chars[0] == '_' || chars[0] == ':'))
            {
                for (int i = 1; i < len; ++i)
                {
                    // After the first char, the allowed set widens to digits, combining chars,
                    // extenders, '.' and '-', along with letters, '_' and ':'. For example, "a1"
                    // passes, but "1a" already failed at the first-char test.
                    if (!((_states[chars[i]] & S_LETTER) != 0 ||
                          (_states[chars[i]] & S_DIGIT) != 0 ||
                          (_states[chars[i]] & S_COMBININGCHAR) != 0 ||
                          (_states[chars[i]] & S_EXTENDER) != 0
                          || chars[i] == '.' || chars[i] == '-'
                          || chars[i] == '_' || chars[i] == ':'))
                        return false;
                }
                // Reached only when the first char passed and the loop found no bad char.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if <i>str</i> is a valid XML NCName token.
     * @param str <i>str</i>
     * @return true if <i>str</i> is valid, false otherwise
     */
    public static boolean isValidNCName(String str)
    {
        if (str != null)
        {
            int len = str.length();
            char[]chars = new char[len];
            str.getChars(0, len, chars, 0);

            // Uses the same rules as isValidName, except that ':' is allowed in no position. "a:b"
            // fails at index 1, and ":a" fails at the first-char test.
            if (len >= 1 &&
                ((_states[chars[0]] & S_LETTER) != 0 || chars[0] == '_'))
            {
                for (int i = 1; i < len; ++i)
                {
                    if (!((_states[chars[i]] & S_LETTER) != 0 ||
                          (_states[chars[i]] & S_DIGIT) != 0 ||
                          (_states[chars[i]] & S_COMBININGCHAR) != 0 ||
                          (_states[chars[i]] & S_EXTENDER) != 0
                          || chars[i] == '.' || chars[i] == '-'
                          || chars[i] == '_'))
                        return false;
                }
            }
            else
                return false;
        }
        // Reached once every char has passed, or when the branch above was skipped.
        return true;
    }

    /**
     * Returns true if <i>str</i> is a valid XML Public Identifier token.
     * @param str <i>str</i>
     * @return true if <i>str</i> is valid, false otherwise
     */
    public static boolean isValidPubid(String str)
    {
        if (str != null)
        {
            int len = str.length();
            char[]chars = new char[len];
            str.getChars(0, len, chars, 0);

            // An empty string never enters the loop and yields true.
            for (int i = 0; i < len; ++i)
            {
                // Each char must carry the S_PUBID flag. One char without it stops the scan at
                // once.
                if ((_states[chars[i]] & S_PUBID) == 0)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns true if <i>str</i> is a valid XML Char token.
     * @param str <i>str</i>
     * @return true if <i>str</i> is valid, false otherwise
     */
    public static boolean isValidXmlValue(String str)
    {
        if (str != null)
        {
            int len = str.length();
            char[]chars = new char[len];
            str.getChars(0, len, chars, 0);

            for (int i = 0; i < len; ++i)
            {
                // Each char must carry the S_XMLCHAR flag set from xmlCharRanges. The scan stops
                // at the first char that lacks it.
                if ((_states[chars[i]] & S_XMLCHAR) == 0)
                    return false;
            }
        }
        return true;
    }
}
