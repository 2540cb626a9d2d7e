package com.calnera.jsystem.xml;

/**
 * A forward-only XML pull reader. next returns the type of the node it moves to: 0 before the
 * first node, 1 start element, 2 end element, 3 text, 4 comment, 5 processing instruction,
 * 6 entity reference, 7 end of document.
 */
public interface IReader
{
    int getAttributeCount() throws ReaderException;

    String getAttributeName(int index) throws ReaderException;

    String getAttributeLocalName(int index) throws ReaderException;

    String getAttributeNamespaceUri(int index) throws ReaderException;

    String getAttributePrefix(int index) throws ReaderException;

    String getAttributeValue(int index) throws ReaderException;

    boolean isAttributeDefault(int index) throws ReaderException;

    String getName() throws ReaderException;

    String getLocalName() throws ReaderException;

    String getNamespaceUri() throws ReaderException;

    String getPrefix() throws ReaderException;

    String getText() throws ReaderException;

    int getText(char[] chars, int offset, int max) throws ReaderException;

    int current() throws ReaderException;

    int next() throws ReaderException;

    /**
     * Returns a reader over the current element and its content. This reader is locked until the
     * subtree reader reaches its end.
     */
    IReader subtree() throws ReaderException;

    int getColumn() throws ReaderException;

    int getLine() throws ReaderException;

    /**
     * Moves to the next start element with this local name and namespace URI.
     * @return false when the end is reached first
     */
    boolean gotoElement(String name, String uri) throws ReaderException;
}
