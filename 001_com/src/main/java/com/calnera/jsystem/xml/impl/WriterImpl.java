/*
 * Serializes an XML 1.0 document to an IOutputSource as a series of write calls, checking
 * well-formedness as it goes and throwing NotWellFormedException when an item is misplaced or
 * malformed. Start tags are deferred: writeStartElement pushes a StackElement and raises a flag,
 * and writeAttribute collects attributes in a set. The next content, child or end call then
 * flushes the tag as either <name ...> or <name .../>. Each stack entry carries the element's name
 * and a URI-to-prefix map, which is shared with its ancestors until a new binding forces a copy. A
 * bit-flag state field enforces call order: the declaration only before any element and only once,
 * the doctype only right after the declaration, and nothing after writeEndDocument.
 */
package com.calnera.jsystem.xml.impl;

import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.IOutputSource;
import com.calnera.jsystem.xml.IWriter;
import com.calnera.jsystem.xml.NotWellFormedException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

/**
 * An XML 1.0 writer implementation.
 *
 */
public class WriterImpl implements IWriter
{
    /**
     * Destination for every encoded byte; all output reaches it through _write.
     */
    private IOutputSource           _outputSource;
    /**
     * One level of indentation, built in the constructor from CATIndentation copies of
     * CATIndentationCharacter. When it is empty, _indent adds no line breaks and whitespace-only
     * character data is kept.
     */
    private String                  _indentation = "";
    /**
     * Used by _indent, before the doctype and after the end of the document; the constructor
     * accepts only "\n" or "\r\n".
     */
    private String                  _lineSeparator = "\n";
    /**
     * Read from CATSortAttributes before _attributes is created, because it chooses a TreeSet,
     * which writes attributes in qualified-name order, over a HashSet.
     */
    private boolean                 _sortAttributes;
    /**
     * Serves twice: as the encoding pseudo-attribute in the declaration and as the charset _write
     * encodes with. Null or empty means UTF-8 with no encoding attribute.
     */
    private String                  _encoding;
    /**
     * One StackElement per open element, innermost on top; its size is the current depth that
     * drives indentation.
     */
    private Stack<StackElement>     _stack;
    /**
     * Bit set of the flags below, read and changed only through _isTrue, _isFalse, _setTrue and
     * _setFalse.
     */
    private int                     _state;
    /**
     * Attributes of the pending start tag, not yet written; writeAttribute fills it and
     * _flushStartTag empties it once the tag is output.
     */
    private Set<Attribute>          _attributes;

    /**
     * Distinct powers of two, so each flag is an independent bit of _state; ELEMENT_START_ONSTACK
     * marks a start tag that is on the stack but not yet written.
     */
    private static final int        CAN_WRITE_DECLARATION   = 1;
    private static final int        ELEMENT_START_ONSTACK   = 2;
    private static final int        DOCUMENT_CLOSED         = 4;
    private static final int        CAN_WRITE_DOCTYPE       = 8;
    private static final int        DOCUMENT_OPEN           = 16;

    /**
     * Reserved namespace names; writeAttribute maps them to the xmlns and xml prefixes and rejects
     * those prefixes with any other URI.
     */
    private static final String NS_URI        = "http://www.w3.org/2000/xmlns/";
    private static final String XML_URI       = "http://www.w3.org/XML/1998/namespace";

    private static final String ERR_CDATA_INVALID           = "Illegal sequence ']]>' in CDATA section.";
    private static final String ERR_PI_INVALID_DATA         = "Invalid characters in processing instruction data.";
    private static final String ERR_PI_XML                  = "Illegal processing instruction target.";
    private static final String ERR_INVALID_COMMENT         = "Illegal sequence '--' in comment.";
    private static final String ERR_ATTRIBUTE_DEFINED       = "Attribute already defined.";
    private static final String ERR_XMLSPACE_VALUE          = "Invalid value for attribute xml:space.";
    private static final String ERR_XMLNS_PREFIX            = "xmlns prefix is reserved for xml namespaces.";
    private static final String ERR_XML_PREFIX              = "the xml prefix is reserved.";
    /**
     * The constructor appends the offending option's name to this prefix.
     */
    private static final String ERR_INVALID_VALUE           = "Invalid value for option ";
    private static final String ERR_DECLARATION             = "Cannot write the XML declaration.";
    private static final String ERR_DOCTYPE                 = "Cannot write the document type.";
    private static final String ERR_NO_PREFIX_DEFINED       = "No defined prefix for uri.";
    private static final String ERR_DOCUMENT_CLOSED         = "The document has already been closed.";
    private static final String ERR_NO_CURRENT_ELEMENT      = "No current element.";
    private static final String ERR_NO_DOCUMENT             = "No open document.";
    private static final String ERR_INVALID_NAME            = "Invalid name.";
    private static final String ERR_INVALID_NCNAME          = "Invalid ncname.";
    private static final String ERR_INVALID_PUBID           = "Invalid public id.";
    private static final String ERR_INVALID_CHARS           = "Invalid XML characters.";
    private static final String ERR_INVALID_SYSTEMID        = "Invalid system id.";
    private static final String ERR_INVALID_CHARACTER_ENTITY= "Invalid character entity.";

