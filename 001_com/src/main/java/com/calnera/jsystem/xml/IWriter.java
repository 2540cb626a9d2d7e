/*
 * Callers make these calls in document order: start the document, nest start and end elements with
 * their attributes and content, then end the document. IOException comes from the output.
 */
package com.calnera.jsystem.xml;

import java.io.IOException;

/**
 * A streaming XML 1.0 writer that refuses to write what would not be well formed.
 */
public interface IWriter
{
    void writeStartDocument(boolean useStandalone) throws NotWellFormedException, IOException;

    /**
     * In the FactoryImpl writer, names are checked against the XML name rules, so a leading digit
     * or combining mark, or a space, is refused.
     */
    void writeStartElement(String localName) throws NotWellFormedException, IOException;

    void writeStartElement(String localName, String uri) throws NotWellFormedException, IOException;

    void writeStartElement(String localName, String uri, String prefix) throws NotWellFormedException, IOException;

    /**
     * Attributes follow the writeStartElement they belong to. In the FactoryImpl writer, passing
     * the xmlns namespace URI as uri declares the local name as a prefix bound to the value.
     */
    void writeAttribute(String localName, String value) throws NotWellFormedException, IOException;

    void writeAttribute(String localName, String value, String uri) throws NotWellFormedException, IOException;

    void writeAttribute(String localName, String value, String uri, String prefix) throws NotWellFormedException, IOException;

    void writeProcessingInstruction(String target, String data) throws NotWellFormedException, IOException;

    void writeComment(String data) throws NotWellFormedException, IOException;

    void writeDocumentType(String rootName, String publicID, String systemID, String internalSubset) throws NotWellFormedException, IOException;

    void writeCData(String data) throws NotWellFormedException, IOException;

    void writeCharacters(String data) throws NotWellFormedException, IOException;

    void writeEntityReference(String name) throws NotWellFormedException, IOException;

    void writeCharacterEntity(int data) throws NotWellFormedException, IOException;

    void writeEndDocument() throws NotWellFormedException, IOException;

    /**
     * In the FactoryImpl writer, this throws NotWellFormedException once writeEndDocument has run.
     */
    void writeEndElement() throws NotWellFormedException, IOException;

    void writeRawXml(String data) throws NotWellFormedException, IOException;
}
