/*
 * Scans XML one character at a time as a push parser: readChar moves a finite state machine held
 * in _state, and as each construct completes it reports it to an IXMLScannerHandler (elements with
 * resolved namespaces, text runs, entity references, comments, CDATA and processing instructions).
 * An optional IXMLSyntaxHandler gets finer start and end notifications, each passing the scanner
 * itself so position and depth can be read. A static table built once classifies every UTF-16 code
 * unit by bit flags, and each state tests those flags instead of comparing ranges. Names, text and
 * values build up in a few reused buffers that the fire methods read, so each fire call has to run
 * before the buffer it reads is cleared. Namespace prefixes resolve through a stack of prefix
 * maps, pushed for each start element and popped for each end element.
 */
package com.calnera.jsystem.ws.impl.wcf;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * The <code>XMLScanner</code> class implements an XML scanner. It calls into an
 * user implemented <code>IXMLScannerHandler</code> for each parsed XML
 * structure.
 *  
 */
public class XMLScanner
{
    /**
     * Bit flags stored in _states; one code unit can carry several at once, so every test is a
     * mask check such as (_states[ch] & C_WHITESPACE) != 0.
     */
    public final static byte     C_WHITESPACE     = 0x01;

    public final static byte     C_CHAR           = 0x02;

    public final static byte     C_CHARDATA       = 0x04;

    public final static byte     C_NAMECHAR       = 0x08;

    /**
     * Every range in the name-start list also appears in the name-char list, so any character with
     * this flag also has C_NAMECHAR.
     */
    public final static byte     C_NAMESTARTCHAR  = 0x10;

    public final static String   TRACE            = "XMLScanner";

    /**
     * Per-instance monitor whose tracing level gates the output: level 1 traces events, level 2
     * keeps the raw input in _trace, level 3 traces every character with its flag byte.
     */
    private CATIMonitor          _monitor         = CATMonitorManager.get(TRACE);

    /**
     * 65536 entries, one per char value, so indexing with any char is always in bounds.
     */
    private static byte[]        _states;

    /**
     * Shared State instances; the switch in readChar dispatches on their int value.
     */
    private State                _state;

    /**
     * Number of open elements; after a tag, comment or PI closes it decides whether scanning
     * returns to top-level CONTENT1 (depth 0) or in-element CONTENT2.
     */
    private int                  _depth;

    /**
     * Count of characters read so far, including the one being processed, so the first character
     * has offset 1.
     */
    private int                  _offset;

    private int                  _line;

    private int                  _col;

    /**
     * Position of the opening quote of the attribute value being scanned, copied into its
     * Attribute when the closing quote arrives.
     */
    private int                  _attValueOffset;

    private int                  _attValueLine;

    private int                  _attValueCol;

    /**
     * Maps the qualified attribute name to its raw Attribute for the start tag being scanned;
     * cleared at each new element name, and a repeated name overwrites the earlier value.
     */
    private Map                  _atts;

    private StringBuffer         _elementName;

    /**
     * Shared buffer reused for comment text, attribute names, text runs, CDATA, content entity
     * names, end-tag names and PI targets.
     */
    private StringBuffer         _text;

    /**
     * Holds the attribute value being built, or the data part of a processing instruction.
     */
    private StringBuffer         _data;

    /**
     * Entity name inside an attribute value, kept apart because _text (attribute name) and _data
     * (value so far) are both still needed then.
     */
    private StringBuffer         _entityName;

    /**
     * Raw characters since the last end element; created in the constructor only when level-2
     * tracing is on.
     */
    private StringBuffer         _trace;

    private IXMLScannerHandler   _scannerHandler;

    private IXMLSyntaxHandler    _syntaxHandler;

    /**
     * Stack of prefix-to-URI maps, one per open element; the key "" holds the default namespace.
     */
    private Stack                _prefixMappings;

    static
    {
        // Each list holds four-digit hex code units or "start-end" ranges and ends with a null
        // sentinel, because the loops below stop at null rather than at the length.
        String[] whitespaces      = { "0020", "0009", "000D", "000A", null };
        String[] chardata_ranges  = { "0001-D7FF", "E000-FFFD", null };
        String[] char_ranges      = { "0020-D7FF", "E000-FFFD", "0009", "000D",
                "000A", null };
        // The toString helpers produce the same four-digit form, e.g. toString('0', '9') gives
        // "0030-0039".
        String[] namechar_ranges  = { toString('-'), toString('.'), 
                toString('0', '9'), "00B7", "0300-036F", "203F-2040",
                toString(':'), toString('A', 'Z'), toString('_'),
                toString('a', 'z'), "00C0-00D6", "00D8-00F6", "00F8-02FF",
                "0370-037D", "037F-1FFF", "200C-200D", "2070-218F", "2C00-2FEF",
                "3001-D7FF", "F900-FDCF", "FDF0-FFFD", null };
        String[] namestart_ranges = { toString(':'), toString('A', 'Z'),
                toString('_'), toString('a', 'z'), "00C0-00D6", "00D8-00F6",
                "00F8-02FF", "0370-037D", "037F-1FFF", "200C-200D", "2070-218F",
                "2C00-2FEF", "3001-D7FF", "F900-FDCF", "FDF0-FFFD", null };

        // Aligned by index with _masks and also null-terminated.
        String[][] _ranges        = {
                whitespaces,
                chardata_ranges,
                char_ranges,
                namechar_ranges,
                namestart_ranges, null };

        // List i is marked with mask i, and a code unit may collect several flags; 'A' (0x41) lies
        // in 0001-D7FF, 0020-D7FF and both A-Z entries, so its byte is 0x02|0x04|0x08|0x10 = 0x1E.
        byte[]     _masks         = { C_WHITESPACE, C_CHAR, C_CHARDATA,
                C_NAMECHAR, C_NAMESTARTCHAR };

        // One byte of class flags per UTF-16 code unit
        _states = new byte[1 << 16];
        // Iterates the lists until the null sentinel, then each range in a list until its own
        // null.
        for (int i = 0; _ranges[i] != null; i++)
        {
            for (int j = 0; _ranges[i][j] != null; j++)
            {
                _markStates(_ranges[i][j], _masks[i]);
            }
        }
    }

