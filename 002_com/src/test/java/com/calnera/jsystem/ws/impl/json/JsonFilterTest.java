/*
 * Drives JsonFilter two ways. The first goes through the full copied webapp, where /json shares
 * host and port with the SOAP endpoint. The second uses a bare Jetty context that puts the filter
 * in front of an echo servlet. The webapp server is started once per class and stopped after all
 * tests. PING is a BadgerFish SOAP envelope with a %s slot for the string whose words the service
 * counts, so each expected len follows from the input.
 */
package com.calnera.jsystem.ws.impl.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnera.jsystem.ws.impl.WebappServer;
import com.calnera.jsystem.ws.impl.WebappServer.Answer;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls through JsonFilter, mapped by web.xml in front of SoapServlet on /json.
 */
public class JsonFilterTest
{
    static WebappServer server;
    static String json;

    static final String PING = "{\"SOAP-ENV:Envelope\":{\"@xmlns\":{\"SOAP-ENV\":\"http://schemas.xmlsoap.org/soap/envelope/\"},"
        + "\"SOAP-ENV:Body\":{\"ping\":{\"@xmlns\":{\"$\":\"urn:example:ping\"},\"str\":{\"$\":\"%s\"}}}}}";

    @BeforeClass
    public static void start() throws Exception
    {
        server = new WebappServer("json-webapp");
        // Only the path differs from the SOAP endpoint.
        json = server.url.replace("/webservice", "/json");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    @Test
    public void badgerFishCallAnswersInBadgerFish() throws Exception
    {
        Answer answer = WebappServer.call(json + "?id=PingService", "application/json", String.format(PING, "one two"), null);
        assertEquals(200, answer.status);
        assertTrue(answer.contentType, answer.contentType.startsWith("application/json") && answer.contentType.toLowerCase().contains("utf-8"));
        // "one two" has two words, so len is 2, still as a string under $.
        assertTrue(answer.body, answer.body.startsWith("{\"SOAP-ENV:Envelope\":") && answer.body.contains("\"len\":{\"$\":\"2\"}"));
        answer = WebappServer.call(json + "?id=PingService", "application/json", String.format(PING, "caf\u00e9 \u6771\u4eac \\u00e9t\\u00e9"), null);
        assertTrue(answer.body, answer.body.contains("\"len\":{\"$\":\"3\"}"));
    }

    @Test
    public void soapXmlPassesInAndComesBackAsJson() throws Exception
    {
        // A text/xml request goes through the filter as XML, yet the answer still comes back as
        // JSON.
        Answer answer = WebappServer.call(json + "?id=PingService", "text/xml",
            WebappServer.envelope("<ping xmlns='urn:example:ping'><str>a b c</str></ping>"), null);
        assertTrue(answer.body, answer.body.contains("\"pingResponse\"") && answer.body.contains("\"len\":{\"$\":\"3\"}"));
    }

    @Test
    public void restCallComesBackAsJson() throws Exception
    {
        // A GET with mode=REST carries the argument in the query; x%20y decodes to two words.
        Answer answer = WebappServer.call(json + "?id=PingService&operation=ping&str=x%20y&mode=REST", null, null, null);
        assertTrue(answer.body, answer.body.startsWith("{\"pingResponse\":") && answer.body.contains("\"len\":{\"$\":\"2\"}"));
    }

    @Test
    public void malformedJsonIsAnError() throws Exception
    {
        // Only the status is checked: unparsable JSON ends in 500.
        assertEquals(500, WebappServer.call(json + "?id=PingService", "application/json", "{\"a\": [1, }", null).status);
    }

    @Test
    public void textOutsideLatin1ComesBackUnchanged() throws Exception
    {
        // A servlet that answers with the XML it was given shows both conversions. It takes only
        // XML, as the filter's request says it is.
        Server echo = new Server(0);
        // The filter is registered by code for every path and for direct requests only.
        ServletContextHandler context = new ServletContextHandler();
        context.addFilter(JsonFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(EchoServlet.class, "/*");
        echo.setHandler(context);
        echo.start();
        try
        {
            // None of these characters is in Latin-1, so any step that decoded them as Latin-1
            // would change them and fail the exact comparison below.
            String text = "{\"r\":{\"$\":\"caf\u00e9 \u6771\u4eac \u0416\"}}";
            Answer answer = WebappServer.call("http://localhost:" + ((ServerConnector) echo.getConnectors()[0]).getLocalPort() + "/",
                "application/json", text, null);
            // Exact equality means JSON to XML and back reproduces the text unchanged.
            assertEquals(text, answer.body);
        }
        finally
        {
            echo.stop();
        }
    }

    public static class EchoServlet extends HttpServlet
    {
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            // The match is exact, so anything else, including a content type with a charset
            // parameter, is refused. Success thus shows that the filter sent plain text/xml.
            if (!"text/xml".equals(request.getContentType()))
            {
                response.sendError(415);
                return;
            }
            response.setContentType("text/xml");
            // Copies the request body unchanged, so the filter's outgoing conversion sees the same
            // XML it produced.
            request.getInputStream().transferTo(response.getOutputStream());
        }
    }
}
