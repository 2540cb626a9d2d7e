/*
 * Starts the copied webapp once per class and builds one service proxy for PingService against it,
 * shared by the client tests. Those tests call ping through the untyped method-call interface and
 * through the typed interface the proxy also implements, and check the service's own fault. The
 * engine test works in-process instead. It adds a failing copy of the service to the served
 * deployment, points WsEngine at that deployment's WEB-INF through a system property, and passes
 * payloads directly to processMessage.
 */
package com.calnera.jsystem.ws.impl.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calnera.jsystem.ws.holders.IntHolder;
import com.calnera.jsystem.ws.impl.FailingPingService;
import com.calnera.jsystem.ws.impl.WebappServer;
import com.calnera.jsystem.ws.interfaces.IPingServiceTyped;
import com.lanvebex.jsystem.ws.FaultException;
import com.lanvebex.jsystem.ws.IMethodCall;
import com.lanvebex.jsystem.ws.IServiceProxy;
import com.lanvebex.jsystem.ws.ServiceProxyFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JAX-WS client against SoapServlet in an embedded Jetty, and WsEngine on the deployment that
 * ships with the servlet.
 */
public class JaxwsTest
{
    static WebappServer server;
    static IServiceProxy proxy;

    @BeforeClass
    public static void start() throws Exception
    {
        server = new WebappServer("jaxws-webapp");
        // The id in the query picks PingService on the shared endpoint.
        proxy = ServiceProxyFactory.getInstance().createServiceProxy("PingService", server.url + "?id=PingService", null);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    /**
     * Writes str as the only input, expects invoke to return null, then reads the first output,
     * the word count.
     */
    static Object ping(String str) throws Exception
    {
        IMethodCall call = proxy.createMethodCall("ping");
        call.writeNextInputParam(str);
        assertNull(call.invoke());
        return call.readNextOutputParam();
    }

    @Test
    public void untypedCallsCountTheWords() throws Exception
    {
        // "a b c" has three words and the five-word string five; the output compares equal to an
        // Integer.
        assertEquals(3, ping("a b c"));
        assertEquals(5, ping("one two three four five"));
    }

    @Test
    public void typedInterfaceFillsTheHolder() throws Exception
    {
        // The holder receives the out value len, which is two for "x y".
        IntHolder len = new IntHolder();
        ((IPingServiceTyped) proxy).ping("x y", len);
        assertEquals(Integer.valueOf(2), len.getValue());
    }

    @Test
    public void callWithoutInputGetsTheServiceFault() throws Exception
    {
        try
        {
            // No input parameter is written, so the service itself refuses the call.
            proxy.createMethodCall("ping").invoke();
            fail("a call without str succeeds");
        }
        catch (FaultException e)
        {
            // The request reached the service, which answered with its own fault.
            Throwable cause = e;
            // The SOAPFaultException may be wrapped at any depth. If none is found, cause ends
            // null and the assertion fails.
            while (cause != null && !(cause instanceof SOAPFaultException))
                cause = cause.getCause();
            assertTrue(String.valueOf(e), cause != null
                && ((SOAPFaultException) cause).getFault().getFaultString().contains("No input parameter"));
        }
    }

    @Test
    public void engineAnswersPayloadsAndFaults() throws Exception
    {
        // The served deployment, with a service that fails after writing its output.
        server.deployPing("HalfService", FailingPingService.class.getName());
        // Names the served copy's WEB-INF, which now holds HalfService, for the engine created
        // below. It is cleared in finally so other tests do not see it.
        System.setProperty("CATInstallPath", server.webapp.resolve("WEB-INF").toString());
        try
        {
            WsEngine engine = WsEngineFactory.createInstance(null);
            // Services are addressed by namespace and local name, not by URL.
            QName service = new QName("urn:example:ping", "PingService");
            String answer = WsEngine.getXMLFromSource(engine.processMessage(service,
                new StreamSource(new StringReader("<ping xmlns='urn:example:ping'><str>a b c d</str></ping>"))));
            assertTrue(answer, answer.contains("pingResponse") && answer.contains("<len>4</len>"));
            // An unknown operation gives a fault payload instead of an exception.
            answer = WsEngine.getXMLFromSource(engine.processMessage(service,
                new StreamSource(new StringReader("<pong xmlns='urn:example:ping'><str>a</str></pong>"))));
            assertTrue(answer, answer.contains("Fault") && answer.contains("Unknown method: pong"));
            // A byte stream is accepted as well as a reader; "a b" has two words.
            answer = WsEngine.getXMLFromSource(engine.processMessage(service,
                new StreamSource(new ByteArrayInputStream("<ping xmlns='urn:example:ping'><str>a b</str></ping>".getBytes(StandardCharsets.UTF_8)))));
            assertTrue(answer, answer.contains("<len>2</len>"));
            // The fault replaces the response that the output had opened.
            answer = WsEngine.getXMLFromSource(engine.processMessage(new QName("urn:example:ping", "HalfService"),
                new StreamSource(new StringReader("<ping xmlns='urn:example:ping'><str>abc</str></ping>"))));
            assertTrue(answer, answer.contains("SOAP-ENV:Fault") && !answer.contains("pingResponse"));
        }
        finally
        {
            System.clearProperty("CATInstallPath");
        }
    }
}
