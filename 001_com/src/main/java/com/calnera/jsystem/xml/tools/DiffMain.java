/*
 * Compares two XML documents, called from the command line or by other code: each input is parsed
 * with SAX into a list of recorded events, then the two lists are walked in step and the first
 * pair that does not match is reported. The constructor turns the arguments into Options and two
 * InputSources. run() builds one DiffHandler per input through createReader, parses both inputs
 * fully, and uses _getNextEvent to skip ignored events and merge adjacent text before each
 * compare. The status is 0 for equal documents or a help request, 1 for a difference or any
 * failure inside run, and 2 for bad arguments.
 */
package com.calnera.jsystem.xml.tools;

import com.calnera.jsystem.xml.PlatformErrorUtils;
import com.calnera.jsystem.xml.SAXReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to compare 2 XML files.
 */
public class DiffMain {

    /**
     * Each option name must be followed by a separate argument, "true" or "false", which getValue
     * checks.
     */
    private static final String OPT_IGNORE_WHITESPACE = "-whitespace";
    private static final String OPT_IGNORE_COMMENT = "-comment";
    private static final String OPT_IGNORE_XMLNS = "-xmlns";
    private static final String OPT_IGNORE_PREFIX = "-prefix";
    private static final String OPT_IGNORE_CDATA = "-cdata";
    private static final String OPT_HELP = "-h";
	private static final String USAGE =
		"java com.lanvebex.xmltools.xmldiff.DiffMain (option)* (option=value)* <path1> <path2>\n"
        + "Does an XML diff of 2 files. Possible options are:\n"
        + "\t" + OPT_HELP + " Print this help message\n"
        + "\t" + OPT_IGNORE_WHITESPACE + " ignore white space (default is true)\n"
        + "\t" + OPT_IGNORE_PREFIX + " files can use a different choice of prefix (default is true)\n"
        + "\t" + OPT_IGNORE_COMMENT + " ignore XML comments (default is true)\n"
        + "\t" + OPT_IGNORE_CDATA + " consider text in CDATA section as regular text (default is true)\n"
        + "\t" + OPT_IGNORE_XMLNS + " ignore redundant xmlns attributes (default is true)\n";

	/**
	 * Built by toInputSource; their system ids label the lines of the difference report.
	 */
	private InputSource _path1;
	private InputSource _path2;
    private Options _options = new Options();
    /**
     * Static, so every instance shares it; main2 returns whatever value it holds when the
     * constructor or run finishes or throws.
     */
    private static int _status;
	
	/**
	 * Class constructor
     * @param args options followed by two file paths, URLs or input sources
	 */
	public DiffMain(Object[] args) throws IOException { 

        // Defaults
        _options.ignoreCData = true;
        _options.ignoreComments = true;
        _options.ignoreNsAttributes = true;
        _options.ignorePrefix = true;
        _options.ignoreWhiteSpace = true;

        // Help is looked for anywhere in the arguments before any other check, so -h wins even
        // when the paths are missing; main2 prints the thrown message with USAGE, and _status is
        // still 0 at that point.
        for (int i = 0; i < args.length; i++)
        {
            if (OPT_HELP.equals(args[i]))
            {
                throw new java.lang.RuntimeException("Usage:");
            }
        }

        // Set before validation so that any later argument error makes main2 return 2; the result
        // of run replaces it only once construction has succeeded.
        _status = 2;
        if (args.length < 2)
        {
            throw new java.lang.IllegalArgumentException("Missing input files");
        }

        // Parse options
        for (int i = 0; i < args.length-2; i++)
        {
            // Only arguments before the last two are scanned as options, and each option consumes
            // the next argument as its value; e.g. {"-comment", "a", "b"} takes "a" as the value
            // and fails in getValue.
            if (OPT_IGNORE_WHITESPACE.equals(args[i]))
            {
                _options.ignoreWhiteSpace = getValue(args[++i], OPT_IGNORE_WHITESPACE);
            }
            else if (OPT_IGNORE_COMMENT.equals(args[i]))
            {
                _options.ignoreComments = getValue(args[++i], OPT_IGNORE_COMMENT);
            }
            else if (OPT_IGNORE_XMLNS.equals(args[i]))
            {
                _options.ignoreNsAttributes = getValue(args[++i], OPT_IGNORE_XMLNS);
            }
            else if (OPT_IGNORE_PREFIX.equals(args[i]))
            {
                _options.ignorePrefix = getValue(args[++i], OPT_IGNORE_PREFIX);
            }
            else if (OPT_IGNORE_CDATA.equals(args[i]))
            {
                _options.ignoreCData = getValue(args[++i], OPT_IGNORE_CDATA);
            }
            else
            {
                throw new java.lang.IllegalArgumentException("Unknown option: " + args[i]);
            }
        }
        // The last two arguments are always taken as the inputs, whatever the options consumed.
        _path1 = toInputSource(args[args.length-2]);
        _path2 = toInputSource(args[args.length-1]);
	}
    
