/*
 * Exercises the XML layer end to end. It covers DOM and SAX readers with DTD and preloaded-schema
 * validation, and the FactoryImpl pull reader walking elements and subtrees. It also parses the
 * writer's output back through XMLReader, checks the writer's name rules, turns a pull reader into
 * text with StreamReader, and has Factory refuse a bad class name. Helpers build a pull reader
 * from a string with no properties and parse a string into a DOM.
 */
package com.calnera.jsystem.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.jsystem.xml.impl.StreamOutputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlLibraryTest
{
    static final String FACTORY = "com.calnera.jsystem.xml.impl.FactoryImpl";

    static IReader reader(String xml) throws Exception
    {
        return Factory.createInstance(FACTORY).createReader(new InputSource(new StringReader(xml)), new HashMap());
    }

    static Document parse(XMLReader reader, String xml) throws Exception
    {
        reader.parse(new InputSource(new StringReader(xml)));
        return reader.getDocument();
    }

    @Test
    public void xmlReaderValidatesWithTheDtd() throws Exception
    {
        // The internal DTD lets r hold exactly one i, so the document with j is well formed but
        // invalid.
        String dtd = "<!DOCTYPE r [<!ELEMENT r (i)><!ELEMENT i (#PCDATA)>]>";
        XMLReader reader = new XMLReader();
        reader.setValidationType(ValidationType.DTD);
        assertEquals(ValidationType.DTD, reader.getValidationType());
        assertEquals("i", parse(reader, dtd + "<r><i>x</i></r>").getDocumentElement().getFirstChild().getNodeName());
        try
        {
            parse(reader, dtd + "<r><j/></r>");
            fail("an element the DTD does not declare is accepted");
        }
        catch (SAXParseException expected)
        {
        }
        // Turning validation off makes the same invalid document parse, which shows the setting
        // applies to later parses on the same reader.
        reader.setValidationType(ValidationType.NONE);
        assertEquals("j", parse(reader, dtd + "<r><j/></r>").getDocumentElement().getFirstChild().getNodeName());
    }

    @Test
    public void saxReaderValidatesWithPreloadedSchemas() throws Exception
    {
        Path xsd = Files.createTempFile("n", ".xsd");
        Files.write(xsd, ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:n'>"
            + "<xs:element name='n' type='xs:int'/></xs:schema>").getBytes(StandardCharsets.UTF_8));
        SAXReader reader = new SAXReader();
        // DefaultHandler ignores recoverable errors, and validation errors are reported that way.
        // error is overridden to rethrow so that an invalid document fails the parse.
        reader.setErrorHandler(new DefaultHandler()
        {
            public void error(SAXParseException e) throws SAXException
            {
                throw e;
            }
        });
        // The QName's local part is the schema file path; its namespace matches the schema's
        // target namespace.
        reader.preloadSchemas(new QName[] {new QName("urn:n", xsd.toString())});
        reader.setValidationType(ValidationType.XSD);
        reader.parse(new InputSource(new StringReader("<n xmlns='urn:n'>4</n>")));
        try
        {
            reader.parse(new InputSource(new StringReader("<n xmlns='urn:n'>four</n>")));
            fail("an invalid document passes the preloaded schema");
        }
        catch (SAXParseException expected)
        {
        }
        // A parse that cannot even start gives no document, not the one parsed before it.
        XMLReader dom = new XMLReader();
        // The DOM reader first parses without validation, so it already holds a document when the
        // validating parse below runs.
        assertEquals("n", parse(dom, "<n xmlns='urn:n'>4</n>").getDocumentElement().getLocalName());
        dom.preloadSchemas(new QName[] {new QName("urn:n", xsd.toString())});
        dom.setValidationType(ValidationType.XSD);
        assertEquals(null, dom.parseDocument(new ByteArrayInputStream("<n xmlns='urn:n'>5</n>".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void factoryReaderWalksElementsAndSubtrees() throws Exception
    {
        IReader reader = reader("<r xmlns='urn:r' xmlns:p='urn:p'><a p:k='v'>t</a><b><c/></b><d/></r>");
        assertEquals(1, reader.next());
        assertEquals("r", reader.getLocalName());
        assertTrue(reader.gotoElement("a", "urn:r"));
        // Attribute 0 of a is p:k, whose prefix resolves to urn:p through the declaration on r.
        assertEquals("v", reader.getAttributeValue(0));
        assertEquals("urn:p", reader.getAttributeNamespaceUri(0));
        assertEquals(3, reader.next());
        assertEquals("t", reader.getText());
        assertTrue(reader.gotoElement("b", "urn:r"));
        // While the subtree is open, the parent refuses to move.
        IReader subtree = reader.subtree();
        try
        {
            reader.next();
            fail("the parent reads on while its subtree is open");
        }
        catch (ReaderException expected)
        {
        }
        // The sequence is start b, start c, end c (the empty c gives both), end b, then end of
        // document for the subtree.
        int[] types = {1, 1, 2, 2, 7};
        for (int type : types)
        {
            assertEquals(type, subtree.next());
        }
        assertTrue(reader.gotoElement("d", "urn:r"));
        // A failed search leaves the reader at the end of the document.
        assertFalse(reader.gotoElement("none", "urn:r"));
        assertEquals(7, reader.current());
    }

    @Test
    public void writtenDocumentParsesBackTheSame() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Map<String, Object> options = new HashMap<String, Object>();
        // The writer options ask for CATEncoding UTF-8, and the parse below reads the accented and
        // CJK text back intact.
        options.put("CATEncoding", "UTF-8");
        IWriter writer = Factory.createInstance(FACTORY).createWriter(new StreamOutputSource(bytes), options);
        writer.writeStartDocument(false);
        writer.writeStartElement("r", "urn:r", "p");
        // An attribute in the xmlns namespace declares its local name as a prefix: p for urn:r,
        // used by the root, and q for urn:b, used by attribute b.
        writer.writeAttribute("p", "urn:r", "http://www.w3.org/2000/xmlns/");
        writer.writeAttribute("q", "urn:b", "http://www.w3.org/2000/xmlns/");
        // The value holds <, & and quotes, which must be escaped in the output to read back
        // unchanged.
        writer.writeAttribute("a", "1 < 2 & \"q\"");
        writer.writeAttribute("b", "x", "urn:b", "q");
        // p:a sits beside the unprefixed a because their expanded names differ, as the two lookups
        // below show.
        writer.writeAttribute("a", "2", "urn:r", "p");
        // Only a URI is given for the child, and reading it back shows it ends up in urn:r.
        writer.writeStartElement("c", "urn:r");
        writer.writeCharacters("text <&> \u00e9\u4e2d");
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
        Element root = new XMLReader().parseDocument(new ByteArrayInputStream(bytes.toByteArray())).getDocumentElement();
        assertEquals("urn:r", root.getNamespaceURI());
        assertEquals("1 < 2 & \"q\"", root.getAttribute("a"));
        assertEquals("x", root.getAttributeNS("urn:b", "b"));
        assertEquals("2", root.getAttributeNS("urn:r", "a"));
        Element child = (Element) root.getFirstChild();
        assertEquals("urn:r", child.getNamespaceURI());
        assertEquals("text <&> \u00e9\u4e2d", child.getTextContent());
        try
        {
            writer.writeEndElement();
            fail("an end element after the document's end is written");
        }
        catch (NotWellFormedException expected)
        {
        }
    }

    @Test
    public void writerChecksNamesAgainstTheXmlRules() throws Exception
    {
        IWriter writer = Factory.createInstance(FACTORY).createWriter(new StreamOutputSource(new ByteArrayOutputStream()), new HashMap());
        // Each name is refused: a combining mark or a digit cannot start a name, and a space
        // cannot occur in one.
        for (String name : new String[] {"\u0300a", "1a", "a b"})
        {
            try
            {
                writer.writeStartElement(name);
                fail(name + " is accepted as a name");
            }
            catch (NotWellFormedException expected)
            {
            }
        }
        // U+11BC is a Hangul letter that XML 1.0 allows to start a name, so this call succeeds.
        writer.writeStartElement("\u11bca");
    }

    @Test
    public void streamReaderGivesTheDocumentAsText() throws Exception
    {
        StringWriter text = new StringWriter();
        try (StreamReader stream = new StreamReader(reader("<r xmlns='urn:r' a='&amp;'><!--c--><?p d?>x &lt; y</r>")))
        {
            // A three-character buffer forces many short reads, so text split across calls is
            // checked too.
            char[] buffer = new char[3];
            for (int n; (n = stream.read(buffer, 0, buffer.length)) != -1;)
            {
                text.write(buffer, 0, n);
            }
        }
        Element root = parse(new XMLReader(), text.toString()).getDocumentElement();
        assertEquals("urn:r", root.getNamespaceURI());
        assertEquals("&", root.getAttribute("a"));
        assertEquals("x < y", root.getTextContent());
        // The comment, processing instruction and text make three children. The &lt; and the
        // attribute's &amp; are written escaped again, so the DOM sees < and &.
        assertEquals(3, root.getChildNodes().getLength());
    }

    @Test
    public void factoryRefusesAnUnknownClass()
    {
        try
        {
            // The missing class surfaces as ConfigurationException, not as ClassNotFoundException.
            Factory.createInstance("no.such.Factory");
            fail("a factory is made from a missing class");
        }
        catch (ConfigurationException expected)
        {
        }
    }
}
