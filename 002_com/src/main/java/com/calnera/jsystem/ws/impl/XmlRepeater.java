package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.ws.utils.Utils;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  This class prints out SAX events back into XML. It is useful
 *  in the cases where one only reads the end of the XML stream and repeats the
 *  beginning again without doing any changes. Using XML API like DOM etc is
 *  still too heavy:
 *  - writing pure Java code for serialization is an overkill because quickly it
 *  gets more code to write the serializers than the application.
 *  - DOM (JAXP) consumes much more memory than needed because it keeps a deep
 *  cache of what has been read even if the beginning of XML is not accessed at
 *  all while the end is.
 *
 *  Further more, this logic can be used for any kind of SAX source.
 */
public class XmlRepeater extends DefaultHandler implements LexicalHandler
{
  protected Writer _writer;

  private boolean _inCdata;

  /**
   * True while a start tag is still open (its ">" not yet written), so an element with no content
   * can close as "/>". Every event that writes content must first write ">" and clear this flag.
   */
  private boolean _empty;

  /**
   *  Does not print DTD.
   */
  public void startDTD(String name, String publicId, String systemId) throws SAXException
  {}

  /**
   *  Does not print DTD.
   */
  public void endDTD() throws SAXException
  {}

  /**
   *  Does not print entities.
   */
  public void startEntity(String name) throws SAXException
  {}

  /**
   *  Does not print entities.
   */
  public void endEntity(String name) throws SAXException
  {}

  /**
   *  Starts CDATA.
   */
  public void startCDATA() throws SAXException
  {
    // Set before writing so that characters() outputs CDATA content unescaped.
    _inCdata = true;
    try
    {
      if(_empty)
      {
        _writer.write(">");
        _empty = false;
      }
      _writer.write("<![CDATA[");
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Ends CDATA.
   */
  public void endCDATA() throws SAXException
  {
    _inCdata = false;
    try
    {
      _writer.write("]]>");
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Prints XML comment.
   */
  public void comment(char ch[], int start, int length) throws SAXException
  {
    try
    {
      if(_empty)
      {
        _writer.write(">");
        _empty = false;
      }
      _writer.write("<!--");
      _writer.write(ch, start, length);
      _writer.write("-->");
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Does nothing, do not need a locator.
   */
  public void setDocumentLocator(Locator locator)
  {}

  /**
   *  Resets internal state.
   */
  public void startDocument() throws SAXException
  {
    _inCdata = false;
    _empty = false;
  }

  /**
   *  Does nothing.
   */
  public void endDocument() throws SAXException
  {}

  public void startPrefixMapping(String prefix, String uri) throws SAXException
  {}

  public void endPrefixMapping(String prefix) throws SAXException
  {}

  /**
   *  Writes out &lt;element attribute="value" ...
   */
  public void startElement(String namespaceURI, String localName,
    String qName, Attributes attributes) throws SAXException
  {
    try
    {
      // A child element closes the parent's still-open start tag.
      if(_empty)
        _writer.write(">");
      _empty = true;
      _writer.write("<");
      _writer.write(qName);

      // The default namespace declaration is written first; the loop skips "xmlns" so it is not
      // written twice.
      String attr = attributes.getValue("xmlns");
      if(attr != null)
      {
        writeAttribute("xmlns", attr);
      }
      for(int i = 0, sz = attributes.getLength(); i < sz; i++)
      {
        attr = attributes.getQName(i);
        if(!"xmlns".equals(attr))
        {
          writeAttribute(attr, attributes.getValue(i));
        }
      }
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   * Attributes with null values are not written. Values are quoted with '"', so only <, ", & and
   * tab/LF/CR are replaced. The whitespace characters become character references so that
   * attribute-value normalization does not turn them into spaces. Example: a"b<c becomes
   * a&quot;b&lt;c.
   */
  private void writeAttribute(String attr, String value) throws IOException
  {
    if(value != null)
    {
      _writer.write(" ");
      _writer.write(attr);
      _writer.write("=\"");
      char[] chars = value.toCharArray();
      // startPos marks the first character not yet written, so runs of plain characters go out in
      // a single write.
      int startPos = 0;
      int i = 0;
      for(; i < chars.length; i++)
      {
        switch(chars[i])
        {
        case 60: // '<'
          if(i - startPos > 0)
            _writer.write(chars, startPos, i - startPos);
          startPos = i + 1;
          _writer.write("&lt;");
          break;

        // '>' and all other characters are copied as they are.
        case 62: // '>'
        default:
          break;

        case 34: // '"'
          if(i - startPos > 0)
            _writer.write(chars, startPos, i - startPos);
          startPos = i + 1;
          _writer.write("&quot;");
          break;

        case 38: // '&'
          if(i - startPos > 0)
            _writer.write(chars, startPos, i - startPos);
          startPos = i + 1;
          _writer.write("&amp;");
          break;

        case 9: // '\t'
          if(i - startPos > 0)
            _writer.write(chars, startPos, i - startPos);
          startPos = i + 1;
          _writer.write("&#x9;");
          break;

        case 10: // '\n'
          if(i - startPos > 0)
            _writer.write(chars, startPos, i - startPos);
          startPos = i + 1;
          _writer.write("&#xA;");
          break;

        case 13: // '\r'
          if(i - startPos > 0)
            _writer.write(chars, startPos, i - startPos);
          startPos = i + 1;
          _writer.write("&#xD;");
          break;
        }
      }
      // Writes the tail after the last escaped character.
      if(i - startPos > 0)
        _writer.write(chars, startPos, i - startPos);
      _writer.write("\"");
    }
  }

  /**
   *  Ends the XML element:
   *  &lt;element/&gt; if no characters were wrote in between, or
   *  &lt;element&gt;...&lt;/element&gt; otherwise.
   */
  public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException
  {
    try
    {
      if(_empty)
      {
        _writer.write("/>");
        _empty = false;
      }
      else
      {
        _writer.write("</");
        _writer.write(qName);
        _writer.write(">");
      }
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Writes characters from the source.
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    try
    {
      if(_empty)
      {
        _writer.write(">");
        _empty = false;
      }
      // Outside CDATA, text is escaped through Utils.writeXml.
      if(_inCdata)
        _writer.write(ch, start, length);
      else
        Utils.writeXml(_writer, ch, start, length);
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Writes ignorable spaces.
   */
  public void ignorableWhitespace(char[] ch, int start, int length)
    throws SAXException
  {
    try
    {
      _writer.write(ch, start, length);
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Prints processing instruction.
   */
  public void processingInstruction(String target, String data)
    throws SAXException
  {
    try
    {
      if(_empty)
      {
        _writer.write(">");
        _empty = false;
      }
      _writer.write("<?");
      _writer.write(target);
      _writer.write(" ");
      _writer.write(data);
      _writer.write("?>");
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }

  /**
   *  Writes skipped entities as &entityName;
   */
  public void skippedEntity(String name) throws SAXException
  {
    try
    {
      if(_empty)
      {
        _writer.write(">");
        _empty = false;
      }
      _writer.write("&");
      _writer.write(name);
      _writer.write(";");
    }
    catch(IOException e)
    {
      throw new SAXException(e);
    }
  }
}