    /**
     * A String is turned into a URL by PlatformErrorUtils.toUrl, and its external form becomes the
     * system id, so the parser opens it itself; an InputSource, which only direct callers of the
     * constructor can pass, is used as given.
     */
    private static InputSource toInputSource(Object source)
        throws IOException
    {
        if (source instanceof String)
        {
            return new InputSource(PlatformErrorUtils.toUrl((String)source).toExternalForm());
        }
        else if (source instanceof InputSource)
        {
            return (InputSource)source;
        }
        else
        {
            throw new java.lang.IllegalArgumentException("Invalid input: " + source);
        }
    }

    /**
     * Accepts exactly the lowercase strings "true" and "false"; anything else, such as "TRUE" or
     * null, throws with the option named in the message.
     */
    private static boolean getValue(Object value, Object option)
    {
        if ("true".equals(value))
            return true;
        else if ("false".equals(value))
            return false;
		throw new java.lang.IllegalArgumentException("Invalid value: " + value + " for option:" + option);
    }

    /**
     * Each reader gets its own DiffHandler writing into the given list, registered as content,
     * error and lexical handler and as entity resolver. Namespace processing and
     * namespace-prefixes are requested, so that under the SAX features elements carry URIs and
     * local names and xmlns declarations appear among the attributes.
     */
    private SAXReader createReader(List<SAXEvent> events)
        throws SAXNotRecognizedException, SAXNotSupportedException
    {
        SAXReader reader = new SAXReader();
        DiffHandler handler = new DiffHandler(events, _options);
        reader.setContentHandler(handler);
        reader.setErrorHandler(handler);
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        reader.setEntityResolver(handler);
        return reader;
    }

	//-------------------------------------------------------------------------
	// main()
	//-------------------------------------------------------------------------
	
    public static void main(String[] args)
    {
        // System.exit ends the JVM, so callers that need the status without exiting should use
        // main2.
        System.exit(main2(args));
    }
	public static int main2(String[] args)
    {
        // Reset because _status is static and may still hold the result of an earlier call.
        _status = 0;
        try
        {
            _status = new DiffMain(args).run();
        }
        catch (Throwable e)
        {
            // Every error, including the help request, is printed on standard output, followed by
            // the usage text.
            System.out.println(e.getMessage());
            System.out.println(USAGE);
        }
        return _status;
    }

	//-------------------------------------------------------------------------
	// run()
	//-------------------------------------------------------------------------

