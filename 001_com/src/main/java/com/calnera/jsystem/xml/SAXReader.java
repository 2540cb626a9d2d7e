/*
 * Wraps a JAXP-built SAX parser that is created lazily and dropped whenever the validation
 * settings change. Each feature and property is applied to the current parser at once, so an
 * unknown name fails there. It is also recorded in insertion order and replayed into each rebuilt
 * parser. Handlers are kept here and handed to the parser at the start of each parse, so they can
 * change between parses.
 */
package com.calnera.jsystem.xml;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * A reusable, namespace-aware SAX2 reader over JAXP. Features and properties are checked when
 * they are set and are kept across parses. Preloaded schemas validate every later parse, as in
 * XMLReader.
 */
public class SAXReader implements org.xml.sax.XMLReader
{
    /**
     * The JAXP property that names the schema language for a validating parser when no Schema
     * object is given.
     */
    private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    private ValidationType _validationType = ValidationType.NONE;
    private Schema _schema;
    /**
     * In these replay maps, a name set twice keeps its first position and its latest value.
     */
    private Map<String, Boolean> _features = new LinkedHashMap<String, Boolean>();
    private Map<String, Object> _properties = new LinkedHashMap<String, Object>();
    private ContentHandler _contentHandler;
    private DTDHandler _dtdHandler;
    private EntityResolver _entityResolver;
    private ErrorHandler _errorHandler;
    /**
     * Built on first use and dropped when the validation settings change.
     */
    private org.xml.sax.XMLReader _reader;

    private org.xml.sax.XMLReader reader() throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // The factory settings below are fixed when the parser is created, which is why
        // setValidationType and preloadSchemas drop the parser instead of adjusting it.
        if (_reader == null)
        {
            try
            {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                // A loaded schema is set whatever the validation type is, and setValidating is
                // then left at its default.
                if (_schema != null)
                {
                    factory.setSchema(_schema);
                }
                else
                {
                    factory.setValidating(_validationType != ValidationType.NONE);
                }
                _reader = factory.newSAXParser().getXMLReader();
            }
            catch (SAXNotRecognizedException | SAXNotSupportedException e)
            {
                // SAX configuration exceptions pass through unchanged; any other failure, such as
                // a parser configuration error, becomes SAXNotSupportedException carrying its
                // toString text.
                throw e;
            }
            catch (Exception e)
            {
                throw new SAXNotSupportedException(e.toString());
            }
            // For XSD validation without a Schema object, the parser validates and this property
            // selects W3C XML Schema instead of DTD.
            if (_schema == null && _validationType == ValidationType.XSD)
            {
                _reader.setProperty(SCHEMA_LANGUAGE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
            }
            // The replay comes after the schema-language property, so a caller-set property of
            // that name wins.
            for (Map.Entry<String, Boolean> feature : _features.entrySet())
            {
                _reader.setFeature(feature.getKey(), feature.getValue());
            }
            for (Map.Entry<String, Object> property : _properties.entrySet())
            {
                _reader.setProperty(property.getKey(), property.getValue());
            }
        }
        return _reader;
    }

    /**
     * Sets how later parses validate. With preloaded schemas, XSD validation uses them.
     */
    public void setValidationType(ValidationType validationType)
    {
        // Recorded features and properties stay, and they are replayed into the new parser.
        _validationType = validationType;
        _reader = null;
    }

    /**
     * Loads the schemas whose URLs are the local parts of the QNames; they validate every later
     * parse.
     */
    public void preloadSchemas(QName[] schemas) throws IOException, SAXException
    {
        // If the schema fails to load, the exception leaves the previous schema and parser in
        // place.
        _schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(XMLReader.toSources(schemas));
        _reader = null;
    }

    public void parse(InputSource input) throws IOException, SAXException
    {
        // Handlers, null ones included, are set on every parse, so the latest setter calls always
        // apply.
        org.xml.sax.XMLReader reader = reader();
        reader.setContentHandler(_contentHandler);
        reader.setDTDHandler(_dtdHandler);
        reader.setEntityResolver(_entityResolver);
        reader.setErrorHandler(_errorHandler);
        reader.parse(input);
    }

    public void parse(String systemId) throws IOException, SAXException
    {
        parse(new InputSource(systemId));
    }

    public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // The parser is built first if needed, so this can also throw configuration errors.
        return reader().getFeature(name);
    }

    public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // Applying the feature before recording it means a rejected name never reaches the replay
        // map.
        reader().setFeature(name, value);
        _features.put(name, value);
    }

    public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        return reader().getProperty(name);
    }

    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException
    {
        reader().setProperty(name, value);
        _properties.put(name, value);
    }

    public ContentHandler getContentHandler()
    {
        return _contentHandler;
    }

    public void setContentHandler(ContentHandler handler)
    {
        _contentHandler = handler;
    }

    public DTDHandler getDTDHandler()
    {
        return _dtdHandler;
    }

    public void setDTDHandler(DTDHandler handler)
    {
        _dtdHandler = handler;
    }

    public EntityResolver getEntityResolver()
    {
        return _entityResolver;
    }

    public void setEntityResolver(EntityResolver resolver)
    {
        _entityResolver = resolver;
    }

    public ErrorHandler getErrorHandler()
    {
        return _errorHandler;
    }

    public void setErrorHandler(ErrorHandler handler)
    {
        _errorHandler = handler;
    }
}
