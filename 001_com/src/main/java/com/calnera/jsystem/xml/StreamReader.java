/*
 * Turns the event stream of an IReader into XML text through the java.io.Reader read method. Each
 * read call drives a state machine: FETCH pulls the next event with next(), MARKUP writes a fixed
 * piece such as "<" or "-->" and then switches to _nextState, and the content states copy a name,
 * text or attribute value of the reader's current event. Every position lives in a field, so
 * output can stop at any character when cbuf is full and resume there on the next call. Text and
 * attribute values are escaped as they are copied, and an optional CATIMonitor traces what each
 * call writes.
 */
package com.calnera.jsystem.xml;

import com.calnera.jsystem.traces.CATIMonitor;

import java.io.IOException;
import java.io.Reader;
import java.util.StringTokenizer;

/**
 * Wraps the provided IReader and exposes java.io.Reader interface.
 */
public class StreamReader extends Reader
{
    // states of the reader
    private static final int UNDEFINED = -1;
    /**
     * Entry state: the next loop pass calls next() on the wrapped reader to get a new event.
     */
    private static final int FETCH = 0;
    /**
     * Content states such as this one copy a string of the current event and then queue the MARKUP
     * that follows it.
     */
    private static final int START_ELEMENT_QNAME = 1;
    /**
     * Writes _markup from _markupPos onward and then switches to _nextState.
     */
    private static final int MARKUP = 2;
    private static final int ATTRIBUTE_NAME = 3;
    private static final int ATTRIBUTE_VALUE = 4;
    private static final int END_ELEMENT_QNAME = 5;
    private static final int COMMENT = 6;
    private static final int PI_TARGET = 7;
    private static final int PI_DATA = 8;
    private static final int ENTITY_REF = 9;
    private static final int CHARACTERS = 10;

    /**
     * Read only through next(), current() and the getters of the current event; nothing here
     * closes it.
     */
    private IReader _reader;
    /**
     * Starts at FETCH, so the first read call begins by pulling an event.
     */
    private int _state = FETCH;
    /**
     * Only MARKUP reads this; it is set to UNDEFINED once used, so a value here means a delimiter
     * is still being written.
     */
    private int _nextState = FETCH;
    /**
     * Index of the next char to copy from the current name, text or value; kept across calls so a
     * string cut off by a full buffer resumes at the same char.
     */
    private int _textPos = 0;
    /**
     * Like _textPos but for _markup, so a delimiter such as "&amp;" may also be split over two
     * calls.
     */
    private int _markupPos = 0;
    /**
     * Index of the attribute being written; reset to 0 at each start element and raised after each
     * value.
     */
    private int _attPos = 0;
    /**
     * Length of the current run of ']' in character data; only '>' reads it.
     */
    private int _bracketCount = 0;
    private String _markup;
    /**
     * Set by close() only; checked at the start of each read.
     */
    private boolean _closed;
    /**
     * Null means no tracing.
     */
    private CATIMonitor _monitor;

    /**
     * Construct the StreamReader with optional monitor. Characters read from reader will be traced if <code>monitor</code> is not null.
     * @param reader the reader to wrap
     * @param monitor optional tracing object
     */
    public StreamReader(IReader reader, CATIMonitor monitor)
    {
        // Only stores the arguments; no event is pulled until the first read.
        _reader = reader;
        _monitor = monitor;
    }
    
    /**
     * Construct the StreamReader
     */
    public StreamReader(IReader reader)
    {
        // A null monitor turns tracing off for this instance.
        this(reader, null);
    }

    /**
     * @inheritDoc
     */
     public void close() throws IOException
     {
         // Only marks this object; the wrapped IReader is left as it is, and each later read
         // throws IOException.
         _closed = true;
     }