    /**
     * Constructs the writer object.
     *
     * @param source IOutputSource that this instance of writer will write into.
     * @param options A Map containing desired options.
     */

    public WriterImpl(IOutputSource source, Map options) throws ConfigurationException
    {
        // With null options every default stays: no indentation, "\n" separators, unsorted
        // attributes and UTF-8 output.
        if (options != null)
        {
            char indentationCharacter = ' ';
            int indentation = 0;

            // Each option is read in its own try, so a wrong type (a ClassCastException from the
            // cast) or a rejected value is rethrown as a ConfigurationException naming that
            // option.
            try
            {
                Integer indentationI = (Integer) options.get("CATIndentation");

                if (indentationI != null)
                {
                    indentation = indentationI.intValue();
                    // Zero is allowed and means no pretty-printing.
                    if (indentation < 0)
                    {
                        throw new IllegalArgumentException("Negative indentation not allowed.");
                    }
                }
            }
            catch (Throwable t)
            {
                throw new ConfigurationException(ERR_INVALID_VALUE + "CATIndentation.", t);
            }

            try
            {
                Character indentationCharacterC = (Character) options.get("CATIndentationCharacter");

                if (indentationCharacterC != null)
                {
                    indentationCharacter = indentationCharacterC.charValue();
                }
            }
            catch (Throwable t)
            {
                throw new ConfigurationException(ERR_INVALID_VALUE + "CATIndentationCharacter.", t);
            }

            try
            {
                Boolean sortAttributes = (Boolean) options.get("CATSortAttributes");

                if (sortAttributes != null)
                {
                    _sortAttributes = sortAttributes.booleanValue();
                }
            }
            catch (Throwable t)
            {
                throw new ConfigurationException(ERR_INVALID_VALUE + "CATSortAttributes.", t);
            }

            try
            {
                // Not checked here; _write passes it to String.getBytes, which throws
                // UnsupportedEncodingException, an IOException, for an unknown name.
                _encoding = (String) options.get("CATEncoding");
            }
            catch (Throwable t)
            {
                throw new ConfigurationException(ERR_INVALID_VALUE + "CATEncoding.", t);
            }

            try
            {
                //
                // Only "\n" (Unix) and "\r\n" (DOS) are accepted.
                //
                String lineSeparator = (String) options.get("CATLineSeparator");

                if (lineSeparator != null)
                {
                    if ("\n".equals(lineSeparator) || "\r\n".equals(lineSeparator))
                    {
                        _lineSeparator = lineSeparator;
                    }
                    else
                    {
                        throw new IllegalArgumentException("Invalid line separator.");
                    }
                }
            }
            catch (Throwable t)
            {
                throw new ConfigurationException(ERR_INVALID_VALUE + "CATLineSeparator.", t);
            }

            // Example: CATIndentation 2 with CATIndentationCharacter '\t' gives "\t\t"; with
            // indentation 0 the array is empty and _indentation is "".
            char[] chars = new char[indentation];

            for (int i = 0; i < indentation; i++)
            {
                chars[i] = indentationCharacter;
            }

            _indentation = new String(chars);
        }

        _outputSource = source;
        _stack = new Stack<StackElement>();
        // This must come after option parsing, since _sortAttributes is only known now. A TreeSet
        // detects duplicates through Attribute.compareTo, a HashSet through equals and hashCode.
        _attributes = _sortAttributes ? new TreeSet<Attribute>() : new HashSet<Attribute>();
        // Only the declaration flag starts true; DOCUMENT_OPEN waits for writeStartDocument.
        _setTrue(CAN_WRITE_DECLARATION);
    }

    /*
        Utility class used to store info about the current element.
     */
    private static class StackElement
    {
        /**
         * Prefix bindings in scope for this element, possibly the same map object as its parent's.
         * writeStartElement copies it before adding a binding, so popping an element restores the
         * parent's bindings without undoing anything.
         */
        private Map _uriToPrefixMap;
        private String _localName;
        private String _uri;
        /**
         * True until the element gets any child or text. If the start tag is flushed while this is
         * still true, the tag is closed with "/>" and writeEndElement writes no end tag.
         */
        private boolean _isEmpty;
        /**
         * Stays true while only writeCharacters or writeRawXml have added content; writeEndElement
         * then puts the end tag straight after the text, with no line break or indentation.
         */
        private boolean _containsJustText;

