package com.calnera.jsystem.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLReader
{
	public static final String TRACE = "JXMLParser";

    private DocumentBuilderFactory _builderFactory;
	private Document _document;
    static final Logger logger = LoggerFactory.getLogger(XMLReader.class);
    /**
     * Shared by all instances and created once, under the class lock, in the constructor.
     */
    private static SchemaFactory _schemaFactory;
    private EntityResolver _resolver;
    private static final String SCHEMA_LANGUAGE_FEATURE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    /**
     * Construct the XmlReader object
     */
    public XMLReader()
    {
        // A creation failure is logged at trace only and leaves the factory null, so the next
        // construction tries again.
        synchronized(XMLReader.class)
        {
            if (_schemaFactory == null)
            {
                try
                {
                    _schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                }
                catch (Throwable t)
                {
                   if(logger.isTraceEnabled())
                   {
                   	logger.trace("{}", ErrorUtils.toString(t));
                   }
                }
            }
           	// Create a factory which will be used to create the parsers as needed
            try
            {
            	// The inner catch lets namespace awareness still be set when the parser rejects
            	// one of these feature names.
            	try
            	{
            		_builderFactory = DocumentBuilderFactory.newInstance();
            		// disable XInclude 
            		_builderFactory.setXIncludeAware(false);            		
            		// disable external entities
            		_builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            		_builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            	}
            	catch(Throwable t)
            	{
            		if(logger.isTraceEnabled())
            		{
            			logger.trace(ErrorUtils.toString(t));
            		}
            	}
            	_builderFactory.setNamespaceAware(true);
				
            }
            catch(Throwable t)
            {
            	if (logger.isTraceEnabled())
               {
               	logger.trace(ErrorUtils.toString(t));
               }
            }
        }
    }

	/**
	 * Get validation type
	 * @return ValidationType
	 * @see ValidationType
	 */
	public ValidationType getValidationType()
	{
		ValidationType validationType = null;

	    // Schemas given to preloadSchemas are not reported here. That path turns validating off,
	    // so this returns NONE.
	    if (!_builderFactory.isValidating())
		{
			validationType = ValidationType.NONE;
		}
	    else
	    {
	    	// A validating factory with the schemaLanguage attribute set means XSD; with it unset,
	    	// DTD.
	    	if (_builderFactory.getAttribute(SCHEMA_LANGUAGE_FEATURE) == null)
	    	{
	    		validationType = ValidationType.DTD;
	    	}
	    	else
	    	{
	    		validationType = ValidationType.XSD;
	    	}
	    }

		return validationType;
	}

	/**
	 * Set validation type
	 * @param validationType - ValidationType. Default is ValidationType.NONE
	 * @see ValidationType
	 */
	public void setValidationType(ValidationType validationType)
	{
		// NONE leaves the schemaLanguage attribute untouched. getValidationType ignores it while
		// validation is off.
		_builderFactory.setValidating(validationType != ValidationType.NONE);
		if (validationType == ValidationType.XSD)
		{
			_builderFactory.setAttribute(SCHEMA_LANGUAGE_FEATURE, XMLConstants.W3C_XML_SCHEMA_NS_URI);
		}
		else if (validationType == ValidationType.DTD)
		{
			// Clearing the attribute makes a validating parser use DTD validation.
			_builderFactory.setAttribute(SCHEMA_LANGUAGE_FEATURE, null);
		}
	}

    /**
     * Return the document object
     * @return the parsed document
     */
    public synchronized Document getDocument()
    {
        return _document;
    }

    /**
     * Get the associated DOM implementation
     * @return implementation
     */
    public DOMImplementation getImplementation()
    {
        // Returns null if a builder cannot be created.
        DOMImplementation impl = null;
        try
        {
            impl = _builderFactory.newDocumentBuilder().getDOMImplementation();
        }
        catch(Throwable t)
        {
        	if(logger.isTraceEnabled())
        	{
        		logger.trace(ErrorUtils.toString(t));
        	}
        }
        return impl;
    }

    /**
     * Parse the document as InputStream.
     * @param in input stream
     * @throws SAXException if parser error occurs
     * @throws IOException if IO error occurs
     */
    public synchronized void parse(final InputStream in) throws SAXException, IOException
    {
        parse(new InputSource(in));
    }

    /**
     * Parse the document.
     * @param source parsing document wrapped as InputSource
     * @throws SAXException if parser error occurs
     * @throws IOException if IO error occurs
     */
    public synchronized void parse(final InputSource source) throws SAXException, IOException
    {
        // Only SAX and IO errors reach the caller. Anything else is logged at trace, and _document
        // is cleared, so no earlier document passes for this parse's result.
        try
        {
            // Create a document builder
            DocumentBuilder builder = _builderFactory.newDocumentBuilder();
            // Warnings are rethrown too, so any warning stops the parse.
            builder.setErrorHandler
            (
            	new ErrorHandler()
            	{
			         public void error(SAXParseException e) throws SAXException{throw e;}
			         public void fatalError(SAXParseException e) throws SAXException{throw e;}
			         public void warning(SAXParseException e) throws SAXException{throw e;}			
	         	}            	
            );
            // The resolver is read on each parse, so setEntityResolver applies from the next parse
            // on.
            if (_resolver != null)
            {
                builder.setEntityResolver(_resolver);
            }
            // Create the document
            _document = builder.parse(source);
        }
        catch(Throwable t)
		{
			if(t instanceof SAXException)
			{
				throw (SAXException)t;
			}
			else if (t instanceof IOException)
			{
				throw (IOException)t;
			}
			_document = null;
            if(logger.isTraceEnabled())
            {
            	logger.trace(ErrorUtils.toString(t));
            }
		}
    }

    /**
     * Parse input stream as content XML document
     * @param in input stream
     * @return document built
     */
    public synchronized Document parseDocument(final InputStream in)
    {
        // Holding the lock across parse and the read of _document keeps another thread's parse
        // from replacing the result in between. Returns null on any failure.
        try
        {
            parse(in);
            return _document;
        }
        catch(Throwable t)
        {
        	if(logger.isTraceEnabled())
        	{
        		logger.trace(ErrorUtils.toString(t));
        	}
        	return null;
        }
    }

    /**
     * Parse document asinput source as content XML document
     * @param source parsing document wrapped as InputSource
     * @return document built
     */
    public synchronized Document parseDocument(final InputSource source)
    {
        // Same as the stream form: null on any failure.
        try
        {
            parse(source);
            return _document;
        }
        catch(Throwable t)
        {
        	if(logger.isTraceEnabled())
        	{
        		logger.trace(ErrorUtils.toString(t));
        	}
        	return null;
        }
    }

    /**
     * Returns a new document that is enabled to register properties for a new root element
     */
    public Document newDocument()
    {
        // Returns null if a builder cannot be created.
        Document doc = null;
        try
        {
            doc = _builderFactory.newDocumentBuilder().newDocument();
        }
        catch (Throwable t)
        {
            if(logger.isTraceEnabled())
            {
                logger.trace(ErrorUtils.toString(t));
            }
        }
        return doc;
    }

    /**
     * Pre-processes documents subsequently parsed by this reader
     * by loading specified xsd schemas into internal cache.
     * All schemas specified here will be used to validate all subsequently parsed documents.
     * If any of the schemas cannot be resolved parser will fail.
     * To clear up schemas from internal cache call clearPreloadedSchemas().
     * @param schemas array of qnames that specify the url of the schema to load
     * @see #clearPreloadedSchemas()
     */
    public void preloadSchemas(final QName[] schemas)
    	throws IOException, SAXException
    {
        Schema schema = _schemaFactory.newSchema(toSources(schemas));
        // A Schema on the factory cannot be combined with the schemaLanguage attribute, and
        // validating mode would add DTD checks on top, so both are turned off.
        _builderFactory.setValidating(false);
        _builderFactory.setAttribute(SCHEMA_LANGUAGE_FEATURE, null);
        _builderFactory.setSchema(schema);
    }

    /**
     * Opens the schemas named by the local parts of the QNames, each with its URL as system id so
     * that relative includes and imports resolve.
     */
    static Source[] toSources(final QName[] schemas) throws IOException
    {
        Source[] sources = new Source[schemas.length];
        for (int i = 0; i != schemas.length; ++i)
        {
        	URL url = null;
        	try
        	{
        		// The local part of each QName carries the schema location; the namespace part is
        		// not used.
        		url = new URL(schemas[i].getLocalPart());
        	}
        	catch(MalformedURLException ex)
        	{
        		// not a valid URL, let the platform resolve it
        		url = PlatformErrorUtils.toUrl(schemas[i].getLocalPart());
        	}
        	// Given by system id alone, the schema is opened and closed by the schema factory.
        	sources[i] = new StreamSource(url.toExternalForm());
        }
        return sources;
    }

    /**
     * Removes from internal cache schemas previously loaded by preloadSchemas() method
     * @see #preloadSchemas(javax.xml.namespace.QName[])
     */
    public void clearPreloadedSchemas()
    {
    	try
    	{
    		_builderFactory.setSchema(null);
    	}
    	catch(Throwable t)
    	{
    	    if(logger.isTraceEnabled())
    	    {
    	        logger.trace(ErrorUtils.toString(t));
    	    }
    	}
    }
	
	public synchronized EntityResolver getEntityResolver() {
		return _resolver;
	}
	public synchronized void setEntityResolver(EntityResolver resolver) {
		this._resolver = resolver;
	}
}