    /**
     * Pads Integer.toHexString to four digits, e.g. '-' is 0x2d, giving "2d" and then "002d"; the
     * hex is lowercase, which Integer.decode accepts.
     */
    private static String toString(char c)
    {
        StringBuffer buffer = new StringBuffer(Integer.toHexString(c));
        if (buffer.length() < 4)
        {
            int end = 4 - buffer.length();
            for (int i = 0; i < end; i++)
            {
                buffer.insert(0, '0');
            }
        }

        return buffer.toString();
    }

    private static String toString(char c1, char c2)
    {
        return toString(c1) + '-' + toString(c2);
    }

    /**
     * Sets mask in _states for one code unit or an inclusive range, throwing
     * IllegalArgumentException for values outside 0000-FFFF.
     */
    private static void _markStates(String range, byte mask)
    {
        if (range.indexOf('-') == -1)
        {
            int c = Integer.decode("0x" + range).intValue();
            if (c < 0 || c > 0xFFFF)
            { throw new IllegalArgumentException(range); }

            _states[c] |= mask;
        }
        else
        {
            // Assumes exactly four hex digits, a dash and the end value; "0300-036F" marks 0x300
            // through 0x36F, 112 units. Since c1 >= c2 is rejected, a single value must be written
            // without a dash.
            int c1 = Integer.decode("0x" + range.substring(0, 4)).intValue();
            int c2 = Integer.decode("0x" + range.substring(5)).intValue();
            if (c1 < 0 || c1 > 0xFFFF || c2 < 0 || c2 > 0xFFFF || c1 >= c2)
            { throw new IllegalArgumentException(range); }

            for (int c = c1; c <= c2; c++)
            {
                // OR keeps flags already set by other lists.
                _states[c] |= mask;
            }
        }
    }

    /**
     * Enumeration of scanner states: value drives the switch in readChar and description is used
     * in traces and as the error message.
     */
    private static class State
    {
        public final static int CONTENT1  = 0;

        public final static int LT1       = 1;

        public final static int PI1       = 2;

        public final static int EXCL1     = 3;

        public final static int SEL1      = 4;

        public final static int PI2       = 5;

        public final static int PI3       = 6;

        public final static int PI4       = 7;

        public final static int PI5       = 8;

        public final static int COMM1     = 9;

        public final static int COMM2     = 10;

        public final static int COMM3     = 11;

        public final static int COMM4     = 12;

        public final static int SEL2      = 13;

        public final static int ATT1      = 14;

        public final static int ATT2      = 15;

        public final static int ATT3      = 16;

        public final static int ATT4      = 17;

        public final static int ATT5      = 18;

        public final static int SEL3      = 19;

        public final static int SEL4      = 20;

        public final static int CONTENT2  = 21;

        public final static int LT2       = 22;

        public final static int PI6       = 23;

        public final static int EXCL2     = 24;

        public final static int PI7       = 25;

        public final static int PI8       = 26;

        public final static int PI9       = 27;

        public final static int PI10      = 28;

        public final static int COMM5     = 29;

        public final static int COMM6     = 30;

        public final static int COMM7     = 31;

        public final static int COMM8     = 32;

        public final static int EEL1      = 33;

        public final static int ENT1      = 34;

        public final static int CHAR1     = 35;

        public final static int CDATA1    = 36;

        public final static int CDATA2    = 37;

        public final static int CDATA3    = 38;

        public final static int CDATA4    = 39;

        public final static int CDATA5    = 40;

        public final static int CDATA6    = 41;

        public final static int CDATA7    = 42;

        public final static int CDATA8    = 43;

        public final static int CDATA9    = 44;

        public final static int EEL2      = 45;

        public final static int EEL3      = 46;

        public final static int ENT2      = 47;

        public final static int ENT3      = 48;

        public final static int ENT4      = 49;

        public final static int ENT5      = 50;

        public final static int ENT6      = 51;

        public final static int CONTENT0  = 52;

        public final static int UTF8_BOM0 = 53;

        public final static int UTF8_BOM1 = 54;

        public final static State S_CONTENT1  = new State(CONTENT1,  "CONTENT1");

        public final static State S_LT1       = new State(LT1,       "LT1");

        public final static State S_PI1       = new State(PI1,       "PI1");

        public final static State S_EXCL1     = new State(EXCL1,     "EXCL1");

        public final static State S_SEL1      = new State(SEL1,      "SEL1");

        public final static State S_PI2       = new State(PI2,       "PI2");

        public final static State S_PI3       = new State(PI3,       "PI3");

        public final static State S_PI4       = new State(PI4,       "PI4");

        public final static State S_PI5       = new State(PI5,       "PI5");

        public final static State S_COMM1     = new State(COMM1,     "COMM1");

        public final static State S_COMM2     = new State(COMM2,     "COMM2");

        public final static State S_COMM3     = new State(COMM3,     "COMM3");

        public final static State S_COMM4     = new State(COMM4,     "COMM4");

        public final static State S_SEL2      = new State(SEL2,      "SEL2");

        public final static State S_ATT1      = new State(ATT1,      "ATT1");

        public final static State S_ATT2      = new State(ATT2,      "ATT2");

        public final static State S_ATT3      = new State(ATT3,      "ATT3");

        public final static State S_ATT4      = new State(ATT4,      "ATT4");

        public final static State S_ATT5      = new State(ATT5,      "ATT5");

        public final static State S_SEL3      = new State(SEL3,      "SEL3");

        public final static State S_SEL4      = new State(SEL4,      "SEL4");

        public final static State S_CONTENT2  = new State(CONTENT2,  "CONTENT2");

        public final static State S_LT2       = new State(LT2,       "LT2");

        public final static State S_EXCL2     = new State(EXCL2,     "EXCL2");

        public final static State S_EEL1      = new State(EEL1,      "EEL1");