        public StackElement(String localName, String uri, Map uriToPrefixMap)
        {
            _localName = localName;
            _uri = uri;
            _uriToPrefixMap = uriToPrefixMap;
            _isEmpty = true;
            _containsJustText = true;
        }

        String getUri()
        {
            return _uri;
        }

        Map getPrefixes()
        {
            return _uriToPrefixMap;
        }

        boolean isEmpty()
        {
            return _isEmpty;
        }

        void setEmpty(boolean isEmpty)
        {
            _isEmpty = isEmpty;
        }

        boolean containsJustText()
        {
            return _containsJustText;
        }

        void setContainsJustText(boolean containsText)
        {
            _containsJustText = containsText;
        }

        /**
         * The prefix comes from the in-scope map and is not stored on the element. For uri "urn:x"
         * bound to "x" and local name "a" this gives "x:a"; with no uri it gives just "a".
         */
        String getQualifiedName()
        {
            StringBuffer qName = new StringBuffer();

            if (_uriToPrefixMap != null && _uri != null)
            {
                qName.append(_uriToPrefixMap.get(_uri));
                qName.append(":");
            }

            qName.append(_localName);

            return qName.toString();
        }

        /**
         * Debug form such as [{urn:x}x:a {urn:x=x}]; the braced part is left out for an element in
         * no namespace.
         */
        public String toString()
        {
            StringBuffer str = new StringBuffer();

            str.append("[");

            if (_uri != null)
            {
                str.append("{");
                str.append(_uri);
                str.append("}");
                str.append(getQualifiedName());
            }

            str.append(" ");
            str.append(_uriToPrefixMap.toString());
            str.append("]");

            return str.toString();
        }
    };

    /*
       Once defined, an Attribute object is immutable.
    */
    private static class Attribute implements Comparable<Attribute>
    {
        private String _localName;
        private String _uri;
        private String _prefix;
        private String _value;

        public Attribute(String localName, String uri, String prefix, String value)
        {
            _localName = localName;
            _uri = uri;
            _prefix = prefix;
            _value = value;
        }

        String getLocalName()
        {
            return _localName;
        }

        String getUri()
        {
            return _uri;
        }

        String getValue()
        {
            return _value;
        }

        String getQualifiedName()
        {
            StringBuffer qName = new StringBuffer();

            if (_prefix != null)
            {
                qName.append(_prefix);
                qName.append(":");
            }

            qName.append(_localName);

            return qName.toString();
        }

        /**
         * Equality and hashCode use only the local name and prefix, so writeAttribute's duplicate
         * check rejects a second attribute with the same qualified name whatever its URI or value.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof Attribute)
            {
                Attribute attr = (Attribute) obj;

                return _localName.equals(attr._localName) && (_prefix == null ? attr._prefix == null : _prefix.equals(attr._prefix));
            }

            return false;
        }

        public int hashCode()
        {
            return _localName.hashCode() ^ (_prefix != null ? _prefix.hashCode() : 1);
        }

        /**
         * Orders by qualified name, so when sorting is on, "a", "b:a" and "x" are written in that
         * string order; in a TreeSet this ordering also decides what counts as a duplicate.
         */
        public int compareTo(Attribute other)
        {
            return getQualifiedName().compareTo(other.getQualifiedName());
        }
    };


    /**
     * See IWriter.writeStartDocument.
     */

    public void writeStartDocument(boolean useStandalone) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Fails once any element has started or a declaration has already been written, since both
        // clear this flag.
        if (_isFalse(CAN_WRITE_DECLARATION))
        {
            throw new NotWellFormedException(ERR_DECLARATION);
        }

        StringBuffer decl = new StringBuffer();

        // Example: with CATEncoding "ISO-8859-1" and useStandalone true this builds <?xml
        // version="1.0" encoding="ISO-8859-1" standalone="yes" ?>.
        decl.append("<?xml version=\"1.0\"");

        if (_encoding != null && _encoding.length() > 0)
        {
            decl.append(" encoding=\"");
            decl.append(_encoding);
            decl.append("\"");
        }

        if (useStandalone)
        {
            decl.append(" standalone=\"yes\"");
        }

        decl.append(" ?>");

