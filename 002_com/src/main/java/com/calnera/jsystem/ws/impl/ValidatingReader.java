/*
 * Re-emits the SAX events of a document read from a URL as XML text into a shared buffer, and
 * feeds that buffer through a second, caller-supplied validating reader running on its own thread.
 * Both parsers work at the same time: this class is the content handler of the internal
 * non-validating reader, and run() consumes the text on the other thread. Only the root element is
 * changed in passing. Its xsi:schemaLocation is replaced by one built from the declared namespaces
 * that the given map knows, so that validation uses those schemas.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.xml.SAXReader;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ValidatingReader extends XmlRepeater implements Runnable
{
  public static final String TRACE = "ValidatingReader";

  /**
   * Maps a namespace URI to an IXsdSchema whose resource URL supplies the schema location written
   * into the root element.
   */
  private Map _uriToLocation;

  /**
   * True until the first startElement of a parse, so only the root element is rewritten.
   */
  private boolean _rootElement;

  private SAXReader _nonvalidatingReader;

  private SAXReader _validatingReader;

  private URL _url;

  public ValidatingReader(SAXReader reader, Map uriToLocation)
    throws SAXException
  {
    super();
    // The buffer is both the XmlRepeater output and, through getReader(), the validating thread's
    // input.
    _writer = new SharedBuffer(1024, CATMonitorManager.get(TRACE));
    _validatingReader = reader;
    _uriToLocation = uriToLocation;
    _nonvalidatingReader = new SAXReader();
    _nonvalidatingReader.setContentHandler(this);
    _nonvalidatingReader.setErrorHandler(this);
    // Registers this as lexical handler so CDATA sections and comments reach the echoed text too.
    _nonvalidatingReader.setProperty(
      "http://xml.org/sax/properties/lexical-handler", this);
    _nonvalidatingReader.setFeature("http://xml.org/sax/features/validation", false);
    _nonvalidatingReader.setFeature("http://xml.org/sax/features/namespaces", true);
    // Namespace-prefixes makes xmlns declarations arrive as attributes, which startElement needs
    // to find the declared namespaces and the prefix bound to XSI.
    _nonvalidatingReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
  }

  /**
   * Returns after the validating thread has ended; a failure of either parse is rethrown here, the
   * validating one coming back through the buffer (see run).
   */
  public void parse(URL url) throws Throwable
  {
    Thread thread = new Thread(this, "ValidatingReaderThread");
    // Both fields are set before start(), so the new thread sees them.
    _url = url;
    _rootElement = true;
    // Started before parsing begins so the validating side reads from the buffer while this thread
    // writes into it.
    thread.start();
    try
    {
      InputSource source = new InputSource(url.openStream());
      source.setSystemId(url.toExternalForm());
      _nonvalidatingReader.parse(source);
    }
    catch(Throwable t)
    {
      // Unless its own failure stopped this parse, the validating thread still waits for the rest
      // of the document: closing the buffer ends it, and its failure on the cut document is
      // expected.
      if(!(t.getCause() instanceof ConsumerException))
      {
        try
        {
          _writer.close();
        }
        catch(IOException e) {}
      }
      throw t;
    }
    try
    {
      // Waits for the validator to finish on the text completed by endDocument.
      thread.join();
    }
    catch(InterruptedException e) {}
  }

  public void run()
  {
    Reader reader = ((SharedBuffer)_writer).getReader();
    InputSource source = new InputSource(reader);
    source.setSystemId(_url.toExternalForm());
    try
    {
      // On success the buffer is released; on any failure the throwable is handed to the buffer
      // via interrupt, from where it reaches the writing side.
      _validatingReader.parse(source);
      ((SharedBuffer)_writer).release();
    }
    catch(Throwable t)
    {
      ((SharedBuffer)_writer).interrupt(t);
    }
  }

  public void startElement(String namespaceURI, String localName,
    String qName, Attributes attributes) throws SAXException
  {
    if(_rootElement)
    {
      _rootElement = false;
      AttributesImpl nonNSAttributes = new AttributesImpl();
      String schemaLocationQName = null;
      Set neededNSs = new HashSet();
      for(int i = 0, length = attributes.getLength(); i < length; i++)
      {
        String value = attributes.getValue(i);
        String name = attributes.getQName(i);
        String namespaceURI1 = attributes.getURI(i);
        String localName1 = attributes.getLocalName(i);
        // Namespace declarations are recognised by their qualified name; a declaration whose value
        // has a schema in the map is recorded.
        if(name.startsWith("xmlns"))
        {
          if(_uriToLocation.containsKey(value))
            neededNSs.add(value);
          // Records under which name the schemaLocation attribute must be written: with "xmlns:s"
          // bound to XSI it becomes "s:schemaLocation", with a default "xmlns" it becomes
          // "schemaLocation".
          if(Namespace.NS_XSI.getNamespaceURI().equals(value))
          {
            int idx = name.indexOf(':');
            if(idx != -1)
              schemaLocationQName = name.substring(idx + 1) + ":schemaLocation";
            else
              schemaLocationQName = "schemaLocation";
          }
        }
        // Every attribute is copied except the existing xsi:schemaLocation.
        if(!Namespace.NS_XSI.getNamespaceURI().equals(namespaceURI1)
          || !"schemaLocation".equals(localName1))
        {
          nonNSAttributes.addAttribute(namespaceURI1, localName1, name,
            attributes.getType(i), value);
        }
      }
      // Nothing is added when no mapped namespace is declared, or when XSI is the only one.
      if(neededNSs.size() > 0
        && (neededNSs.size() != 1
          || !neededNSs.contains(Namespace.NS_XSI.getNamespaceURI())))
      {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        // Builds "uri location" pairs separated by spaces, skipping XSI, e.g. urn:a mapped to a
        // schema whose URL local name is a.xsd gives "urn:a a.xsd"; pair order follows HashSet
        // iteration.
        for(Iterator it = neededNSs.iterator(); it.hasNext();)
        {
          String uri = (String)it.next();
          if(!Namespace.NS_XSI.getNamespaceURI().equals(uri))
          {
            if(first)
              first = false;
            else
              buffer.append(" ");
            buffer.append(uri);
            buffer.append(" ");
            buffer.append(Utils.getLocalName(((IXsdSchema)_uriToLocation.get(
                uri)).getResource().getURL().toExternalForm()));
          }
        }
        // XSI was not declared on the root, so a declaration with prefix xsi is added before using
        // it.
        if(schemaLocationQName == null)
        {
          nonNSAttributes.addAttribute(Namespace.NS_NS.getNamespaceURI(),
            "xsi", "xmlns:xsi", "string", Namespace.NS_XSI.getNamespaceURI());
          schemaLocationQName = "xsi:schemaLocation";
        }
        nonNSAttributes.addAttribute(Namespace.NS_XSI.getNamespaceURI(),
          "schemaLocation", schemaLocationQName, "string", buffer.toString());
      }
      super.startElement(namespaceURI, localName, qName, nonNSAttributes);
    }
    else
      super.startElement(namespaceURI, localName, qName, attributes);
  }

  /**
   * Closing the buffer marks the end of the text, letting the validating parse complete.
   */
  public void endDocument() throws SAXException
  {
    try
    {
      _writer.close();
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }
}