    /**
     * @inheritDoc
     */
     public int read(final char[] cbuf, final int off, final int len) throws IOException
     {
        if (_closed)
        {
            throw new IOException("Reader has been closed already");
        }

        // Writes the reader's events as XML text into cbuf. It keeps going until len chars are
        // written or the document ends, so a count below len means the end was reached, and the
        // next call returns -1. For example, a start element a with attribute x="1&2" is written
        // as <a x="1&amp;2">.
        try
        {
            // Chars written so far, counted from cbuf[off]; every state keeps it at or below len.
            int count = 0;
            // 7: end of document
            if (_reader.current() == 7)
            {
                // Already at the end before anything is written: the loop is skipped and -1 is
                // returned, as Reader requires.
                count = -1;
            }
            char[] chars = null;
            // Each pass does one step of the current state, so the buffer limit and the end of the
            // document are checked again after every step.
            while (count < len && _reader.current() != 7)
            {
                // Every case leaves this block with break mode, which ends the step and goes back
                // to the while condition.
                mode:
                {
                    switch (_state)
                    {
                        case ENTITY_REF:
                            // The name goes between the "&" already written and the ";" that
                            // follows, so a name amp comes out as &amp;.
                            final String entityRef = _reader.getName();
                            final int entityRefLen = entityRef.length();
                            // Copies the smaller of what is left of the name and the room left in
                            // cbuf. For example, with name "amp", _textPos 0 and two free slots it
                            // copies "am", so count rises by 2 and _textPos is 2; the next call
                            // copies "p" and then moves to ";".
                            final int entityToCopy = (entityRefLen - _textPos) < len - count ? entityRefLen - _textPos : len - count;
                            entityRef.getChars(_textPos, _textPos + entityToCopy, cbuf, off + count);
                            count += entityToCopy;
                            _textPos += entityToCopy;
                            // The whole name is written, so the closing ";" comes next and then a
                            // new event.
                            if (_textPos >= entityRefLen) {
                                _state = MARKUP;
                                _markup = ";";
                                _markupPos = 0;
                                _nextState = FETCH;
                            }
                            break mode;
                                
                        // Uses the same min rule as the content states, so a delimiter longer than
                        // the free room is finished on the next call.
                        case MARKUP:
                            final int markupLen = _markup.length();
                            final int markupToCopy = (markupLen - _markupPos) < len - count ? markupLen - _markupPos : len - count;
                            _markup.getChars(_markupPos, _markupPos + markupToCopy, cbuf, off + count);
                            count += markupToCopy;
                            _markupPos += markupToCopy;
                            if (_markupPos >= markupLen) {
                               _state = _nextState;
                                // UNDEFINED marks that no delimiter is pending; every path that
                                // enters MARKUP sets _nextState again first.
                                _nextState = UNDEFINED;
                            }
                            break mode;
                        
                        // next() is called here and nowhere else, so while any other state runs,
                        // the reader's getters must still describe the same event, even across
                        // read calls.
                        case FETCH:
                            // event codes returned by IReader.next()
                            switch (_reader.next())
                            {
                                // Text has no opening delimiter, so copying starts at once from
                                // position 0.
                                case 3: // characters
                                    _state = CHARACTERS;
                                    _textPos = 0;
                                    break mode;
                                        
                                case 1: // start element
                                    _state = MARKUP;
                                    _nextState = START_ELEMENT_QNAME;
                                    _markup = "<";
                                    // _attPos is reset here as well, since the attributes of this
                                    // element are written from index 0.
                                    _markupPos = _textPos = _attPos = 0;
                                    break mode;
                                        
                                case 2: // end element
                                    _state = MARKUP;
                                    _nextState = END_ELEMENT_QNAME;
                                    _markup = "</";
                                    _markupPos = _textPos = 0;
                                    break mode;
                                        
                                // The comment text goes between "<!--" and "-->".
                                case 4: // comment
                                    _state = MARKUP;
                                    _nextState = COMMENT;
                                    _markup = "<!--";
                                    _markupPos = _textPos = 0;
                                    break mode;
                                            
                                // The target and data go between "<?" and "?>" with a space
                                // between them, as in <?t d?>.
                                case 5: // processing instruction
                                    _state = MARKUP;
                                    _nextState = PI_TARGET;
                                    _markup = "<?";
                                    _markupPos = _textPos = 0;
                                    break mode;
                                        
                                // The "&" is written first; ENTITY_REF then adds the name and ";".
                                case 6: // entity reference
                                    _state = MARKUP;
                                    _nextState = ENTITY_REF;
                                    _markup = "&";
                                    _markupPos = _textPos = 0;
                                    break mode;
                            }
                            // Any code not listed above leaves the state at FETCH, so the loop
                            // pulls again or stops once current() reports 7.
                            break mode;
                                
                        case START_ELEMENT_QNAME:
                            // getName() is called again on every pass, which only works because
                            // the event does not change until FETCH.
                            final String qname = _reader.getName();
                            final int qNameLen = qname.length();
                            final int charsToCopy = (qNameLen - _textPos) < len - count ? qNameLen - _textPos : len - count;
                            qname.getChars(_textPos, _textPos + charsToCopy, cbuf, off + count);
                            count += charsToCopy;
                            _textPos += charsToCopy;
                            if (_textPos >= qNameLen) {
                                _state = MARKUP;
                                _markupPos = 0;
                                // With attributes the name is followed by a space and the first
                                // attribute name; without them it is closed at once, so <a> takes
                                // three steps: "<", "a", ">".
                                if (_reader.getAttributeCount() > 0)
                                {
                                    _nextState = ATTRIBUTE_NAME;
                                    _markup = " ";
                                    _attPos = _textPos = 0;
                                }
                                else
                                {
                                    _nextState = FETCH;
                                    _markup = ">";
                                }
                            }
                            break mode;
                                
                        case END_ELEMENT_QNAME:
                            // Written as "</", the name and ">", after which a new event is
                            // pulled.
                            final String endQName = _reader.getName();
                            final int endQNameLen = endQName.length();
                            final int endCharsToCopy = (endQNameLen - _textPos) < len - count ? endQNameLen - _textPos : len - count;
                            endQName.getChars(_textPos, _textPos + endCharsToCopy, cbuf, off + count);
                            count += endCharsToCopy;
                            _textPos += endCharsToCopy;
                            if (_textPos >= endQNameLen) {
                                _state = MARKUP;
                                _nextState = FETCH;
                                _markup = ">";
                                _markupPos = 0;
                            }
                            break mode;
                                
                        case COMMENT:
                            // The comment text is copied unescaped, so a "-->" inside it would end
                            // the comment early in the output.
                            final String comment = _reader.getText();
                            final int commentLength = comment.length();
                            final int commentCharsToCopy = (commentLength - _textPos) < (len - count) ? commentLength - _textPos : len - count;
                            comment.getChars(_textPos, _textPos + commentCharsToCopy, cbuf, off + count);
                            count += commentCharsToCopy;
                            _textPos += commentCharsToCopy;
                            if (_textPos >= commentLength) {
                                _state = MARKUP;
                                _nextState = FETCH;
                                _markup = "-->";
                                _markupPos = 0;
                            }
                            break mode;

                        case PI_TARGET:
                            final String piTarget = _reader.getName();
                            final int piTargetLen = piTarget.length();
                            final int piTargetCharsToCopy = (piTargetLen - _textPos) < len - count ? piTargetLen - _textPos : len - count;
                            piTarget.getChars(_textPos, _textPos + piTargetCharsToCopy, cbuf, off + count);
                            count += piTargetCharsToCopy;
                            _textPos += piTargetCharsToCopy;
                            if (_textPos >= piTargetLen) {
                                _state = MARKUP;
                                _nextState = PI_DATA;
                                _markup = " ";
                                // _textPos is reset so that PI_DATA starts at the first char of
                                // getText().
                                _textPos = 0;
                                _markupPos = 0;
                            }
                            break mode;
                                
                        case PI_DATA:
                            // The data is copied unescaped, then closed with "?>".
                            final String piData = _reader.getText();
                            final int piDataLen = piData.length();
                            final int piDataCharsToCopy = (piDataLen - _textPos) < len - count ? piDataLen - _textPos : len - count;
                            piData.getChars(_textPos, _textPos + piDataCharsToCopy, cbuf, off + count);
                            count += piDataCharsToCopy;
                            _textPos += piDataCharsToCopy;
                            if (_textPos >= piDataLen) {
                                _state = MARKUP;
                                _nextState = FETCH;
                                _markup = "?>";
                                _markupPos = 0;
                            }
                            break mode;

                        case ATTRIBUTE_NAME:
                            // _attPos picks the attribute; it is raised only when that attribute's
                            // value is done.
                            final String attrName = _reader.getAttributeName(_attPos);
                            final int attNameLen = attrName.length();
                            final int charsToCopyAttrName = (attNameLen - _textPos) < len - count ? attNameLen - _textPos : len - count;
                            attrName.getChars(_textPos, _textPos + charsToCopyAttrName, cbuf, off + count);
                            count += charsToCopyAttrName;
                            _textPos += charsToCopyAttrName;
                            if (_textPos >= attNameLen) {
                                _state = MARKUP;
                                _nextState = ATTRIBUTE_VALUE;
                                // The opening quote of the value comes with "=", so the value
                                // state only has to add the closing quote.
                                _markup = "=\"";
                                _textPos = 0;
                                _markupPos = 0;
                            }
                            break mode;
        
                        case ATTRIBUTE_VALUE:
                            // The value is copied one char at a time so that special chars can be
                            // swapped for references. Each swap consumes the source char and hands
                            // over to MARKUP, which comes back here with _textPos past that char.
                            final String attrValue = _reader.getAttributeValue(_attPos);
                            final String entity = "&amp;";
                            final String lt = "&lt;";
                            final String dq = "&quot;";
                            chars = attrValue.toCharArray();
                            inner:
                                while (count < len && _textPos < chars.length)
                                {
                                    switch (chars[_textPos])
                                    {
                                        // Turning "&" and "<" into references keeps the value from
                                        // starting an entity or a tag, and turning '"' into &quot;
                                        // keeps it from ending the double-quoted value early.
                                        case '&':
                                            _state = MARKUP;
                                            _nextState = ATTRIBUTE_VALUE;
                                            _markup = entity;
                                            _textPos++;
                                            _markupPos = 0;
                                            break inner;
                                            
                                        case '<':
                                            _state = MARKUP;
                                            _nextState = ATTRIBUTE_VALUE;
                                            _markup = lt;
                                            _textPos++;
                                            _markupPos = 0;
                                            break inner;
                                            
                                        case '\"':
                                            _state = MARKUP;
                                            _nextState = ATTRIBUTE_VALUE;
                                            _markup = dq;
                                            _textPos++;
                                            _markupPos = 0;
                                            break inner;
                                            
                                        // Carriage return, line feed and tab are written as
                                        // character references because an XML parser normalizes a
                                        // literal one in an attribute value to a space, so the
                                        // value would not come back unchanged.
                                        case '\r':
                                            _state = MARKUP;
                                            _nextState = ATTRIBUTE_VALUE;
                                            _markup = "&#xD;";
                                            _textPos++;
                                            _markupPos = 0;
                                            break inner;
                                            
                                        case '\n':
                                            _state = MARKUP;
                                            _nextState = ATTRIBUTE_VALUE;
                                            _markup = "&#xA;";
                                            _textPos++;
                                            _markupPos = 0;
                                            break inner;
                                            
                                        case '\t':
                                            _state = MARKUP;
                                            _nextState = ATTRIBUTE_VALUE;
                                            _markup = "&#x9;";
                                            _textPos++;
                                            _markupPos = 0;
                                            break inner;
                                            
                                        default:
                                            // Ordinary chars are copied as they are; the while
                                            // condition keeps count below len.
                                            cbuf[off + count] = chars[_textPos];
                                            _textPos++;
                                            count++;
                                            break;
                                    }
                                    // Stops after a swap so that the queued reference is written
                                    // before any further chars of the value.
                                    if (_state == MARKUP)
                                    {
                                        break inner;
                                    }
                                }
                            // Only taken once the value is used up and no reference is pending; an
                            // empty value gets here at once, giving x="".
                            if (_state == ATTRIBUTE_VALUE && _textPos >= chars.length)
                            {
                                // Ends the value and picks the next attribute. Two attributes x
                                // and y give <a x="1" y="2">: the first closes with a quote and a
                                // space, the last with a quote and ">".
                                _attPos++;
                                if (_reader.getAttributeCount() > _attPos)
                                {
                                    _state = MARKUP;
                                    _nextState = ATTRIBUTE_NAME;
                                    _markup = "\" ";
                                    _textPos = 0;
                                    _markupPos = 0;
                                }
                                else
                                {
                                    _state = MARKUP;
                                    _markupPos = 0;
                                    _nextState = FETCH;
                                    _markup = "\">";
                                }
                            }
                            break mode;
                         
                        case CHARACTERS:
                            // text data will be escaped if necessary
                            chars = _reader.getText().toCharArray();
                            inner:
                                while (count < len && _textPos < chars.length)
                                {
                                    switch (chars[_textPos])
                                    {
                                        // Escaping "&" or "<" breaks any "]]" run, so the run
                                        // count is reset.
                                        case '&':
                                            _state = MARKUP;
                                            _nextState = CHARACTERS;
                                            _markup = "&amp;";
                                            _textPos++;
                                            _markupPos = 0;
                                            _bracketCount = 0;
                                            break inner;
                                            
                                        case '<':
                                            _state = MARKUP;
                                            _nextState = CHARACTERS;
                                            _markup = "&lt;";
                                            _textPos++;
                                            _markupPos = 0;
                                            _bracketCount = 0;
                                            break inner;
                                            
                                        // Two or more ']' before '>' escape it, so "a]]>" is
                                        // written as "a]]&gt;" while "a]>" stays as it is. The
                                        // count is a field, so "]]" at the end of one buffer and
                                        // ">" at the start of the next still escape.
                                        case '>':
                                            // only "]]>" needs the closing bracket escaped
                                            if (_bracketCount < 2)
                                            {
                                                // Fewer than two brackets precede it, so '>' is
                                                // copied as it is and the run ends.
                                                cbuf[off + count] = chars[_textPos];
                                                _textPos++;
                                                count++;
                                                _bracketCount = 0;
                                            }
                                            else
                                            {
                                                // At least two brackets precede it, so &gt; is
                                                // queued and the run ends.
                                                _state = MARKUP;
                                                _nextState = CHARACTERS;
                                                _markup = "&gt;";
                                                _textPos++;
                                                _markupPos = 0;
                                                _bracketCount = 0;
                                                break inner;
                                            }
                                            break;
                                            
                                        case ']':
                                            // The bracket itself is always copied unchanged; only
                                            // a later '>' depends on the count.
                                            cbuf[off + count] = chars[_textPos];
                                            _textPos++;
                                            count++;
                                            // Not capped, so longer runs also count: "]]]>" gives
                                            // "]]]&gt;".
                                            _bracketCount++;
                                            break;
       
                                        default:
                                           // Any other char ends a bracket run.
                                           cbuf[off + count] = chars[_textPos];
                                            _textPos++;
                                            count++;
                                            _bracketCount = 0;
                                            break;
                                    }
                                    // Stops after a swap so that the queued reference is written
                                    // next.
                                    if (_state == MARKUP)
                                    {
                                        break inner;
                                    }                                
                                }
                            // Once the text is used up, the next event is pulled. A trailing "&"
                            // first runs through MARKUP and comes back here with nothing left.
                            // _bracketCount is not reset here, so a run of ']' at the end of one
                            // text event still counts for the next one.
                            if (_state == CHARACTERS && _textPos >= chars.length)
                            {
                                _state = FETCH;
                            }
                            break mode;
                    }
                }
            }
            // A call that only reached the end of the document wrote nothing: that is the end too.
            if (count == 0 && len > 0 && _reader.current() == 7)
            {
                // Prevents a count of 0, which Reader callers do not treat as the end, so the end
                // is reported as -1 instead.
                count = -1;
            }
            // Traces only when the monitor is tracing at level 1 and this call wrote something.
            if ((_monitor != null) && _monitor.isTracing(1) && (count != -1))
            {
                // StringTokenizer drops the "\n" separators and skips empty tokens, so "a\n\nb" is
                // traced as two lines, "a" and "b".
                StringTokenizer tokenizer = new StringTokenizer(new String(cbuf, off, count), "\n");
                while (tokenizer.hasMoreTokens())
                {
                    _monitor.traceText(tokenizer.nextToken());
                }
            }
            // A count below len means the end was reached during this call.
            return count;
        }
        catch (ReaderException e)
        {
            // Reader.read can only throw IOException, so a ReaderException is wrapped with its
            // toString() text as the message.
            throw new IOException(e.toString());
        }
    }
}
