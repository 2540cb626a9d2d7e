/*
 * Wraps a StAX XMLStreamReader as a pull reader that reports node types as small integers (0
 * before the first node, 1 start element, 2 end element, 3 text, 4 comment, 5 processing
 * instruction, 6 entity reference, 7 end) and exposes namespace declarations as extra attributes
 * listed after the real ones. Each next() advances the stream and, on every start or end element,
 * pushes or pops the in-scope prefix bindings held in a PrefixMap. subtree() hands out a child
 * reader over the same stream and the same PrefixMap; while the child is open the parent's next()
 * and subtree() throw, and once the child steps past the end of its root element it unlocks the
 * parent and leaves it on that end element. Character-stream entities returned by an
 * EntityResolver are turned into byte streams by a nested InputStream adapter.
 */
package com.calnera.jsystem.xml.impl;

import com.calnera.jsystem.xml.ConfigurationException;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.ReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

@SuppressWarnings("unchecked")
public class ReaderImpl implements IReader {
    private static final String ERR_SUBTREE_NO_START_ELEMENT = "The reader is not positionned on a node of type START_ELEMENT";

    private static final String ERR_LOCK_BY_SUBTREE_READER = "The reader is locked by a subtree reader";

    private static final String ERR_NO_CURRENT_NODE = "No current node";

    /**
     * Stack of namespace bindings: _prefixToUris maps each prefix to the URIs bound to it,
     * innermost last, and _prefixes holds one list of declared prefixes per open element, so that
     * removePrefixes undoes exactly what the matching addPrefixes pushed. The empty prefix ""
     * stands for the default namespace.
     */
    class PrefixMap {
        private Map<String, List<String>> _prefixToUris;
        {
            _prefixToUris = new HashMap<String, List<String>>();
        }

        private List<List<String>> _prefixes;
        {
            _prefixes = new ArrayList<List<String>>();
        }

        public PrefixMap() {
        }

        /**
         * Must be called while the stream is on a START_ELEMENT. A null prefix, meaning a default
         * namespace declaration, is stored as "". An element with no declarations still pushes an
         * entry, so pushes and pops stay paired with start and end elements.
         */
        public void addPrefixes() throws ReaderException {
            try {
                int nbNamespace = _reader.getNamespaceCount();
                // The immutable empty list is used only when nbNamespace is 0, so the loop never
                // calls add on it.
                List<String> newPrefixes = nbNamespace > 0 ? new ArrayList<String>()
                        : Collections.EMPTY_LIST;
                for (int i = 0; i < nbNamespace; i++) {
                    String prefix = _reader.getNamespacePrefix(i);
                    if (prefix == null) {
                        prefix = "";
                    }
                    String uri = _reader.getNamespaceURI(i);
                    newPrefixes.add(prefix);
                    List<String> list = _prefixToUris.get(prefix);
                    if (list == null) {
                        list = new ArrayList<String>();
                        _prefixToUris.put(prefix, list);
                    }
                    list.add(uri);
                }
                _prefixes.add(newPrefixes);
            } catch (Throwable e) {
                throw new ReaderException(e);
            }
        }

        public void removePrefixes() {
            // Pops the innermost element's declarations. For each prefix it drops the innermost
            // URI, or removes the prefix outright when that was its only binding, so an outer
            // binding becomes visible again. Example: outer xmlns:a="u1" and inner xmlns:a="u2"
            // give [u1, u2]; popping the inner element leaves [u1].
            List<String> newPrefixes = _prefixes.remove(_prefixes.size() - 1);
            int size = newPrefixes.size();
            for (int i = 0; i < size; i++) {
                String prefix = newPrefixes.get(i);
                List<String> uris = _prefixToUris.get(prefix);
                if (uris.size() > 1) {
                    uris.remove(uris.size() - 1);
                } else {
                    _prefixToUris.remove(prefix);
                }
            }
        }