        public final static State S_ENT1      = new State(ENT1,      "ENT1");

        public final static State S_CHAR1     = new State(CHAR1,     "CHAR1");

        public final static State S_CDATA1    = new State(CDATA1,    "CDATA1");

        public final static State S_CDATA2    = new State(CDATA2,    "CDATA2");

        public final static State S_CDATA3    = new State(CDATA3,    "CDATA3");

        public final static State S_CDATA4    = new State(CDATA4,    "CDATA4");

        public final static State S_CDATA5    = new State(CDATA5,    "CDATA5");

        public final static State S_CDATA6    = new State(CDATA6,    "CDATA6");

        public final static State S_CDATA7    = new State(CDATA7,    "CDATA7");

        public final static State S_CDATA8    = new State(CDATA8,    "CDATA8");

        public final static State S_CDATA9    = new State(CDATA9,    "CDATA9");

        public final static State S_EEL2      = new State(EEL2,      "EEL2");

        public final static State S_EEL3      = new State(EEL3,      "EEL3");

        public final static State S_ENT2      = new State(ENT2,      "ENT2");

        public final static State S_ENT3      = new State(ENT3,      "ENT3");

        public final static State S_ENT4      = new State(ENT4,      "ENT4");

        public final static State S_ENT5      = new State(ENT5,      "ENT5");

        public final static State S_ENT6      = new State(ENT6,      "ENT6");

        public final static State S_CONTENT0  = new State(CONTENT0,  "CONTENT0");

        public final static State S_UTF8_BOM0 = new State(UTF8_BOM0, "UTF8_BOM0");

        public final static State S_UTF8_BOM1 = new State(UTF8_BOM1, "UTF8_BOM1");

        public int                value;

        public String             description;

        /**
         * Private, so only the static instances exist.
         */
        private State(int value, String description)
        {
            this.value       = value;
            this.description = description;
        }
    }

    /**
     * The <code>XMLScanner</code> constructor expects an
     * <code>IXMLScannerHandler</code> object for callback functions.
     * 
     * @param scannerHandler
     *            <code>IXMLScannerHandler</code> handle for callback.
     * @param syntaxHandler
     *            <code>IXMLSyntaxHandler</code> notified of syntax events.
     */
    public XMLScanner(IXMLScannerHandler scannerHandler, IXMLSyntaxHandler syntaxHandler)
    {
        // Either handler may be null; every fire method checks before calling.
        _scannerHandler = scannerHandler;
        _syntaxHandler  = syntaxHandler;
        // Starting in CONTENT0 allows leading whitespace and a byte order mark only before the
        // first '<'.
        _state          = State.S_CONTENT0;

        _elementName    = new StringBuffer();
        _text           = new StringBuffer();
        _data           = new StringBuffer();
        _entityName     = new StringBuffer();
        _atts           = new HashMap();
        _prefixMappings = new Stack();

        // The trace buffer exists only if level-2 tracing is on at construction time.
        if (_monitor.isTracing(2))
            _trace = new StringBuffer();

        // Column starts at 0 so the first character of a line is column 1.
        _line = 1;
        _col = 0;
    }