	public int run() {
        // 0 means equal; set to 1 on the first difference or on any exception while parsing or
        // comparing.
        int result = 0;
        long start = System.currentTimeMillis();
        try
        {
            // Parse
            List<SAXEvent> events1 = new ArrayList<SAXEvent>();
            SAXReader reader1 = createReader(events1);
            List<SAXEvent> events2 = new ArrayList<SAXEvent>();
            SAXReader reader2 = createReader(events2);
            // Both documents are parsed completely into memory before any comparison, so a parse
            // error in either one aborts the run through the catch below.
            reader1.parse(_path1);
            reader2.parse(_path2);

            // Compare
            EventIterator it1 = new EventIterator();
            EventIterator it2 = new EventIterator();
            boolean cont = true;
            while (cont)
            {
                // Each pass advances both iterators by one logical event after skipping and
                // merging, so the raw positions in the two lists can drift apart while the
                // documents still compare equal.
                _getNextEvent(_options, events1, it1);
                _getNextEvent(_options, events2, it2);
                if (it1.nextEvent == null || it2.nextEvent == null) // One stream has ended
                {
                    if (it1.nextEvent == null && it2.nextEvent == null) // Both are terminated
                    {
                        cont = false;
                    }
                    else
                    {
                        System.out.println("Files are different:");
                        // The side whose iterator is not null has events left over; e.g. if file 1
                        // ends first, it1.nextEvent is null and the message says path 2 contains
                        // more nodes than path 1.
                        System.out.println((it1.nextEvent == null ? _path2.getSystemId() : _path1.getSystemId()) +
                                " contains more XML nodes than " + (it1.nextEvent == null ? _path1.getSystemId() : _path2.getSystemId()));
                        cont = false;
                        result = 1;
                    }
                }
                else if (!it1.nextEvent.compare(it2.nextEvent, _options))
                {
                    // EndCDataEvent, EndElementEvent and PiEvent first check the class of the
                    // other event, so events of different kinds do not match. Each location is
                    // printed as system id, then line and column from the parser's locator, then
                    // the event's description.
                    System.out.println("Files are different:");
                    System.out.println(_path1.getSystemId() + "(" + it1.nextEvent.getLine() + ", " + it1.nextEvent.getColumn() + " : " + it1.nextEvent.getDescription());
                    System.out.println(_path2.getSystemId() + "(" + it2.nextEvent.getLine() + ", " + it2.nextEvent.getColumn() + " : " + it2.nextEvent.getDescription());
                    cont = false;
                    result = 1;
                }
            }
        }
        catch(Throwable ex)
        {
            System.out.println(ex.getMessage());
            result = 1;
        }
        finally
        {
            long end = System.currentTimeMillis();
            // The timing goes to standard error, apart from the report on standard output, and is
            // printed even when parsing fails.
            System.err.println("Ellapsed: " + (end-start) + " ms");
        }
		return result;
	}

    /**
     * Cursor into one event list: index is the next position to read, and nextEvent is the last
     * logical event produced, or null once the list is used up.
     */
    static class EventIterator
    {
        SAXEvent nextEvent;
        int index;
    }

    /**
     * Depending on the options, skips comments, CDATA markers and whitespace-only text, and lets a
     * text event absorb the text events after it, stepping over ignored comments and CDATA
     * markers. Example with ignoreComments and ignoreCData set: [text "a", comment, text "b",
     * start element] read from index 0 gives one text event "ab" at the line and column of "a",
     * and leaves index at 3, the start element.
     */
    private void _getNextEvent(Options options, List<SAXEvent> events, EventIterator it)
    {
        // Coalesce contiguous character data nodes. Also, ignore comments, CData sections
        int size = events.size();
        while (it.index < size)
        {
            SAXEvent event = events.get(it.index);
            it.index++;
            // Whitespace is tested only on the text event that would start a run; whitespace text
            // met during the look-ahead is appended, not dropped.
            if ((options.ignoreComments && event.getClass() == CommentEvent.class)
                || (options.ignoreCData && (event.getClass() == StartCDataEvent.class || event.getClass() == EndCDataEvent.class))
                || (options.ignoreWhiteSpace && (event.getClass() == CharactersEvent.class && ((CharactersEvent)event).isWhiteSpace())))
            {
                continue;
            }
            if (event.getClass() == CharactersEvent.class)
            {
                // look ahead to collect all character nodes
                int index = it.index;
                // This first pass only measures how far the run reaches, so a lone text event can
                // be returned as it is without building a new one.
                while (index < size)
                {
                    SAXEvent nextEvent = events.get(index);
                    if ((options.ignoreComments && nextEvent.getClass() == CommentEvent.class)
                            || (options.ignoreCData && (nextEvent.getClass() == StartCDataEvent.class || nextEvent.getClass() == EndCDataEvent.class)))
                    {
                        index++;
                        continue;
                    }
                    if (nextEvent.getClass() != CharactersEvent.class)
                    {
                        break;
                    }
                    index++;
                }
                // Equal indexes mean the very next event is neither text nor skippable. If only
                // skipped events follow before a non-text event, index has moved past them, so the
                // merge below still runs: it yields the same text but advances past those events.
                if (index == it.index)
                {
                    it.nextEvent = event;
                    return;
                }
                StringBuffer buf = new StringBuffer(((CharactersEvent)event).getData());
                index = it.index;
                while (index < size)
                {
                    SAXEvent nextEvent = events.get(index);
                    if ((options.ignoreComments && nextEvent.getClass() == CommentEvent.class)
                            || (options.ignoreCData && (nextEvent.getClass() == StartCDataEvent.class || nextEvent.getClass() == EndCDataEvent.class)))
                    {
                        index++;
                        continue;
                    }
                    if (nextEvent.getClass() != CharactersEvent.class)
                    {
                        break;
                    }
                    buf.append(((CharactersEvent)nextEvent).getData());
                    index++;
                }
                // The cursor moves past everything merged or skipped, so the next call starts at
                // the event that ended the run.
                it.index = index;
                it.nextEvent = new CharactersEvent(buf.toString(), event.getLine(), event.getColumn());
                return;
            }
            it.nextEvent = event;
            return;
        }
        // Reached only when no events are left, which run treats as the end of that document.
        it.nextEvent = null;
    }