        /**
         * Builds a map from the prefixes declared on the innermost element to the URI each one is
         * currently bound to.
         */
        public Map<String, String> getPrefixes() {
            Map<String, String> ret = new HashMap<String, String>();
            List<String> newPrefixes = _prefixes.get(_prefixes.size() - 1);
            int size = newPrefixes.size();
            for (int i = 0; i < size; i++) {
                String prefix = newPrefixes.get(i);
                List<String> uris = _prefixToUris.get(prefix);
                ret.put(prefix, uris.get(uris.size() - 1));
            }
            return ret;
        }

        /**
         * Counts every distinct prefix in scope, not only those declared on the current element;
         * subtree readers at depth 1 report this many namespace attributes.
         */
        public int getPrefixCount() {
            return _prefixToUris.size();
        }

        /**
         * Indexes a fresh copy of the HashMap's key set, so positions follow the map's iteration
         * order and stay consistent between calls only while the map is unchanged.
         */
        public String getPrefix(int pos) {
            return new ArrayList<String>(_prefixToUris.keySet()).get(pos);
        }

        /**
         * The last URI in the list is the binding currently in effect for that prefix.
         */
        public String getUri(int pos) {
            List<String> uris = _prefixToUris.get(getPrefix(pos));
            return uris.get(uris.size() - 1);
        }
    }

    /**
     * Static and shared by all instances; it is filled once under the class lock. Event types
     * missing from the map, such as CDATA or SPACE, are skipped by next().
     */
    private static Map<Integer, Integer> _toNodeType;

    /**
     * Shared between a reader and every subtree reader made from it, so advancing one moves them
     * all.
     */
    private XMLStreamReader _reader;

    /**
     * Non-null only for subtree readers; set by subtree() right after construction.
     */
    private ReaderImpl _parent;

    /**
     * True while a subtree reader is open on this reader; it locks next() and subtree().
     */
    private boolean _hasChild;

    private int _currentType;

    /**
     * Element nesting as seen by this reader; for a subtree reader, 1 is the subtree's root
     * element and 0 after its end element means the subtree is finished.
     */
    private int _depth;

    private PrefixMap _prefixMap;