        // Written without a trailing line separator; the doctype, and the first start tag when
        // indentation is on, begin with the separator themselves.
        _write(decl.toString());
        // Opening the document enables a doctype and is what later lets writeEndDocument run.
        _setFalse(CAN_WRITE_DECLARATION);
        _setTrue(CAN_WRITE_DOCTYPE);
        _setTrue(DOCUMENT_OPEN);
    }


    /**
     * See IWriter.writeStartElement.
     */

    public void writeStartElement(String localName) throws NotWellFormedException, IOException
    {
        // No URI gives an element in no namespace, written with its bare local name.
        writeStartElement(localName, null);
    }


    /**
     * See IWriter.writeStartElement.
     */

    public void writeStartElement(String localName, String uri) throws NotWellFormedException, IOException
    {
        String prefix = null;

        if (uri != null)
        {
            Map prefixes = _getCurrentPrefixes();

            // The URI must already be bound on the current element or an ancestor through the
            // three-argument overload; at root level there is no map, so any URI fails.
            if (prefixes == null || (prefix = (String) prefixes.get(uri)) == null)
            {
                throw new NotWellFormedException(ERR_NO_PREFIX_DEFINED);
            }
        }

        // The looked-up prefix equals the bound one, so the three-argument call makes no new copy
        // of the map.
        writeStartElement(localName, uri, prefix);
    }


    /**
     * See IWriter.writeStartElement.
     */

    public void writeStartElement(String localName, String uri, String prefix) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        //
        // Ensure that the new name is valid.
        //

        _ensureValidName(localName);
        // Validated before the stack or output changes, so a rejected name leaves the writer as it
        // was.
        _ensureValidNCName(prefix);

        //
        // Mark the current element as not empty.
        //

        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            // This must happen before _flushStartTag, so that the parent's pending start tag ends
            // in ">" rather than "/>".
            top.setEmpty(false);
            top.setContainsJustText(false);
        }

        //
        // Ensure that the start tag of the current element is complete.
        //

        _flushStartTag();

        //
        // Update the mapping from URI's to Prefixes.
        // The Prefixes mapping is copied on demand in order to conserve heap space.
        //

        Map uriToPrefixMap = _getCurrentPrefixes();

        // At root level a fresh map is made, and the binding is recorded even when the prefix is
        // null.
        if (uriToPrefixMap == null)
        {
            uriToPrefixMap = new HashMap();

            // Recording a binding writes nothing; an xmlns declaration has to be written
            // separately with writeAttribute and the URI NS_URI.
            if (uri != null)
            {
                uriToPrefixMap.put(uri, prefix);
            }
        }
        else if (uri != null && prefix != null && !prefix.equals(uriToPrefixMap.get(uri)))
        {
            // Copy-on-write: the parent keeps its own map. For example, if the parent maps urn:x
            // to x and the child binds it to y, the child gets a copy with y, and after the child
            // ends the parent still sees x.
            uriToPrefixMap = copyMap(uriToPrefixMap);
            uriToPrefixMap.put(uri, prefix);
        }


        //
        // Mark the current element on the stack.
        //

        StackElement newElement = new StackElement(localName, uri, uriToPrefixMap);
        // The start tag is not written yet; it stays pending so attributes can still be added.
        _stack.push(newElement);


        //
        // Set the new element start state.
        //

        _setTrue(ELEMENT_START_ONSTACK);
        // Once an element has started, neither a declaration nor a doctype may follow.
        _setFalse(CAN_WRITE_DECLARATION);
        _setFalse(CAN_WRITE_DOCTYPE);
    }


    /**
     * See IWriter.writeAttribute.
     */

    public void writeAttribute(String localName, String value) throws NotWellFormedException, IOException
    {
        // An attribute in no namespace; _flushStartTag writes it with its local name only.
        writeAttribute(localName, value, null);
    }


    /**
     * See IWriter.writeAttribute.
     */

    public void writeAttribute(String localName, String value, String uri) throws NotWellFormedException, IOException
    {
        String prefix = null;

        if (uri != null)
        {
            // The reserved namespaces get fixed prefixes without needing a binding. Example:
            // writeAttribute("p", "urn:x", NS_URI) yields xmlns:p="urn:x" in the start tag.
            if (NS_URI.equals(uri))
            {
                prefix = "xmlns";
            }
            else if (XML_URI.equals(uri))
            {
                prefix = "xml";
            }
            else
            {
                // Any other URI needs a prefix bound on the current element or an ancestor.
                Map prefixes = _getCurrentPrefixes();

                if (prefixes == null || (prefix = (String) prefixes.get(uri)) == null)
                {
                    throw new NotWellFormedException(ERR_NO_PREFIX_DEFINED);
                }
            }
        }

        writeAttribute(localName, value, uri, prefix);
    }


    /**
     * See IWriter.writeAttribute.
     */

    public void writeAttribute(String localName, String value, String uri, String prefix) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Attributes are accepted only while a start tag is pending, that is after
        // writeStartElement and before any content, child or end call flushes it.
        if (_isFalse(ELEMENT_START_ONSTACK))
        {
            throw new NotWellFormedException(ERR_NO_CURRENT_ELEMENT);
        }


        if ("xmlns".equals(prefix) && !NS_URI.equals(uri))
        {
            throw new NotWellFormedException(ERR_XMLNS_PREFIX);
        }

        if ("xml".equals(prefix) && !XML_URI.equals(uri))
        {
            throw new NotWellFormedException(ERR_XML_PREFIX);
        }

        Attribute attr = new Attribute(localName, uri, prefix, value);

        // getQualifiedName joins prefix and local name, so only prefix xml with local name space
        // reaches this value check.
        if (attr.getQualifiedName().equals("xml:space") && !"preserve".equals(value) && !"default".equals(value))
        {
            throw new NotWellFormedException(ERR_XMLSPACE_VALUE);
        }

        // The duplicate check runs before the name checks, so a repeated name is reported as
        // already defined even if it is also invalid.
        if (_attributes.contains(attr))
        {
            throw new NotWellFormedException(ERR_ATTRIBUTE_DEFINED);
        }

        _ensureValidName(localName);
        _ensureValidNCName(prefix);
        _ensureValidChars(value);

        // Held, not written; the value is escaped only when _flushStartTag emits the tag.
        _attributes.add(attr);
    }


    /**
     * See IWriter.writeProcessingInstruction.
     */

    public void writeProcessingInstruction(String target, String data) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        _ensureValidName(target);

        // The comparison ignores case, so "XML" and "Xml" are refused as well.
        if (target.equalsIgnoreCase("xml"))
        {
            throw new NotWellFormedException(ERR_PI_XML);
        }

        // "?>" in the data would close the instruction early.
        if (data.indexOf("?>") != -1)
        {
            throw new NotWellFormedException(ERR_PI_INVALID_DATA);
        }

        // Also allowed outside any element, in which case no element state changes.
        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            top.setEmpty(false);
            top.setContainsJustText(false);
        }

        _ensureValidChars(data);
        _flushStartTag();

        StringBuffer pi = new StringBuffer();

        // Indented at the current depth, the same level a child element's start tag would get.
        pi.append(_indent(_stack.size()));
        pi.append("<?");
        pi.append(target);
        pi.append(" ");
        pi.append(data);
        // The result is <?target data ?>, with a space before the closing "?>".
        pi.append(" ?>");

        _write(pi.toString());
    }


    /**
     * See IWriter.writeComment.
     */

    public void writeComment(String data) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // "--" may not occur inside an XML comment, nor "-" just before its closing "-->".
        if (data.indexOf("--") != -1 || data.endsWith("-"))
        {
            throw new NotWellFormedException(ERR_INVALID_COMMENT);
        }

        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            top.setEmpty(false);
            top.setContainsJustText(false);
        }

        _ensureValidChars(data);
        _flushStartTag();

        StringBuffer comment = new StringBuffer();

        // Like a processing instruction, it goes on its own indented line when indentation is on
        // and is also allowed outside the root.
        comment.append(_indent(_stack.size()));
        comment.append("<!--");
        comment.append(data);
        comment.append("-->");

        _write(comment.toString());
    }

    /**
     * See IWriter.writeDocumentType.
     */
    public void writeDocumentType(String rootName, String publicID, String systemID, String internalSubset) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Allowed only after writeStartDocument, before the first element, and only once, since
        // this method clears the flag.
        if (_isFalse(CAN_WRITE_DOCTYPE))
        {
            throw new NotWellFormedException(ERR_DOCTYPE);
        }

        // A public ID needs a system ID; both are written inside double quotes, so a quote in the
        // system ID is rejected.
        if (publicID != null && (systemID == null || systemID.indexOf('"') != -1))
        {
            throw new NotWellFormedException(ERR_INVALID_SYSTEMID);
        }

        // The same quote check for a system ID given alone.
        if ((systemID != null) && systemID.indexOf('"') != -1)
        {
            throw new NotWellFormedException(ERR_INVALID_SYSTEMID);
        }

        _ensureValidName(rootName);

        StringBuffer doctype = new StringBuffer();

        // Always starts a new line, with or without indentation, since it follows the declaration.
        doctype.append(_lineSeparator);
        doctype.append("<!DOCTYPE ");
        doctype.append(rootName);

        // Example: rootName "r", publicID "p", systemID "s" gives <!DOCTYPE r PUBLIC "p" "s">;
        // with only systemID "s" it gives <!DOCTYPE r SYSTEM "s">.
        if (publicID != null)
        {
            doctype.append(" PUBLIC \"");
            _ensureValidPubid(publicID);
            doctype.append(publicID);
            doctype.append("\" \"");
            doctype.append(systemID);
            doctype.append("\"");
        }
        else if (systemID != null)
        {
            doctype.append(" SYSTEM \"");
            doctype.append(systemID);
            doctype.append("\"");
        }

        // The internal subset is copied between the brackets as given, with no checks or escaping.
        if (internalSubset != null)
        {
            doctype.append(" [");
            doctype.append(internalSubset);
            doctype.append("]");
        }

        doctype.append(">");


        _write(doctype.toString());
        _setFalse(CAN_WRITE_DOCTYPE);
    }


    /**
     * See IWriter.writeCData.
     */

    public void writeCData(String data) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        if (data.indexOf("]]>") != -1)
        {
            throw new NotWellFormedException(ERR_CDATA_INVALID);
        }

        // Unlike comments and processing instructions, CDATA needs an open element.
        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            top.setEmpty(false);
            top.setContainsJustText(false);
        }
        else
        {
            throw new NotWellFormedException(ERR_NO_CURRENT_ELEMENT);
        }

        _ensureValidChars(data);
        _flushStartTag();

        StringBuffer cdata = new StringBuffer();

        cdata.append(_indent(_stack.size()));
        cdata.append("<![CDATA[");
        cdata.append(data);
        cdata.append("]]>");

        _write(cdata.toString());
    }


    /**
     * See IWriter.writeCharacters.
     */

    public void writeCharacters(String data) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Text needs an open element. Unlike the other content methods, this one leaves
        // containsJustText alone, so an element holding only text ends on the same line, as in
        // <a>text</a>.
        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            top.setEmpty(false);
            _ensureValidChars(data);

            // With indentation on, whitespace-only text is dropped below, but the element is
            // already marked non-empty, so writeStartElement("a"), writeCharacters(" "),
            // writeEndElement() gives <a></a> rather than <a/>.
            _flushStartTag();

            //
            // Remove the character data if its just a sequence of whitespaces.
            //

            if (_indentation.length() == 0 || !_isWhiteSpace(data))
            {
                // & is escaped first so that the &lt; and ]]&gt; produced next are not escaped
                // again. "]]>" is rewritten because it may not appear in content. For example,
                // a<b&c becomes a&lt;b&amp;c.
                _write(_replaceAll(_replaceAll(_replaceAll(data, "&", "&amp;"), "<", "&lt;"), "]]>", "]]&gt;"));
            }
        }
        else
        {
            throw new NotWellFormedException(ERR_NO_CURRENT_ELEMENT);
        }

    }


    /**
     * See IWriter.writeEntityReference.
     */

    public void writeEntityReference(String name) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        _ensureValidName(name);

        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            top.setEmpty(false);
            top.setContainsJustText(false);
        }

        _flushStartTag();

        StringBuffer entity = new StringBuffer();

        // Written inline as &name; with no indentation; the name is not checked against any
        // declared entity.
        entity.append("&");
        entity.append(name);
        entity.append(";");

        _write(entity.toString());
    }


    /**
     * See IWriter.writeCharacterEntity.
     */

    public void writeCharacterEntity(int data) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Accepts the Unicode code point range, less zero and the surrogates that no character
        // reference may name, and writes it in lower-case hex: 169 becomes &#xa9;.
        if (data < 1 || data > 0x10FFFF || (data >= 0xD800 && data <= 0xDFFF))
        {
            throw new NotWellFormedException(ERR_INVALID_CHARACTER_ENTITY);
        }

        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();

            top.setEmpty(false);
            top.setContainsJustText(false);
        }

        _flushStartTag();

        StringBuffer entity = new StringBuffer();

        entity.append("&#x");
        // Integer.toHexString gives lower-case digits with no leading zeros, so 10 becomes &#xa;.
        entity.append(Integer.toHexString(data));
        entity.append(";");

        _write(entity.toString());
    }



    /**
     * See IWriter.writeEndDocument.
     *
     * 1/ ends all open start tags until we get to the root element.
     * 2/ sets the state to DOCUMENT_CLOSED so that no further output is allowed on this instance.
     */

    public void writeEndDocument() throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Requires writeStartDocument to have been called; a document begun directly with
        // writeStartElement cannot be ended here.
        if (_isFalse(DOCUMENT_OPEN))
        {
            throw new NotWellFormedException(ERR_NO_DOCUMENT);
        }

        // Closes every open element innermost first; the first writeEndElement also flushes any
        // pending start tag.
        while (_stack.size() > 0)
        {
            writeEndElement();
        }

        // After a final line separator, DOCUMENT_CLOSED makes every write method throw from then
        // on.
        _write(_lineSeparator);
        _setTrue(DOCUMENT_CLOSED);
    }


    /**
     * See IWriter.writeEndElement.
     */

    public void writeEndElement() throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        //
        // If the stack is empty, there is no current element to be ended.
        //

        if (_stack.empty())
        {
            throw new NotWellFormedException(ERR_NO_CURRENT_ELEMENT);
        }

        // Flushing an element still marked empty writes it as <name/>, which is why no end tag
        // follows below. Example: writeStartElement("a") then writeEndElement() gives <a/>.
        _flushStartTag();

        //
        // If element is empty, we have already closed the tag.
        //

        StackElement element = _stack.pop();

        if (!element.isEmpty())
        {
            StringBuffer endTag = new StringBuffer();

            if (!element.containsJustText())
            {
                // After the pop, the stack size equals the depth the start tag was indented with
                // (_stack.size() - 1 at flush time), so the start and end tags line up.
                endTag.append(_indent(_stack.size()));
            }

            endTag.append("</");
            // The qualified name comes from the element's own prefix map, so the end tag gets the
            // same prefix as its start tag.
            endTag.append(element.getQualifiedName());
            endTag.append(">");

            _write(endTag.toString());
        }
    }

    /**
     * See IWriter.writeRawXml.
     */
    public void writeRawXml(String data) throws NotWellFormedException, IOException
    {
        if (_isTrue(DOCUMENT_CLOSED))
        {
            throw new NotWellFormedException(ERR_DOCUMENT_CLOSED);
        }

        // Marks the element non-empty but keeps containsJustText. The data is checked only for
        // legal characters, then written as given, with no escaping, indentation or checks on its
        // markup.
        if (_stack.size() > 0)
        {
            StackElement top = _stack.peek();
            top.setEmpty(false);
        }

        _ensureValidChars(data);
        _flushStartTag();
        _write(data);
    }

    /**
     * Retrieves the mapping from URIs to Prefixes that will be used for attributes and declarations.
     *
     */

    private Map _getCurrentPrefixes()
    {
        // Null at root level, which callers treat as no bindings.
        return _stack.empty() ? null : _stack.peek().getPrefixes();
    }


    /**
     * Finishes writing the start tag of the current element.
     */

    private void _flushStartTag() throws IOException
    {
        // Does nothing unless a start tag is pending, so every content method can call it
        // unconditionally.
        if (_isTrue(ELEMENT_START_ONSTACK))
        {
            StringBuffer tag = new StringBuffer();

            // The pending element is already on the stack, hence the depth of size minus one.
            tag.append(_indent(_stack.size() - 1));
            tag.append("<");

            StackElement top = _stack.peek();

            tag.append(top.getQualifiedName());

            if (_attributes.size() > 0)
            {
                for (Iterator it = _attributes.iterator(); it.hasNext();)
                {
                    tag.append(" ");

                    Attribute attr = (Attribute) it.next();

                    // _equals treats null and "" as the same namespace. Only an attribute in no
                    // namespace is written without a prefix; an unprefixed attribute never takes
                    // the element's namespace.
                    if (_equals(null, attr.getUri()))
                    {
                        tag.append(attr.getLocalName());
                    }
                    else
                    {
                        tag.append(attr.getQualifiedName());
                    }

                    // The value is escaped with & first, so the & of the entities added afterwards
                    // is not escaped again: a<"b becomes a&lt;&quot;b. Tab, CR and LF go out as
                    // character references because a parser would turn them into spaces inside an
                    // attribute value.
                    tag.append("=\"");

                    //
                    // Replace &,",<,\r,\n,\t with &amp;, &quot;, &lt;, &#xD;, &#xA;, &#x9; respectively.
                    //

                    tag.append(_replaceAll(_replaceAll(_replaceAll(_replaceAll(_replaceAll(_replaceAll(attr.getValue(), "&", "&amp;"),
                            "\"", "&quot;"), "<", "&lt;"), "\r", "&#xD;"), "\n", "&#xA;"), "\t", "&#x9;"));

                    tag.append("\"");
                }

                // Cleared so the next element starts with no attributes and no duplicates left
                // over from this one.
                _attributes.clear();
            }

            // Content and child calls mark the element non-empty before flushing, so a flush from
            // writeEndElement on an element with no content is what produces "/>".
            if (top.isEmpty())
            {
                tag.append("/>");
            }
            else
            {
                tag.append(">");
            }

            _write(tag.toString());
            _setFalse(ELEMENT_START_ONSTACK);
        }
    }


    /**
     * Builds a string containing the appropriate indentation as well as the line separator.
     */

    private String _indent(int depth)
    {
        StringBuffer indentation = new StringBuffer();

        // Example: with _indentation "  " and depth 2 this returns the line separator followed by
        // four spaces; with no indentation it returns "" at any depth, keeping the output on one
        // line.
        if (_indentation.length() > 0)
        {
            indentation.append(_lineSeparator);

            for (int i = 0; i < depth; i++)
            {
                indentation.append(_indentation);
            }
        }

        return indentation.toString();
    }

    /**
     * Returns true if the state variable contains the specified flag.
     */
    private boolean _isTrue(int flag)
    {
        return ((_state & flag) != 0);
    }

    /**
     * Returns true if the state variable does not contain the specified flag.
     */
    private boolean _isFalse(int flag)
    {
        return !_isTrue(flag);
    }

    /**
     * Sets the specified flag to true in the state variable.
     */
    private void _setTrue(int flag)
    {
        _state |= flag;
    }

    /**
     * Sets the specified flag to false in the state variable.
     */
    private void _setFalse(int flag)
    {
        // ~flag clears just that bit and keeps the others.
        _state &= ~flag;
    }


    /**
     * Replaces every occurence of <substring> in <string> with <with>.
     */
    private static String _replaceAll(String string, String substring, String with)
    {
        //
        // Create a character buffer for the result of the replace operation.
        //

        StringBuffer result = new StringBuffer();
        int index;
        int start = 0;

        // substring must not be empty, because indexOf of "" matches at start and start would
        // never advance. For example, ("a&b&", "&", "&amp;") gives "a&amp;b&amp;".
        while ((index = string.indexOf(substring, start)) != -1)
        {
            //
            // On the left side, only append the substring of <string> that is not
            // already included in the previous pass through the while loop.
            //
            if (start != index)
            {
                result.append(string.substring(start, index));
            }

            //
            // Append the replacement string.
            //

            result.append(with);


            //
            // Point to the char immediately after the last occurrence and continue searching.
            //
            start = index + substring.length();
        }


        //
        // No more instances of <substring> found. Append the right part of the string and return
        // the result to the caller.
        //
        if (start < string.length())
        {
            result.append(string.substring(start));
        }
        return result.toString();
    }

    public static boolean _isWhiteSpace(String data)
    {
        // Character.isWhitespace also counts characters such as form feed, and an empty string
        // counts as whitespace.
        int length = data.length();
        for (int index = 0; index < length; index++)
        {
            if (!Character.isWhitespace(data.charAt(index)))
            {
                return false;
            }
        }

        return true;
    }

    private void _ensureValidName(String name) throws NotWellFormedException
    {
        // Each _ensure method turns a false result from the XMLTokens check into a
        // NotWellFormedException with its own message.
        if (!XMLTokens.isValidName(name))
        {
            throw new NotWellFormedException(ERR_INVALID_NAME);
        }
    }

    private void _ensureValidNCName(String name) throws NotWellFormedException
    {
        if (!XMLTokens.isValidNCName(name))
        {
            throw new NotWellFormedException(ERR_INVALID_NCNAME);
        }
    }

    private void _ensureValidPubid(String pubid) throws NotWellFormedException
    {
        if (!XMLTokens.isValidPubid(pubid))
        {
            throw new NotWellFormedException(ERR_INVALID_PUBID);
        }
    }

    private void _ensureValidChars(String value) throws NotWellFormedException
    {
        if (!XMLTokens.isValidXmlValue(value))
        {
            throw new NotWellFormedException(ERR_INVALID_CHARS);
        }
    }

    /*
      Write buffered data to the output. To save on heap space, this method is called as often
      as possible in order to minimize the number of Strings held in memory.
    */
    private void _write(String data) throws IOException
    {
        byte[] array;

        // Each call encodes the whole string at once and passes it straight to the output source;
        // nothing is buffered here. "UTF8" is a charset name Java accepts for UTF-8.
        if (_encoding == null ||
                _encoding.length() == 0 ||
                _encoding.equals("UTF-8"))
        {
            array = data.getBytes("UTF8");
        }
        else
        {
            // String.getBytes throws UnsupportedEncodingException, an IOException, for an unknown
            // name; it propagates out of the public write methods.
            array = data.getBytes(_encoding);
        }

        _outputSource.write(array, 0, array.length);
    }


    private static Map copyMap(Map src)
    {
        // A shallow copy into a new HashMap, so later puts on the copy leave the source map, still
        // held by the parent element, unchanged.
        HashMap map = new HashMap();

        for (Iterator it = src.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();

            map.put(entry.getKey(), entry.getValue());
        }

        return map;
    }

    private static boolean _equals(String s1, String s2)
    {
        // Null and "" count as equal: _equals(null, "") and _equals("", null) are true, while
        // _equals(null, "a") is false.
        if (s1 == null)
        {
            return s2 == null || s2.length() == 0;
        }
        else if (s2 == null)
        {
            return s1.length() == 0;
        }

        return s1.equals(s2);
    }

}
