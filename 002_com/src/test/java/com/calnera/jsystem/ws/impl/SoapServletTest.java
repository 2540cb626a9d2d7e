/*
 * Starts one embedded web application for the whole class and drives its servlet with real HTTP
 * requests: SOAP posts, query-string calls, metadata, browse and documentation commands, reload,
 * traces and unmatched requests. All tests share the server, so anything one test adds, such as
 * the services deployed by the reload test, stays visible to tests that run after it. parse
 * doubles as the well-formedness check, because it throws on malformed XML, and ping wraps its
 * content in a SOAP envelope before posting it.
 */
package com.calnera.jsystem.ws.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.jsystem.ws.impl.WebappServer.Answer;
import com.calnera.jsystem.xml.SAXReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The requests a client or a browser sends to SoapServlet, deployed by its web.xml with the
 * PingService WIDL that ships with it.
 */
public class SoapServletTest
{
    /**
     * Started once in start and stopped once in stop.
     */
    static WebappServer server;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new WebappServer("servlet-webapp");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    static Document parse(String xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required by the getElementsByTagNameNS lookups; without it they
        // would find nothing.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static Answer ping(String content) throws Exception
    {
        // Posts as text/xml. The last argument is the ETag to revalidate, as the 304 check below
        // shows, and there is none here.
        return WebappServer.call(server.url + "?id=PingService", "text/xml", WebappServer.envelope(content), null);
    }

    @Test
    public void soapCallCountsTheWords() throws Exception
    {
        // "one two three" has three words, so len is 3.
        Answer answer = ping("<ping xmlns='urn:example:ping'><str>one two three</str></ping>");
        assertEquals(200, answer.status);
        assertEquals("3", parse(answer.body).getElementsByTagNameNS("urn:example:ping", "len").item(0).getTextContent());
        // A ping without str and an unknown operation both come back as faults, and the latter
        // names the method.
        answer = ping("<ping xmlns='urn:example:ping'/>");
        assertTrue(answer.body, answer.body.contains("Fault>"));
        answer = ping("<pong xmlns='urn:example:ping'/>");
        assertTrue(answer.body, answer.body.contains("Fault>") && answer.body.contains("Unknown method: pong"));
    }

    @Test
    public void restCallAnswersWithSoapOrBareXmlAndETags() throws Exception
    {
        // Without a mode the GET answer is a SOAP envelope; mode=REST gives the bare pingResponse
        // element and an ETag.
        Answer soap = server.get("id=PingService&operation=ping&str=a%20b");
        assertEquals(200, soap.status);
        assertTrue(soap.body, soap.body.contains("Envelope") && soap.body.contains("<len>2</len>"));
        Answer rest = server.get("id=PingService&operation=ping&str=a%20b%20c&mode=REST");
        assertTrue(rest.body, rest.body.startsWith("<pingResponse") && rest.body.contains("<len>3</len>"));
        assertNotNull(rest.etag);
        // This request leaves out mode=REST, yet the earlier tag still matches and gives 304.
        assertEquals(304, WebappServer.call(server.url + "?id=PingService&operation=ping&str=a%20b%20c", null, null, rest.etag).status);
        assertEquals(400, server.get("id=PingService&operation=pong&str=a").status);
        // An unknown operation and an unsupported mode value are both answered with 400.
        assertEquals(400, server.get("id=PingService&operation=ping&str=a&mode=JSON").status);
    }

    @Test
    public void metadataDocumentsAreWellFormedAndTheirLinksAnswer() throws Exception
    {
        // Each metadata type must be well-formed, and every get link in its location attributes is
        // followed after &amp; is unescaped.
        for (String type : new String[] {"wsdl", "wsdl0", "wsdl1", "wsdl2", "xsd0", "widl"})
        {
            Answer answer = server.get("command=get&type=" + type + "&id=PingService");
            assertEquals(type, 200, answer.status);
            parse(answer.body);
            // Captures a location only when it contains command=get; other locations are not
            // followed.
            Matcher link = Pattern.compile("(?:location|schemaLocation)=\"([^\"]*command=get[^\"]*)\"").matcher(answer.body);
            while (link.find())
            {
                String target = link.group(1).replace("&amp;", "&");
                assertTrue(target, target.endsWith("id=PingService"));
                Answer linked = WebappServer.call(target, null, null, null);
                assertEquals(target, 200, linked.status);
                parse(linked.body);
            }
        }
        // The wsdl0 document imports wsdl1 for the same service.
        assertTrue(server.get("command=get&type=wsdl0&id=PingService").body.contains("type=wsdl1&amp;id=PingService"));
        assertEquals(404, server.get("command=get&type=wsdl&id=NoService").status);
    }

    @Test
    public void browseAndDocumentationPagesLinkToFurtherPages() throws Exception
    {
        Answer browse = server.get("command=browse&type=wsdl0&id=PingService");
        assertEquals(200, browse.status);
        assertTrue(browse.body, browse.body.contains("<pre>") && browse.body.contains("eltname\">service<"));
        // The first browse link on the wsdl0 page must lead to a browse page that shows a binding
        // element.
        Matcher link = Pattern.compile("href=\"([^\"]*command=browse[^\"]*)\"").matcher(browse.body);
        assertTrue(browse.body, link.find());
        Answer next = WebappServer.call(link.group(1).replace("&amp;", "&"), null, null, null);
        assertTrue(next.body, next.status == 200 && next.body.contains("eltname\">binding<"));
        // The WIDL browse page links its interface as a fragment of the same page.
        assertTrue(server.get("command=browse&type=widl&id=PingService").body.contains("href=\"#IPingService\""));

        Answer service = server.get("command=doc&type=service&id=PingService");
        assertTrue(service.body, service.body.contains("<h2>Service PingService</h2>"));
        // The pages are written in the charset they declare.
        assertTrue(service.body, service.body.contains("charset=UTF-8") && service.body.contains("Copyright \u00a9"));
        link = Pattern.compile("href=\"(\\?command=doc[^\"]*)\"").matcher(service.body);
        assertTrue(service.body, link.find());
        // Doc links are relative and start with ?, which substring(1) drops because get takes only
        // the query.
        Answer itf = server.get(link.group(1).substring(1));
        assertTrue(itf.body, itf.status == 200 && itf.body.contains("Interface IPingService") && itf.body.contains("Counts the words"));
        assertTrue(itf.body, itf.body.contains("charset=UTF-8") && itf.body.contains("Copyright \u00a9"));
        // An unknown interface name is not accepted by the doc command, so the request ends as
        // 404.
        assertEquals(404, server.get("command=doc&type=itf&id=NoInterface").status);
    }

    @Test
    public void reloadDeploysAddedWidlAndSchemaFiles() throws Exception
    {
        // EchoService does not exist before the reload, so this assertion only holds on a fresh
        // server.
        assertEquals(404, server.get("id=EchoService&operation=ping&str=x").status);
        // The new services and the schema only become reachable after the reload command below.
        server.deployPing("EchoService", "com.calnera.jsystem.ws.stubs.PingService");
        server.deployPing("HalfService", FailingPingService.class.getName());
        Files.createDirectories(server.webapp.resolve("WEB-INF/resources/xsd"));
        // An import may name only a namespace.
        Files.write(server.webapp.resolve("WEB-INF/resources/xsd/words.xsd"), ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' "
            + "targetNamespace='urn:example:words'><xs:annotation><xs:appinfo><webserviceSchema/></xs:appinfo></xs:annotation>"
            + "<xs:import namespace='urn:example:ping'/>"
            + "<xs:simpleType name='Word'><xs:restriction base='xs:string'/></xs:simpleType></xs:schema>").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, server.get("command=reload").status);
        Answer echo = server.get("id=EchoService&operation=ping&str=x%20y&mode=REST");
        assertTrue(echo.body, echo.body.contains("<len>2</len>"));
        Answer xsd = server.get("command=get&type=xsd&id=words.xsd");
        assertEquals(200, xsd.status);
        assertEquals("urn:example:words", parse(xsd.body).getDocumentElement().getAttribute("targetNamespace"));
        assertTrue(server.get("command=browse&type=xsd&id=words.xsd").body.contains("eltname\">xs:simpleType<"));
        // A service that fails after writing its output still answers one well-formed document.
        Answer half = WebappServer.call(server.url + "?id=HalfService", "text/xml", WebappServer.envelope("<ping xmlns='urn:example:ping'><str>abc</str></ping>"), null);
        assertTrue(half.body, parse(half.body).getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Fault").getLength() == 1);
        half = server.get("id=HalfService&operation=ping&str=abc&mode=REST");
        assertTrue(half.body, parse(half.body).getElementsByTagName("error").getLength() == 1);
    }

    @Test
    public void tracesCommandTogglesTheWebservicesTrace() throws Exception
    {
        // Trace lines go to standard output, so it is captured here and restored in finally.
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            // The first traces request switches tracing on and the second switches it off, so only
            // "first call", two words, is traced.
            server.get("command=traces");
            server.get("id=PingService&operation=ping&str=first%20call");
            server.get("command=traces");
            server.get("id=PingService&operation=ping&str=second%20call%20here");
        }
        finally
        {
            System.setOut(saved);
        }
        String text = out.toString();
        assertTrue(text, text.contains("TRC ") && text.contains("PingService.ping(first call) = 2"));
        assertFalse(text, text.contains("second call here"));
    }

    @Test
    public void validatingReaderEndsItsThreadWhenTheDocumentCannotBeRead() throws Throwable
    {
        try
        {
            // A missing file must make parse throw IOException.
            new ValidatingReader(new SAXReader(), new HashMap()).parse(new File("target/no-such.xml").toURI().toURL());
            fail("a missing document is read");
        }
        catch (IOException expected)
        {
        }
        // Polls up to 50 times at 100 ms each, about 5 seconds, because the helper thread can end
        // slightly after the exception.
        for (int i = 0; i < 50 && validating(); i++)
            Thread.sleep(100);
        assertFalse(validating());
    }

    static boolean validating()
    {
        // Matches by name only, so any live thread with that name keeps this true.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("ValidatingReaderThread"));
    }

    @Test
    public void anyOtherRequestIsNotFound() throws Exception
    {
        // An unknown command and a plain-text post without an id both reach the chain's last
        // command, which answers 404 with a message.
        Answer answer = server.get("command=unknown");
        assertEquals(404, answer.status);
        assertTrue(answer.body.length() > 0);
        assertEquals(404, WebappServer.call(server.url, "text/plain", "hello", null).status);
    }
}