    /**
     * Recognises two property keys: "EntityResolver", a SAX resolver bridged to StAX, and
     * "CATEnableDTD", which turns on DTD support and external entities only when its value equals
     * Boolean.TRUE.
     */
    ReaderImpl(InputSource source, Map<String, EntityResolver> properties)
            throws ConfigurationException {
        // Maps StAX event types to the node types returned by this reader
        synchronized (ReaderImpl.class) {
            try {
                // The null check runs inside the class lock, so only the first constructor to get
                // there builds the shared map.
                if (_toNodeType == null) {
                    _toNodeType = new HashMap<Integer, Integer>();
                    _toNodeType.put(XMLStreamConstants.START_DOCUMENT, 0);
                    _toNodeType.put(XMLStreamConstants.CHARACTERS, 3);
                    _toNodeType.put(XMLStreamConstants.COMMENT, 4);
                    _toNodeType.put(XMLStreamConstants.END_ELEMENT, 2);
                    _toNodeType.put(XMLStreamConstants.ENTITY_REFERENCE, 6);
                    _toNodeType.put(XMLStreamConstants.PROCESSING_INSTRUCTION, 5);
                    _toNodeType.put(XMLStreamConstants.START_ELEMENT, 1);
                    _toNodeType.put(XMLStreamConstants.END_DOCUMENT, 7);
                }
            } catch (Throwable e) {
                throw new ConfigurationException(e);
            }
        }
        try {
            final EntityResolver resolver = properties.get("EntityResolver");
            XMLInputFactory factory = XMLInputFactory.newInstance();
            if (resolver != null) {
                factory.setProperty("javax.xml.stream.resolver",
                        new XMLResolver() {

                            @Override
                            public Object resolveEntity(String publicID,
                                    String systemID, String arg2, String arg3)
                                    throws XMLStreamException {
                                try {
                                    // Uses the SAX resolver's byte stream if it has one, otherwise
                                    // wraps its character stream; returns null when the resolver
                                    // gives no source or the source has neither stream.
                                    InputSource src = resolver.resolveEntity(
                                            publicID, systemID);
                                    if (src == null) {
                                        return null;
                                    }
                                    InputStream inputStream = src
                                            .getByteStream();
                                    if (inputStream != null) {
                                        return inputStream;
                                    }
                                    Reader reader = src.getCharacterStream();
                                    if (reader == null) {
                                        return null;
                                    }
                                    return new ReaderInputStream(reader);
                                } catch (Throwable e) {
                                    throw new XMLStreamException(e);
                                }
                            }

                        });
            }
            // Namespace awareness is needed for the prefix, URI and namespace-count calls that the
            // attribute methods depend on.
            factory.setProperty("javax.xml.stream.isNamespaceAware", Boolean.TRUE);
            factory.setProperty("javax.xml.stream.isSupportingExternalEntities",
                    Boolean.valueOf(Boolean.TRUE.equals(properties
                            .get("CATEnableDTD"))));
            factory.setProperty("javax.xml.stream.supportDTD", Boolean
                    .valueOf(Boolean.TRUE.equals(properties
                            .get("CATEnableDTD"))));
            factory.setProperty("javax.xml.stream.isValidating", Boolean.FALSE);
            // Input is taken from the byte stream first, then the character stream, and otherwise
            // the system ID is opened as a URL; a missing or malformed system ID ends up as a
            // ConfigurationException.
            if (source.getByteStream() != null) {
                _reader = factory.createXMLStreamReader(source.getSystemId(),
                        source.getByteStream());
            } else if (source.getCharacterStream() != null) {
                _reader = factory.createXMLStreamReader(source.getSystemId(),
                        source.getCharacterStream());
            } else {
                _reader = factory.createXMLStreamReader(source.getSystemId(),
                        new URL(source.getSystemId()).openStream());
            }
            _currentType = 0;
            _prefixMap = new PrefixMap();
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Used by subtree(): it shares the parent's stream and prefix map and starts at type 0, so its
     * first next() reports the parent's current start element.
     */
    ReaderImpl(XMLStreamReader read, PrefixMap prefixMap) {
        _currentType = 0;
        _reader = read;
        _prefixMap = prefixMap;
    }

    /**
     * Real attributes plus namespace declarations. At a subtree's root (depth 1) it counts all
     * prefixes in scope instead of those declared on the element, so the subtree sees inherited
     * bindings. Example: 2 attributes and 3 prefixes in scope give 5.
     */
    @Override
    public int getAttributeCount() throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            return _reader.getAttributeCount()
                    + (_parent != null && _depth == 1 ? _prefixMap.getPrefixCount()
                            : _reader.getNamespaceCount());
        } catch (Throwable e) {
            throw new ReaderException(e);
        }
    }

