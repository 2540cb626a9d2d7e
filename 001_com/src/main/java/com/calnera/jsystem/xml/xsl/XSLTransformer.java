package com.calnera.jsystem.xml.xsl;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Wraps a JAXP TransformerFactory with output properties, stylesheet parameters and an optional
 * EntityResolver, all applied to every transform. A new Transformer is compiled on each call.
 */
public class XSLTransformer
{
  // output method
  //see javax.xml.transform.OutputKeys
  public static final String PROPERTY_METHOD = "method";

  /**
   * Output method XML
   */
  public static final String PROPERTY_METHOD_XML = "xml";

  /**
   * Output method HTML
   */
  public static final String PROPERTY_METHOD_HTML = "html";

  /**
   * Output method TEXT
   */
  public static final String PROPERTY_METHOD_TEXT = "text";

  // indent option
  public static final String PROPERTY_INDENT = "indent";

  /**
   * Indent
   */
  public static final String PROPERTY_INDENT_YES = "yes";

  /**
   * No indent
   */
  public static final String PROPERTY_INDENT_NO = "no";

  public static final String TRACE = "JXMLParser";

  final static Logger logger = LoggerFactory.getLogger(XSLTransformer.class);
  private TransformerFactory _factory;
  private Properties _outputProperties;
  private Map<QName, Object> _parameters;
  private EntityResolver _resolver;