    /**
     * Handler
     */
    private static class DiffHandler
        extends DefaultHandler
        implements LexicalHandler
    {
        /**
         * The list created in run for one input; each recording callback appends one event in
         * document order.
         */
        private List<SAXEvent> _events;
        private Options _options;
        /**
         * Set by the parser through setDocumentLocator; every recorded event reads the current
         * line and column from it, so it must be set before the first content or lexical callback.
         */
        private Locator _locator;

        DiffHandler(List<SAXEvent> events, Options options)
        {
            _events = events;
            _options = options;
        }

        // LexicalHandler
        public void comment(char[] ch, int start, int length) throws SAXException {
            _events.add(new CommentEvent(new String(ch, start, length), _locator.getLineNumber(), _locator.getColumnNumber()));
        }

        public void endCDATA() throws SAXException {
            _events.add(new EndCDataEvent(_locator.getLineNumber(), _locator.getColumnNumber()));
        }

        /**
         * DTD and entity boundaries produce no events, so they never take part in the comparison.
         */
        public void endDTD() throws SAXException {
        }

        public void endEntity(String s) throws SAXException {
        }

        public void startCDATA() throws SAXException {
            _events.add(new StartCDataEvent(_locator.getLineNumber(), _locator.getColumnNumber()));
        }

        public void startDTD(String s, String s1, String s2) throws SAXException {
        }

        public void startEntity(String s) throws SAXException {
        }

        // ContentHandler
        public void characters(char[] chars, int offset, int length) throws SAXException {
            // Parsers may split one text node over several characters calls; _getNextEvent merges
            // such adjacent events before comparing.
            _events.add(new CharactersEvent(new String(chars, offset, length), _locator.getLineNumber(), _locator.getColumnNumber()));
        }

        public void endElement(String uri, String localName, String name) throws SAXException {
            _events.add(new EndElementEvent(uri, localName, name, _locator.getLineNumber(), _locator.getColumnNumber()));
        }

        public void processingInstruction(String target, String data) throws SAXException {
            _events.add(new PiEvent(target, data, _locator.getLineNumber(), _locator.getColumnNumber()));
        }

        public void setDocumentLocator(Locator locator) {
            _locator = locator;
        }

        public void startDocument() throws SAXException {
            // Clears anything left in the list, so each parse starts from an empty event sequence.
            _events.clear();
        }

        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Besides the attributes, StartElementEvent is the only event given the options when
            // it is built.
            _events.add(new StartElementEvent(_options, uri, localName, name, attributes, _locator.getLineNumber(), _locator.getColumnNumber()));
        }

        // EntityResolver: external entities are replaced by empty content
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // Every external entity, including an external DTD subset, is read as empty, so no
            // such resource is fetched and its content never reaches the event list.
            return new InputSource(new StringReader(""));
        }

    }
}