    /**
     * Indices 0 to attrNb-1 are real attributes, formatted as prefix:local; the next nsNb indices
     * are namespace declarations, formatted as xmlns:prefix or plain xmlns for the default.
     * Example: with attrNb 2, index 3 is declaration 1.
     */
    @Override
    public String getAttributeName(int index) throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            StringBuffer sb = new StringBuffer();
            int attrNb = _reader.getAttributeCount();
            int nsNb = _parent != null && _depth == 1 ? _prefixMap
                    .getPrefixCount() : _reader.getNamespaceCount();
            if (0 <= index && index < attrNb) {
                String prefix = _reader.getAttributePrefix(index);
                if (prefix != null && prefix.length() > 0) {
                    sb.append(prefix);
                    sb.append(":");
                }
                sb.append(_reader.getAttributeLocalName(index));
            } else if (0 <= index && index < attrNb + nsNb) {
                String prefix = _parent != null && _depth == 1 ? _prefixMap
                        .getPrefix(index - attrNb) : _reader
                        .getNamespacePrefix(index - attrNb);
                if (prefix != null && prefix.length() > 0) {
                    sb.append("xmlns:");
                    sb.append(prefix);
                } else {
                    sb.append("xmlns");
                }
            } else {
                // Out-of-range indices, negatives included, are wrapped in a ReaderException by
                // the catch below.
                throw new IndexOutOfBoundsException();
            }
            return sb.toString();
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * For a declaration the local name is its prefix, or "xmlns" for a default namespace
     * declaration.
     */
    @Override
    public String getAttributeLocalName(int index) throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            int attrNb = _reader.getAttributeCount();
            int nsNb = _parent != null && _depth == 1 ? _prefixMap
                    .getPrefixCount() : _reader.getNamespaceCount();
            if (0 <= index && index < attrNb) {
                return _reader.getAttributeLocalName(index);
            } else if (0 <= index && index < attrNb + nsNb) {
                String prefix = _parent != null && _depth == 1 ? _prefixMap
                        .getPrefix(index - attrNb) : _reader
                        .getNamespacePrefix(index - attrNb);
                return prefix == null || prefix.length() == 0 ? "xmlns"
                        : prefix;
            } else {
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * Declarations are reported in the XMLNS attribute namespace, as in DOM.
     */
    @Override
    public String getAttributeNamespaceUri(int index) throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            int attrNb = _reader.getAttributeCount();
            int nsNb = _parent != null && _depth == 1 ? _prefixMap
                    .getPrefixCount() : _reader.getNamespaceCount();
            if (0 <= index && index < attrNb) {
                return _reader.getAttributeNamespace(index);
            } else if (0 <= index && index < attrNb + nsNb) {
                return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
            } else {
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * Declarations get the prefix "xmlns", except a default declaration, which has none and
     * returns null.
     */
    @Override
    public String getAttributePrefix(int index) throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            int attrNb = _reader.getAttributeCount();
            int nsNb = _parent != null && _depth == 1 ? _prefixMap
                    .getPrefixCount() : _reader.getNamespaceCount();
            if (0 <= index && index < attrNb) {
                return _reader.getAttributePrefix(index);
            } else if (0 <= index && index < attrNb + nsNb) {
                String prefix = _parent != null && _depth == 1 ? _prefixMap
                        .getPrefix(index - attrNb) : _reader
                        .getNamespacePrefix(index - attrNb);
                return prefix == null || prefix.length() == 0 ? null
                        : XMLConstants.XMLNS_ATTRIBUTE;
            } else {
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * For a declaration the value is the bound namespace URI.
     */
    @Override
    public String getAttributeValue(int index) throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            int attrNb = _reader.getAttributeCount();
            int nsNb = _parent != null && _depth == 1 ? _prefixMap
                    .getPrefixCount() : _reader.getNamespaceCount();
            if (0 <= index && index < attrNb) {
                return _reader.getAttributeValue(index);
            } else if (0 <= index && index < attrNb + nsNb) {
                return _parent != null && _depth == 1 ? _prefixMap
                        .getUri(index - attrNb) : _reader
                        .getNamespaceURI(index - attrNb);
            } else {
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * A real attribute counts as defaulted when it did not appear in the document; declarations
     * never do.
     */
    @Override
    public boolean isAttributeDefault(int index) throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            int attrNb = _reader.getAttributeCount();
            int nsNb = _parent != null && _depth == 1 ? _prefixMap
                    .getPrefixCount() : _reader.getNamespaceCount();
            if (0 <= index && index < attrNb) {
                return !_reader.isAttributeSpecified(index);
            } else if (0 <= index && index < attrNb + nsNb) {
                return false;
            } else {
                throw new IndexOutOfBoundsException();
            }
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * For a processing instruction the name is its target; otherwise the qualified name, with the
     * prefix only when it is non-empty.
     */
    @Override
    public String getName() throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            if (_reader.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                return _reader.getPITarget();
            }
            StringBuffer sb = new StringBuffer();
            String prefix = _reader.getPrefix();
            if (prefix != null && prefix.length() > 0) {
                sb.append(prefix);
                sb.append(":");
            }
            sb.append(_reader.getLocalName());
            return sb.toString();
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    @Override
    public String getLocalName() throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            return _reader.getLocalName();
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    @Override
    public String getNamespaceUri() throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            return _reader.getNamespaceURI();
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    @Override
    public String getPrefix() throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            return _reader.getPrefix();
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * For a processing instruction the text is its data part.
     */
    @Override
    public String getText() throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            if (_reader.getEventType() == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                return _reader.getPIData();
            }
            return _reader.getText();
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * Copies up to max characters, starting from the beginning of the current text, into chars at
     * offset, and returns how many were copied.
     */
    @Override
    public int getText(char[] chars, int offset, int max)
            throws ReaderException {
        if (_currentType == 0 || _currentType == 7) {
            throw new ReaderException(ERR_NO_CURRENT_NODE);
        }
        try {
            return _reader.getTextCharacters(0, chars, offset, max);
        } catch (Throwable t) {
            throw new ReaderException(t);
        }
    }

    /**
     * Unlike the other accessors, this does not throw before the first node or after the end.
     */
    @Override
    public int current() throws ReaderException {
        return _currentType;
    }

    /**
     * Three paths: a fresh subtree reader reports its root without reading; an active reader pulls
     * stream events until one maps to a node type; a subtree reader back at depth 0 ends itself
     * and hands control back to the parent.
     */
    @Override
    public int next() throws ReaderException {
        if (_hasChild) {
            throw new ReaderException(ERR_LOCK_BY_SUBTREE_READER);
        }
        try {
            // The parent already consumed this start element and pushed its prefixes, so only the
            // type and depth change here.
            if (_parent != null && _currentType == 0) {
                _currentType = 1;
                _depth++;
            } else if (_parent == null || _depth != 0) {
                while (true) {
                    // At the end of the stream the last type is returned unchanged; after
                    // END_DOCUMENT that is 7.
                    if (!_reader.hasNext()) {
                        return _currentType;
                    }
                    int eventType = _reader.next();
                    if (eventType == XMLStreamConstants.START_ELEMENT) {
                        _depth++;
                        // Prefixes are pushed after the start element is read and popped as its
                        // end element is read, keeping the PrefixMap in step with the nesting.
                        _prefixMap.addPrefixes();
                    } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                        _depth--;
                        _prefixMap.removePrefixes();
                    }
                    Integer nodeType = _toNodeType.get(eventType);
                    if (nodeType != null) {
                        _currentType = nodeType;
                        break;
                    }
                }
            } else {
                // End of the subtree: unlock the parent, positioned on the end element
                _currentType = 7;
                _parent._hasChild = false;
                // The parent never saw the END_ELEMENT the child consumed, so its depth is lowered
                // here; the shared prefix map was already popped by the child.
                _parent._depth--;
                _parent._currentType = 2;
            }
            return _currentType;
        } catch (Throwable e) {
            throw new ReaderException(e);
        }
    }

    /**
     * Allowed only on a start element and only when no other subtree is open; the returned reader
     * locks this one until it reaches type 7.
     */
    @Override
    public IReader subtree() throws ReaderException {
        if (_hasChild) {
            throw new ReaderException(ERR_LOCK_BY_SUBTREE_READER);
        }
        if (_currentType != 1) {
            throw new ReaderException(ERR_SUBTREE_NO_START_ELEMENT);
        }
        final ReaderImpl reader = new ReaderImpl(_reader, _prefixMap);
        reader._parent = this;
        _hasChild = true;
        return reader;
    }

    /**
     * Reads the stream's current location and needs no current node, so it also works before the
     * first next().
     */
    @Override
    public int getColumn() throws ReaderException {
        try {
            return _reader.getLocation().getColumnNumber();
        } catch (Throwable e) {
            throw new ReaderException(e);
        }
    }

    @Override
    public int getLine() throws ReaderException {
        try {
            return _reader.getLocation().getLineNumber();
        } catch (Throwable e) {
            throw new ReaderException(e);
        }
    }

    /**
     * Calls next() until a start element matches both local name and namespace URI, and returns
     * false on reaching type 7. Null arguments and null values from the reader compare as "", so
     * passing a null uri matches an element in no namespace. Lock errors from next() propagate.
     */
    @Override
    public boolean gotoElement(String name, String uri) throws ReaderException {
        int type = 0;
        name = name != null ? name : "";
        uri = uri != null ? uri : "";
        while ((type = next()) != 7) {
            if (type == 1) {
                String n = getLocalName() != null ? getLocalName() : "";
                String u = getNamespaceUri() != null ? getNamespaceUri() : "";
                if (uri.equals(u) && name.equals(n)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns a character Reader into UTF-16 big-endian bytes, high byte first. buf starts holding
     * the byte order mark U+FEFF with bufEnd 1, so the first two bytes read are FE FF.
     */
    private static class ReaderInputStream extends java.io.InputStream {
        private Reader reader;

        private static final int BUF_SIZE = 4096;

        private char[] buf = new char[BUF_SIZE];

        private int bufIndex = 0;

        private int bufEnd = 1;

        /**
         * True when the high byte of buf[bufIndex] has been returned and its low byte is still
         * owed to the next read.
         */
        private boolean nibbled = false;

        public ReaderInputStream(Reader reader) {
            this.reader = reader;
            buf[0] = '\ufeff';
        }

        @Override
        public synchronized int read() throws IOException {
            // Pays the owed low byte and moves on to the next character.
            if (nibbled) {
                nibbled = false;
                int result = (buf[bufIndex++] & 0xff);
                return result;
            }
            // Refills the buffer when it is used up; a read of 0 characters simply loops again.
            while (bufIndex == bufEnd) {
                bufIndex = 0;
                bufEnd = reader.read(buf, 0, buf.length);
                if (bufEnd < 0) {
                    bufEnd = 0;
                    return -1;
                }
            }
            nibbled = true;
            // Returns the high byte, always in 0 to 255, and leaves the low byte owed.
            return buf[bufIndex] >> 8;
        }

        @Override
        public synchronized int read(byte b[], int off, int len)
                throws IOException {
            if (len <= 0) {
                return 0;
            }
            // total keeps the starting offset, so off - total is the number of bytes written.
            int total = off;
            while (true) {
                if (total == off) {
                    // Empty, need to initialise.
                    if (nibbled) {
                        nibbled = false;
                        if (b != null) {
                            b[off] = (byte) (buf[bufIndex] & 0xff);
                        }
                        ++off;
                        ++bufIndex;
                        --len;
                    }
                }
                while (len > 0) {
                    if (bufIndex == bufEnd) {
                        bufIndex = 0;
                        bufEnd = reader.read(buf, 0, buf.length);
                        if (bufEnd < 0) {
                            bufEnd = 0;
                            // At end of input, -1 is returned only if nothing was written in this
                            // call; otherwise the partial count is returned.
                            if (off == total) {
                                return -1;
                            } else {
                                break;
                            }
                        }
                        // A read of 0 characters ends the call with whatever was written so far.
                        if (bufEnd == 0) {
                            return off - total;
                        }
                    }
                    // Only one slot left: write the high byte and owe the low byte. Example: len 5
                    // writes two full characters (4 bytes), then the high byte of a third, and
                    // sets nibbled.
                    if (len == 1) {
                        if (b != null) {
                            b[off++] = (byte) (buf[bufIndex] >> 8);
                        } else {
                            ++off;
                        }
                        nibbled = true;
                        break;
                    }
                    // With a null array, bytes are counted but not stored.
                    if (b != null) {
                        b[off++] = (byte) (buf[bufIndex] >> 8);
                        b[off++] = (byte) (buf[bufIndex] & 0xff);
                    } else {
                        ++off;
                        ++off;
                    }
                    len -= 2;
                    ++bufIndex;
                }
                return off - total;
            }
        }

        /**
         * Closing the adapter closes the wrapped Reader.
         */
        @Override
        public synchronized void close() throws IOException {
            reader.close();
        }
    }
}