    /**
     * Reads the specified character. If the character completes a well-formed
     * XML structure, the handle gets called with the appropriate information.
     * 
     * @param ch
     *            <code>char</code> character to read.
     */
    public void readChar(char ch) throws IOException
    {
        // Prints the character, its flag byte and the state it arrives in, before the transition.
        if (_monitor.isTracing(3))
        {
            _monitor.traceText("'" + ch + "' [0x"
                    + Integer.toHexString(_states[ch]) + "] -> "
                    + _state.description);
        }

        if (_monitor.isTracing(2))
        {
            _trace.append(ch);
        }

        // Position is advanced before the state is handled, so any handler called for this
        // character sees its own offset, line and column; a newline itself is counted as column 0
        // of the next line.
        _offset++;
        if (ch == '\n')
        {
            _line++;
            _col = 0;
        }
        else
        {
            _col++;
        }

        switch (_state.value)
        {
            // Before any content: whitespace is skipped and 0xEF starts the byte order mark check.
            case State.CONTENT0:
                if ('<' == ch)
                    _state = State.S_LT1;
                else if ((_states[ch] & C_WHITESPACE) != 0)
                    ; // Ignore still valid when content has not yet begun.
                else if (ch == 0xEF)
                    _state = State.S_UTF8_BOM0;
                else
                    reportError(_state.description);
                break;
            // The three bytes of a UTF-8 byte order mark arriving as separate chars; after the
            // last one the scanner goes to CONTENT1, so a second mark is an error.
            case State.UTF8_BOM0:
                if (ch == 0xBB)
                    _state = State.S_UTF8_BOM1;
                else
                    reportError(_state.description);
                break;
            case State.UTF8_BOM1:
                if (ch == 0xBF)
                    _state = State.S_CONTENT1;
                else
                    reportError(_state.description);
                break;
            // Top level outside any element: only whitespace or markup is accepted, so text at
            // depth 0 throws.
            case State.CONTENT1:
                if ('<' == ch)
                    _state = State.S_LT1;
                else if ((_states[ch] & C_WHITESPACE) != 0)
                    ;
                else
                    reportError(_state.description);
                break;
            // After '<' at top level: comment, processing instruction or element name.
            case State.LT1:
                if ('!' == ch)
                {
                    _state = State.S_EXCL1;
                }
                else if ('?' == ch)
                {
                    _state = State.S_PI1;
                    fireOnStartProcessingInstruction();
                }
                else if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_SEL1;
                    // Attributes of the previous element are dropped here because a new start tag
                    // begins.
                    _atts.clear();
                    _elementName.setLength(0);
                    _elementName.append(ch);
                    fireOnStartElementName();
                }
                else
                    reportError(_state.description);
                break;
            // Only '-' is accepted, so at top level "<!" can start a comment but not CDATA.
            case State.EXCL1:
                if ('-' == ch)
                    _state = State.S_COMM1;
                else
                    reportError(_state.description);
                break;
            // "<!--" complete; the comment text starts empty.
            case State.COMM1:
                if ('-' == ch)
                {
                    _state = State.S_COMM2;
                    _text.setLength(0);
                    fireOnStartComment();
                }
                else
                    reportError(_state.description);
                break;
            // A '-' is held back rather than appended because it may start the closing "--";
            // onEndComment fires at that point.
            case State.COMM2:
                if ('-' == ch)
                {
                    _state = State.S_COMM3;
                    fireOnEndComment();
                }
                else if ((_states[ch] & C_CHAR) != 0)
                    _text.append(ch);
                else
                    reportError(_state.description);
                break;
            // A single '-' followed by another character is restored, e.g. "a-b" becomes text
            // "a-b".
            case State.COMM3:
                if ('-' == ch)
                    _state = State.S_COMM4;
                else if ((_states[ch] & C_CHAR) != 0)
                {
                    _text.append('-');
                    _text.append(ch);

                    _state = State.S_COMM2;
                }
                else
                    reportError(_state.description);
                break;
            // "--" followed by '>' ends the comment; otherwise both held dashes are restored, e.g.
            // "x--y" stays "x--y".
            case State.COMM4:
                if ('>' == ch)
                {
                    // Comments may sit at top level or inside elements, so depth picks the state
                    // to return to.
                    _state = _depth == 0 ? State.S_CONTENT1 : State.S_CONTENT2;
                    fireComment();
                }
                else if ((_states[ch] & C_CHAR) != 0)
                {
                    _text.append('-');
                    _text.append('-');
                    _text.append(ch);

                    _state = State.S_COMM2;
                }
                else
                    reportError(_state.description);
                break;
            // Element name; each exit increments _depth exactly once. "<a/>" takes depth from 0 to
            // 1, fires startElement, and SEL3 on '>' takes it back to 0, fires endElement and
            // returns to CONTENT1.
            case State.SEL1:
                if ((_states[ch] & C_WHITESPACE) != 0)
                {
                    _state = State.S_SEL2;
                    // Depth is raised before onEndElementName, so a syntax handler calling
                    // getDepth already counts the new element.
                    _depth++;
                    fireOnEndElementName();
                }
                else if ('>' == ch)
                {
                    _state = State.S_CONTENT2;
                    _depth++;
                    fireOnEndElementName();
                    fireStartElement();
                }
                else if ('/' == ch)
                {
                    _state = State.S_SEL3;
                    _depth++;
                    fireOnEndElementName();
                    fireStartElement();
                }
                else if ((_states[ch] & C_NAMECHAR) != 0)
                    _elementName.append(ch);
                else
                    reportError(_state.description);
                break;
            // Inside a start tag after whitespace: more whitespace, '>' or '/' ends the tag, a
            // name-start character begins an attribute.
            case State.SEL2:
                if ((_states[ch] & C_WHITESPACE) != 0)
                    ;
                else if ('>' == ch)
                {
                    _state = State.S_CONTENT2;
                    fireStartElement();
                }
                else if ('/' == ch)
                {
                    _state = State.S_SEL3;
                    fireStartElement();
                }
                else if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_ATT1;
                    // _text holds the attribute name until the closing quote uses it as the key
                    // into _atts.
                    _text.setLength(0);
                    _text.append(ch);
                    fireOnStartAttributeName();
                }
                else
                    reportError(_state.description);
                break;
            // Attribute name ends at '=' or at whitespace; ATT2 then waits for the '='.
            case State.ATT1:
                if ('=' == ch)
                {
                    fireOnEndAttributeName();
                    _state = State.S_ATT3;
                }
                else if ((_states[ch] & C_WHITESPACE) != 0)
                {
                    fireOnEndAttributeName();
                    _state = State.S_ATT2;
                }
                else if ((_states[ch] & C_NAMECHAR) != 0)
                    _text.append(ch);
                else
                    reportError(_state.description);
                break;
            case State.ATT2:
                if ((_states[ch] & C_WHITESPACE) != 0)
                    ;
                else if ('=' == ch)
                    _state = State.S_ATT3;
                else
                    reportError(_state.description);
                break;
            // Only a quote may follow '='; its type picks ATT4 or ATT5.
            case State.ATT3:
                if ((_states[ch] & C_WHITESPACE) != 0)
                    ;
                else if ('"' == ch)
                {
                    _state = State.S_ATT4;
                    _data.setLength(0);
                    fireOnStartAttributeValue();
                    // Recorded after the quote was counted, so the stored position is that of the
                    // quote and the first value character is at _attValueOffset + 1.
                    _attValueOffset = _offset;
                    _attValueLine = _line;
                    _attValueCol = _col;
                }
                else if ('\'' == ch)
                {
                    _state = State.S_ATT5;
                    _data.setLength(0);
                    fireOnStartAttributeValue();
                    _attValueOffset = _offset;
                    _attValueLine = _line;
                    _attValueCol = _col;
                }
                else
                    reportError(_state.description);
                break;
            // Double-quoted value; separate quote states mean only the matching quote closes, so a
            // single quote is plain data here, as in "it's".
            case State.ATT4:
                if ('"' == ch)
                {
                    _state = State.S_SEL4;
                    // Stores the raw value with its position; a repeated attribute name replaces
                    // the earlier entry.
                    _atts.put(_text.toString(), new Attribute(_data.toString(),
                            _attValueOffset, _attValueLine, _attValueCol));
                    fireOnEndAttributeValue();
                }
                else if ('&' == ch)
                {
                    // Entity references here go through ENT3 and ENT4, which return to ATT4.
                    _state = State.S_ENT3;
                    _entityName.setLength(0);
                    fireOnStartEntityName();
                }
                else if ((_states[ch] & C_CHARDATA) != 0)
                    _data.append(ch);
                else
                    reportError(_state.description);
                break;
            // Single-quoted counterpart of ATT4; its entities go through ENT5 and ENT6.
            case State.ATT5:
                if ('\'' == ch)
                {
                    _state = State.S_SEL4;
                    _atts.put(_text.toString(), new Attribute(_data.toString(),
                            _attValueOffset, _attValueLine, _attValueCol));
                    fireOnEndAttributeValue();
                }
                else if ('&' == ch)
                {
                    _state = State.S_ENT5;
                    _entityName.setLength(0);
                    fireOnStartEntityName();
                }
                else if ((_states[ch] & C_CHARDATA) != 0)
                    _data.append(ch);
                else
                    reportError(_state.description);
                break;
            // After a closing quote only whitespace, '>' or '/' may follow, so a="1"b="2" throws
            // at b.
            case State.SEL4:
                if ((_states[ch] & C_WHITESPACE) != 0)
                    _state = State.S_SEL2;
                else if ('>' == ch)
                {
                    _state = State.S_CONTENT2;
                    fireStartElement();
                }
                else if ('/' == ch)
                {
                    _state = State.S_SEL3;
                    fireStartElement();
                }
                else
                    reportError(_state.description);
                break;
            // Only '>' may follow '/' in an empty-element tag.
            case State.SEL3:
                if ('>' == ch)
                {
                    _depth--;
                    _state = _depth == 0 ? State.S_CONTENT1 : State.S_CONTENT2;
                    fireEndElement();
                }
                else
                    reportError(_state.description);
                break;
            // Inside an element: markup, an entity reference or the start of a text run.
            case State.CONTENT2:
                if ('<' == ch)
                    _state = State.S_LT2;
                else if ('&' == ch)
                {
                    _state = State.S_ENT1;
                    _text.setLength(0);
                    fireOnStartEntityName();
                }
                else if ((_states[ch] & C_CHAR) != 0)
                {
                    // A text run starts with its first character in a freshly cleared _text.
                    _state = State.S_CHAR1;
                    _text.setLength(0);
                    _text.append(ch);
                    fireOnStartCharacters();
                }
                else
                    reportError(_state.description);
                break;
            // After '<' inside an element: comment or CDATA, processing instruction, end tag or
            // child element.
            case State.LT2:
                if ('!' == ch)
                {
                    _state = State.S_EXCL2;
                }
                else if ('?' == ch)
                {
                    _state = State.S_PI1;
                    fireOnStartProcessingInstruction();
                }
                else if ('/' == ch)
                {
                    // onStartElementName fires for end tags as well as start tags.
                    _state = State.S_EEL1;
                    fireOnStartElementName();
                }
                else if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_SEL1;
                    _atts.clear();
                    _elementName.setLength(0);
                    _elementName.append(ch);
                    fireOnStartElementName();
                }
                else
                    reportError(_state.description);
                break;
            // The text run grows until '<' or '&' flushes it; "a&amp;b" gives characters("a"),
            // entity("amp"), then characters("b").
            case State.CHAR1:
                if ('<' == ch)
                {
                    _state = State.S_LT2;
                    fireCharacters();
                    fireOnEndCharacters();
                }
                else if ('&' == ch)
                {
                    _state = State.S_ENT1;
                    fireCharacters();
                    fireOnEndCharacters();
                    fireOnStartEntityName();
                    // Cleared after the flush because ENT1 and ENT2 collect the entity name in the
                    // same buffer.
                    _text.setLength(0);
                }
                else if ((_states[ch] & C_CHARDATA) != 0)
                    _text.append(ch);
                else
                    reportError(_state.description);
                break;
            // "<!-" leads to a comment and "<![" to the CDATA keyword.
            case State.EXCL2:
                if ('-' == ch)
                {
                    _state = State.S_COMM1;
                }
                else if ('[' == ch)
                {
                    _state = State.S_CDATA1;
                    _text.setLength(0);
                }
                else
                    reportError(_state.description);
                break;
            // One state per letter of "CDATA"; any other character throws.
            case State.CDATA1:
                if ('C' == ch)
                    _state = State.S_CDATA2;
                else
                    reportError(_state.description);
                break;
            case State.CDATA2:
                if ('D' == ch)
                    _state = State.S_CDATA3;
                else
                    reportError(_state.description);
                break;
            case State.CDATA3:
                if ('A' == ch)
                    _state = State.S_CDATA4;
                else
                    reportError(_state.description);
                break;
            case State.CDATA4:
                if ('T' == ch)
                    _state = State.S_CDATA5;
                else
                    reportError(_state.description);
                break;
            case State.CDATA5:
                if ('A' == ch)
                    _state = State.S_CDATA6;
                else
                    reportError(_state.description);
                break;
            case State.CDATA6:
                if ('[' == ch)
                {
                    _state = State.S_CDATA7;
                    // onStartCDATA fires only after the full "<![CDATA[" opener.
                    fireOnStartCDATA();
                }
                else
                    reportError(_state.description);
                break;
            // A ']' is held back because it may start the closing "]]>"; onEndCDATA fires at that
            // point.
            case State.CDATA7:
                if (']' == ch)
                {
                    _state = State.S_CDATA8;
                    fireOnEndCDATA();
                }
                else if ((_states[ch] & C_CHAR) != 0)
                    _text.append(ch);
                else
                    reportError(_state.description);
                break;
            // A single held ']' is restored, e.g. "a]b" stays "a]b".
            case State.CDATA8:
                if (']' == ch)
                    _state = State.S_CDATA9;
                else if ((_states[ch] & C_CHAR) != 0)
                {
                    _text.append(']');
                    _text.append(ch);
                    _state = State.S_CDATA7;
                }
                else
                    reportError(_state.description);
                break;
            // "]]" followed by '>' ends the section and returns straight to CONTENT2, since CDATA
            // is only reached inside an element; otherwise both brackets are restored.
            case State.CDATA9:
                if ('>' == ch)
                {
                    _state = State.S_CONTENT2;
                    fireCData();
                }
                else if ((_states[ch] & C_CHAR) != 0)
                {
                    _text.append(']');
                    _text.append(']');
                    _text.append(ch);
                    _state = State.S_CDATA7;
                }
                else
                    reportError(_state.description);
                break;
            // Whitespace is skipped before the end-tag name.
            case State.EEL1:
                if ((_states[ch] & C_WHITESPACE) != 0)
                ;
                else if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_EEL2;
                    _text.append(ch);
                }
                else
                    reportError(_state.description);
                break;
            // End-tag name; on '>' endElement fires before onEndElementName, while whitespace
            // moves to EEL3.
            case State.EEL2:
                if ((_states[ch] & C_WHITESPACE) != 0)
                    _state = State.S_EEL3;
                else if ('>' == ch)
                {
                    // endElement takes no name; only _depth changes here, and it decides the next
                    // state.
                    _depth--;
                    _state = _depth == 0 ? State.S_CONTENT1 : State.S_CONTENT2;
                    fireEndElement();
                    fireOnEndElementName();
                }
                else if ((_states[ch] & C_NAMECHAR) != 0)
                {
                    _text.append(ch);
                }
                else
                    reportError(_state.description);
                break;
            // After the end-tag name only whitespace... then '>' is expected; any other character
            // throws.
            case State.EEL3:
                if ('>' == ch)
                {
                    _depth--;
                    _state = _depth == 0 ? State.S_CONTENT1 : State.S_CONTENT2;
                    fireEndElement();
                }
                else
                    reportError(_state.description);
                break;
            // Content entity name collected in _text, which CONTENT2 or CHAR1 cleared on '&'.
            case State.ENT1:
                if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_ENT2;
                    _text.append(ch);
                }
                else
                    reportError(_state.description);
                break;
            case State.ENT2:
                // ';' ends the reference; "&amp;" passes "amp" to entity(), without '&' and ';'.
                if (';' == ch)
                {
                    _state = State.S_CONTENT2;
                    fireEntity();
                    fireOnEndEntityName();
                }
                else if ((_states[ch] & C_NAMECHAR) != 0)
                    _text.append(ch);
                else
                    reportError(_state.description);
                break;
            // Entity inside a double-quoted value, collected in _entityName.
            case State.ENT3:
                if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_ENT4;
                    _entityName.append(ch);
                }
                else
                    reportError(_state.description);
                break;
            case State.ENT4:
                // The handler's replacement is appended to _data before scanning returns to the
                // double-quoted value.
                if (';' == ch)
                {
                    _state = State.S_ATT4;
                    fireAttEntity();
                    fireOnEndEntityName();
                }
                else if ((_states[ch] & C_NAMECHAR) != 0)
                    _entityName.append(ch);
                else
                    reportError(_state.description);
                break;
            // Entity inside a single-quoted value, same as ENT3 but returning to ATT5.
            case State.ENT5:
                if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_ENT6;
                    _entityName.append(ch);
                }
                else
                    reportError(_state.description);
                break;
            case State.ENT6:
                if (';' == ch)
                {
                    _state = State.S_ATT5;
                    fireAttEntity();
                    fireOnEndEntityName();
                }
                else if ((_states[ch] & C_NAMECHAR) != 0)
                    _entityName.append(ch);
                else
                    reportError(_state.description);
                break;
            // PI target must begin with a name-start character; target and data buffers are
            // cleared here.
            case State.PI1:
                if ((_states[ch] & C_NAMESTARTCHAR) != 0)
                {
                    _state = State.S_PI2;
                    _text.setLength(0);
                    _data.setLength(0);
                    _text.append(ch);
                }
                else
                    reportError(_state.description);
                break;
            // Target name; whitespace leads to the data, '?' ends a PI that has no data.
            case State.PI2:
                if ((_states[ch] & C_NAMECHAR) != 0)
                {
                    _text.append(ch);
                }
                else if ((_states[ch] & C_WHITESPACE) != 0)
                {
                    _state = State.S_PI3;
                }
                else if ('?' == ch)
                {
                    _state = State.S_PI5;
                    fireOnEndProcessingInstruction();
                }
                else
                    reportError(_state.description);
                break;
            // Whitespace between target and data is skipped, so it is not part of the data.
            case State.PI3:
                if ((_states[ch] & C_WHITESPACE) != 0)
                    ;
                else if ((_states[ch] & C_CHAR) != 0)
                {
                    _data.append(ch);
                    _state = State.S_PI4;
                }
                else if ('?' == ch)
                {
                    _state = State.S_PI5;
                    fireOnEndProcessingInstruction();
                }
                else
                    reportError(_state.description);
                break;
            // "<?xml version='1.0'?>" gives target "xml" and data "version='1.0'"; a '?' here
            // always moves to PI5, which accepts only '>'.
            case State.PI4:
                if ('?' == ch)
                {
                    _state = State.S_PI5;
                    fireOnEndProcessingInstruction();
                }
                else if ((_states[ch] & C_CHAR) != 0)
                    _data.append(ch);
                else
                    reportError(_state.description);
                break;
            // Depth picks the return state since a PI may appear at top level or inside an
            // element.
            case State.PI5:
                if ('>' == ch)
                {
                    _state = _depth == 0 ? State.S_CONTENT1 : State.S_CONTENT2;
                    fireProcessingInstruction();
                }
                else
                    reportError(_state.description);
                break;
            // Reached only if _state holds a value with no case above.
            default:
                reportError("Unhandled state:" + _state);
        }
    }

    /**
     * Aborts readChar with an unchecked exception; nothing is reset, so the scanner stays in the
     * state that failed.
     */
    private void reportError(String msg)
    {
        throw new RuntimeException(msg);
    }

    /**
     * Attribute record: built first with only value and position while scanning, then rebuilt with
     * namespace parts in fireStartElement.
     */
    private static class Attribute implements IAttribute
    {
        private String _localName;

        private String _uri;

        private String _prefix;

        private String _value;

        /**
         * Offset, line and column of the value's opening quote.
         */
        private int    _valueOffset;

        private int    _valueLine;

        private int    _valueCol;

        /**
         * Used while scanning, when only the qualified name is known; that name is the key in
         * _atts.
         */
        Attribute(String value, int valueOffset, int valueLine,
                int valueCol)
        {
            this(null, null, null, value, valueOffset, valueLine, valueCol);
        }

        Attribute(String localName, String uri, String prefix, String value,
                int valueOffset, int valueLine, int valueCol)
        {
            _localName   = localName;
            _uri         = uri;
            _prefix      = prefix;
            _value       = value;
            _valueOffset = valueOffset;
            _valueLine   = valueLine;
            _valueCol    = valueCol;
        }

        public String getLocalName()
        {
            return _localName;
        }

        public String getNamespaceURI()
        {
            return _uri;
        }

        public String getPrefix()
        {
            return _prefix;
        }

        public String getValue()
        {
            return _value;
        }

        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Attribute{");
            buffer.append("uri=");
            buffer.append(_uri);
            buffer.append("; prefix=");
            buffer.append(_prefix);
            buffer.append("; localname=");
            buffer.append(_localName);
            buffer.append("; value=");
            buffer.append(_value);
            buffer.append("; offset=");
            buffer.append(_valueOffset);
            buffer.append("; line=");
            buffer.append(_valueLine);
            buffer.append("; col=");
            buffer.append(_valueCol);
            buffer.append(")");
            return buffer.toString();
        }

        public int getValueOffset()
        {
            return _valueOffset;
        }

        public int getValueLine()
        {
            return _valueLine;
        }

        public int getValueCol()
        {
            return _valueCol;
        }
    }

    /**
     * Resolves the element and attribute namespaces for the completed start tag and calls
     * startElement.
     */
    private void fireStartElement()
    {
        // The push happens only with a handler, and fireEndElement pops under the same condition,
        // so the stack stays balanced either way.
        if (_scannerHandler != null)
        {
            // Copies the enclosing element's map so this tag's declarations reach its descendants
            // but vanish when it is popped; at top level the map starts empty.
            Map parentPrefixMap = _prefixMappings.size() > 0 ? new HashMap(
                    (Map) _prefixMappings.peek()) : new HashMap();
            _prefixMappings.push(parentPrefixMap);

            String qname = _elementName.toString();
            // Splits at the last ':', e.g. "soap:Envelope" gives prefix "soap" and local name
            // "Envelope"; with no colon the prefix is null.
            int pos = qname.lastIndexOf(':');
            String prefix = pos != -1 ? qname.substring(0, pos) : null;
            String localName = pos != -1 ? qname.substring(pos + 1) : qname;

            String uri = null;
            // This tag's own declarations are looked up in _atts first, because parentPrefixMap is
            // only updated with them in the loop below.
            if (prefix != null)
            {
                Attribute attribute = (Attribute) _atts.get("xmlns:" + prefix);
                if (attribute != null)
                {
                    uri = attribute.getValue();
                }
            }
            else
            {
                Attribute attribute = (Attribute) _atts.get("xmlns");
                if (attribute != null)
                {
                    uri = attribute.getValue();
                }
            }

            // Otherwise the inherited mapping is used, with "" as the key for the default
            // namespace; the URI stays null when nothing matches.
            if (uri == null)
            {
                if (prefix == null)
                    uri = (String) parentPrefixMap.get("");
                else
                    uri = (String) parentPrefixMap.get(prefix);
            }

            Set atts = new HashSet();
            // HashMap order is arbitrary, which is why prefixed attributes below also look for
            // their declaration in _atts rather than relying on earlier iterations.
            for (Iterator i = _atts.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry entry = (Map.Entry) i.next();
                String attQname = (String) entry.getKey();
                Attribute attribute = (Attribute) entry.getValue();
                String attValue = attribute.getValue();

                int attPos = attQname.lastIndexOf(':');
                String attPrefix = attPos != -1 ? attQname.substring(0, attPos) : null;
                String attLocalName = attPos != -1 ? attQname.substring(attPos + 1) : attQname;

                // "xmlns" maps "" and "xmlns:p" maps "p" to the value in this element's map; the
                // declaration itself is reported with NS_NS's URI.
                if (attQname.startsWith("xmlns"))
                {
                    String mapping;
                    if (attPrefix != null)
                        mapping = attLocalName;
                    else
                        mapping = "";

                    parentPrefixMap.put(mapping, attValue);
                    atts.add(new Attribute(attLocalName, Namespace.NS_NS
                            .getNamespaceURI(), attPrefix, attValue, attribute
                            .getValueOffset(), attribute.getValueLine(),
                            attribute.getValueCol()));
                }
                else if (attQname.startsWith("xml"))
                {
                    atts.add(new Attribute(attLocalName, Namespace.NS_XML.getNamespaceURI(),
                            Namespace.NS_XML.getLocalPart(), attValue, attribute.getValueOffset(),
                            attribute.getValueLine(), attribute.getValueCol()));
                }
                else
                {
                    // Unprefixed attributes keep a null URI; the default namespace is not applied
                    // to them.
                    String attUri = null;
                    if (attPrefix != null)
                    {
                        Attribute xmlns = (Attribute) _atts.get("xmlns:" + attPrefix);
                        if (xmlns == null)
                        {
                            attUri = (String) parentPrefixMap.get(attPrefix);
                        }
                        else
                        {
                            attUri = xmlns.getValue();
                        }
                    }
                    atts.add(new Attribute(attLocalName, attUri, attPrefix,
                            attValue, attribute.getValueOffset(), attribute
                                    .getValueLine(), attribute.getValueCol()));
                }
            }

            // Level-1 trace; the attribute lines go to standard output rather than the monitor.
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("[" + _depth + "] startElement("
                        + localName + ", " + uri + ", " + prefix + ")");

                Iterator ci = atts.iterator();
                while (ci.hasNext())
                {
                    IAttribute att = (IAttribute) ci.next();

                    System.out.println("attribute(" + att.getLocalName() + ", "
                            + att.getNamespaceURI() + ", " + att.getPrefix()
                            + ", \"" + att.getValue() + "\")");
                }
            }

            _scannerHandler
                    .startElement(localName, uri, prefix, atts);
        }
    }

    /**
     * Pops the prefix map pushed by the matching start element.
     */
    private void fireEndElement()
    {
        if (_scannerHandler != null)
        {
            _prefixMappings.pop();

            if (_monitor.isTracing(1))
            {
                _monitor.traceText("[" + _depth + "] endElement()");
            }
            // Level 2 dumps the raw characters read since the previous end element, then starts
            // over.
            if (_monitor.isTracing(2))
            {
                _monitor.traceText(_trace.toString());
                _trace.setLength(0);
            }

            _scannerHandler.endElement();
        }
    }

    /**
     * Reports the text run collected in _text; CHAR1 calls it just before the buffer is reused.
     */
    private void fireCharacters()
    {
        if (_scannerHandler != null)
        {
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("characters(" + _text.toString() + ")");
            }

            _scannerHandler.characters(_text.toString());
        }
    }

    /**
     * Passes target from _text and data from _data.
     */
    private void fireProcessingInstruction()
    {
        if (_scannerHandler != null)
        {
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("processingInstruction(" + _text.toString()
                        + "," + _data.toString() + ")");
            }

            _scannerHandler.processingInstruction(_text.toString(),
                    _data.toString());
        }
    }

    /**
     * Comment text without the "<!--" and "-->" delimiters.
     */
    private void fireComment()
    {
        if (_scannerHandler != null)
        {
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("comment(" + _text.toString() + ")");
            }
            _scannerHandler.comment(_text.toString());
        }
    }

    /**
     * Section text without "<![CDATA[" and "]]>".
     */
    private void fireCData()
    {
        if (_scannerHandler != null)
        {
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("cdata(" + _text.toString() + ")");
            }
            _scannerHandler.cdata(_text.toString());
        }
    }

    /**
     * Only the name is passed; resolving a content entity is left to the handler.
     */
    private void fireEntity()
    {
        if (_scannerHandler != null)
        {
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("entity(" + _text.toString() + ")");
            }
            _scannerHandler.entity(_text.toString());
        }
    }

    /**
     * The handler returns the replacement text, which is appended to the attribute value; null
     * appends nothing, so "a&amp;b" with "&" returned becomes "a&b".
     */
    private void fireAttEntity()
    {
        if (_scannerHandler != null)
        {
            String value = _scannerHandler.attEntity(_entityName
                    .toString());
            if (value != null)
            {
                _data.append(value);
            }
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("attEntity(" + _entityName
                        + ") = " + value);
            }
        }
    }

    /**
     * Each syntax notification passes this scanner so the handler can read getDepth, getOffset,
     * getLine and getColumn at that moment; the trace is written after the callback.
     */
    public void fireOnStartElementName()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartElementName(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartElementName()");
            }
        }
    }

    /**
     * Fires when a start-tag name ends in SEL1 and after endElement in EEL2.
     */
    public void fireOnEndElementName()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndElementName(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndElementName()");
            }
        }
    }

    public void fireOnStartAttributeName()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartAttributeName(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartAttributeName()");
            }
        }
    }

    /**
     * Fires on '=' or whitespace ending an attribute name, before the value is seen.
     */
    public void fireOnEndAttributeName()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndAttributeName(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndAttributeName()");
            }
        }
    }

    public void fireOnStartAttributeValue()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartAttributeValue(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartAttributeValue()");
            }
        }
    }

    /**
     * Fires after the attribute is stored in _atts.
     */
    public void fireOnEndAttributeValue()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndAttributeValue(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndAttributeValue()");
            }
        }
    }

    public void fireOnStartCharacters()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartCharacters(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartCharacters()");
            }
        }
    }

    /**
     * Fires after characters() has already delivered the run.
     */
    public void fireOnEndCharacters()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndCharacters(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndCharacters()");
            }
        }
    }

    public void fireOnStartComment()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartComment(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartComment()");
            }
        }
    }

    /**
     * Fires at each '-' in COMM2 that may begin the closing "--".
     */
    public void fireOnEndComment()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndComment(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndComment()");
            }
        }
    }

    public void fireOnStartProcessingInstruction()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartProcessingInstruction(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartProcessingInstruction()");
            }
        }
    }

    /**
     * Fires on the '?' that ends a PI's target or data, before the closing '>'.
     */
    public void fireOnEndProcessingInstruction()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndProcessingInstruction(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndProcessingInstruction()");
            }
        }
    }

    public void fireOnStartEntityName()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartEntityName(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartEntityName()");
            }
        }
    }

    /**
     * Fires after entity() or attEntity() for the completed name.
     */
    public void fireOnEndEntityName()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndEntityName(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndEntityName()");
            }
        }
    }

    public void fireOnStartCDATA()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onStartCDATA(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onStartCDATA()");
            }
        }
    }

    /**
     * Fires at each ']' in CDATA7 that may begin the closing "]]>".
     */
    public void fireOnEndCDATA()
    {
        if (_syntaxHandler != null)
        {
            _syntaxHandler.onEndCDATA(this);
            if (_monitor.isTracing(1))
            {
                _monitor.traceText("onEndCDATA()");
            }
        }
    }

    /**
     * Open element count; raised when a start-tag name ends and lowered on the closing '>' of an
     * end tag or empty element.
     */
    public int getDepth()
    {
        return _depth;
    }

    /**
     * Characters read so far, including the one being processed.
     */
    public int getOffset()
    {
        return _offset;
    }

    public int getLine()
    {
        return _line;
    }

    /**
     * Column of the last character read; a newline gives 0.
     */
    public int getColumn()
    {
        return _col;
    }

    /**
     * Linear search by local name only, ignoring namespace and prefix; returns the first match in
     * the set's iteration order or null if none; localName must not be null.
     */
    public static IAttribute getAttribute(Set attributes, String localName)
    {
        Iterator i = attributes.iterator();
        while (i.hasNext())
        {
            IAttribute attribute = (IAttribute) i.next();
            if (localName.equals(attribute.getLocalName()))
            {
                return attribute;
            }
        }
        return null;
    }
}