  public XSLTransformer()
  {
    try
    {
      _factory = TransformerFactory.newInstance(); // use factory finder
      _outputProperties = new Properties();
      _parameters = new HashMap<QName, Object> ();
      // When ADL_ODT_TMP is set, a value of 0 lifts the JDK limits on XPath expression size, so
      // large stylesheet expressions can compile.
      if (System.getenv("ADL_ODT_TMP") != null) {
    	  _factory.setAttribute("jdk.xml.xpathTotalOpLimit","0");
          _factory.setAttribute("jdk.xml.xpathExprOpLimit","0");
          _factory.setAttribute("jdk.xml.xpathExprGrpLimit","0");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Applies the XSL transform specified by 'xslStream' on the xml file specified by 'xmlStream'
   * and generates the corresponding output in 'outputStream'. 
   * @param xmlStream
   * @param xslStream
   * @param outputStream
   * @throws XSLTransformerException
   */
  public void transform(InputStream xmlStream, InputStream xslStream, OutputStream outputStream)
    throws XSLTransformerException
  {
    try
    {
      transformIntern(new StreamSource(xmlStream),
                      new StreamSource(xslStream),
                      new StreamResult(  outputStream));
    }
    catch (XSLTransformerException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new XSLTransformerException("Couldn't perform XSL transform.", e);
    }
  }
  
  /**
   * Applies the XSL transform specified by the 'xslReader' on the xml file 'xmlReader'
   * and generates the corresponding output in 'writer'.
   * @param xmlReader
   * @param xslReader
   * @param writer
   * @throws XSLTransformerException
   */
  public void transform(Reader xmlReader, Reader xslReader, Writer writer)
    throws XSLTransformerException
  {
    try
    {
      transformIntern(new StreamSource(xmlReader),
                      new StreamSource(xslReader),
                      new StreamResult(  writer));
    }
    catch (XSLTransformerException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new XSLTransformerException("Couldn't perform XSL transform.", e);
    }
  }
  
  /**
   * Applies the xslDocument on xmlDocument and returns the result in a DOM Document.
   * Note that xmlDocument and xslDocument must be a DOM Document not fragment.
   * 
   * @param xmlDocument
   * @param xslDocument
   * @return the resulting document
   * @throws XSLTransformerException
   */
  public Document transformToDOM(Document xmlDocument, Document xslDocument)
    throws XSLTransformerException
  {
    try
    {
      DOMSource xmlSource = new DOMSource(xmlDocument);
      DOMSource xslSource = new DOMSource(xslDocument);
      
      // No node is given, so the transformer creates the result node itself.
      DOMResult result = new DOMResult();
      transformIntern(xmlSource, xslSource, result);
      
      Node node = result.getNode();
      // A node that is not a Document is mapped to its owner document. A null node is reported as
      // a failure.
      if (node instanceof Document)
        return (Document)result.getNode();
      else if (node == null)
        throw new XSLTransformerException("Couldn't generate result dom");
      else
        return node.getOwnerDocument();
    }
    catch (XSLTransformerException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new XSLTransformerException("Couldn't perform XSL transform.", e);
    }
  }

  private void transformIntern(Source xmlSource, Source xslSource, Result result) throws XSLTransformerException
  {
    try
    {
      // configure resolver
      _factory.setURIResolver(_resolver != null ? new URIResolverAdapter(_resolver) : null);
      
      Transformer transformer = _factory.newTransformer(xslSource);

      // define parameters
      for (Map.Entry<QName, Object> entry: _parameters.entrySet())
      {
        QName name = entry.getKey();
        Object value = entry.getValue();
        // QName.toString gives "{namespace}local" or just "local", which is the form JAXP expects
        // for parameter names.
        transformer.setParameter(name.toString(), value);
      }

      // define result properties
      transformer.setOutputProperties(_outputProperties);

      // performs the transform
      transformer.transform(xmlSource, result);
    }
    catch (Exception e)
    {
      throw new XSLTransformerException("Couldn't perform XSL transform.", e);
    }
  }

  /**
   * Sets the xsl output property 'name' to 'value'
   * @param name
   * @param value
   */
  public void setOutputProperty(String name, String value)
  {
    _outputProperties.setProperty(name, value);
  }
  
  /**
   * Returns the output property for the xsl
   * 
   * @param name
   * @return the property value
   */
  public String getOutputProperty(String name)
  {
    // Returns null for a property that was never set.
    return (String)_outputProperties.get(name);
  }

  /**
   * Sets the XSLT parameter 'name' to value 'value'
   * @param name (QName)
   * @param value
   */
  public void setParameter(QName name, Object value)
  {
    // A later call with the same name replaces the value.
    _parameters.put(name, value);
  }
  
  /**
   * Removes defined paraemters
   */
  public void clearParameters()
  {
    _parameters.clear();
  }
  
  /**
   * Gets the parameter 'name', returns null if not found
   * @param name
   * @return the parameter value
   */
  public Object getParameter(QName name)
  {
    return _parameters.get(name);
  }

  /**
   * Sets the resolver object used to load/resolve XSLT dependencies
   * @param resolver
   */
  public void setEntityResolver(EntityResolver resolver)
  {
    _resolver = resolver;
  }
  
  /**
   * Returns the resolver object
   * 
   * @return the resolver
   */
  public EntityResolver getEntityResolver()
  {
    return _resolver;
  }

  /**
   * Class adapting an EntityResolver to an URIResolver
   */
  static class URIResolverAdapter implements URIResolver
  {
    private EntityResolver _resolver;

    /**
     * Creates a URIResolverAdapter for 'resolver'
     * @param resolver
     */
    URIResolverAdapter(EntityResolver resolver)
    {
      _resolver = resolver;
    }

    /* (non-Javadoc)
     * @see javax.xml.transform.URIResolver#resolve(java.lang.String, java.lang.String)
     */
    public Source resolve(String href, String base) throws TransformerException
    {
      try
      {
        // compute full url
        String url = href;
        // A relative href is resolved against the base, so base "file:/a/main.xsl" with href
        // "inc.xsl" gives "file:/a/inc.xsl". Without a base, href is passed on unchanged. A
        // malformed base ends as a TransformerException.
        if (base != null)
        {
          URL originUrl = new URL(base);
          url = new URL(originUrl, href).toExternalForm();
        }

        // The url is passed as the system id with an empty public id.
        InputSource input = _resolver.resolveEntity("", url);
        
        logger.trace("URIResolverAdapter.resolve(" + href + ", " + base + ") = " + ((input != null) ? input.getSystemId() : "null"));
        
        // Returning null lets the processor fall back to its own resolution of the URI.
        return (input != null) ? new SAXSource(input) : null;
      }
      catch (Exception e)
      {
        throw new TransformerException(e);
      }
    }
  }

}
