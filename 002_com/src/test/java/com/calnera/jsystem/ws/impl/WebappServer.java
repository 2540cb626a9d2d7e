/*
 * Rebuilds target/<name> as a fresh copy of src/main/webapp, then starts an embedded Jetty server
 * on a port the system picks and serves that copy as a webapp at the root context. The constructor
 * must finish before url or webapp are used. deployPing writes into the same copy the server
 * reads, so a test adds services after startup by writing files there. The static call method is a
 * plain HttpURLConnection client that gathers status, ETag, content type and body into an Answer;
 * get and envelope build on it.
 */
package com.calnera.jsystem.ws.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the webapp of src/main/webapp, copied so that a test can add to its deployment,
 * served by an embedded Jetty on a free port of this machine.
 */
public class WebappServer
{
    /**
     * Root of the copied webapp under target; tests resolve WEB-INF paths against it.
     */
    public final Path webapp;
    /**
     * Base address of the SOAP endpoint, built from the port Jetty actually bound.
     */
    public final String url;
    private final Server _server;

    public WebappServer(String name) throws Exception
    {
        // A relative path, resolved against the working directory, as is src/main/webapp below, so
        // tests must run from the module directory.
        webapp = Paths.get("target", name);
        if (Files.exists(webapp))
        {
            try (Stream<Path> old = Files.walk(webapp))
            {
                // Reverse order puts each path before its parent, since a path sorts after its own
                // prefix: target/x/a comes before target/x, so directories are already empty when
                // they are deleted.
                old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(Paths.get("src/main/webapp")))
        {
            for (Path source : (Iterable<Path>) files::iterator)
            {
                // The walk yields the root first, whose relative path is empty, so webapp itself
                // is created before anything is copied into it. Parents always come before their
                // contents. For example, src/main/webapp/WEB-INF/web.xml becomes
                // target/<name>/WEB-INF/web.xml.
                Path target = webapp.resolve(Paths.get("src/main/webapp").relativize(source).toString());
                if (Files.isDirectory(source))
                    Files.createDirectories(target);
                else
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the operating system choose a free port; the real one is read back after
        // start.
        _server = new Server(0);
        WebAppContext context = new WebAppContext(webapp.toString(), "/");
        // Parent loader first, so classes on the test's class path take precedence over copies
        // under WEB-INF.
        context.setParentLoaderPriority(true);
        _server.setHandler(context);
        _server.start();
        // The connector reports its bound port only after start; the first connector is the one
        // Server(int) created.
        url = "http://localhost:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/webservice";
    }

    /**
     * Adds to the deployment a copy of the PingService WIDL under another service name, served by
     * the given class; a reload deploys it.
     */
    public void deployPing(String name, String stubClass) throws IOException
    {
        String widl = new String(Files.readAllBytes(webapp.resolve("WEB-INF/resources/widl/PingService.widl")), StandardCharsets.UTF_8);
        // Three textual replacements: the quoted service name, the tns entity reference and the
        // stub class name; any other occurrence of PingService stays. For name HalfService,
        // "PingService" becomes "HalfService" and tns:PingService becomes tns:HalfService.
        widl = widl.replace("\"PingService\"", "\"" + name + "\"").replace("entityRef=\"tns:PingService\"", "entityRef=\"tns:" + name + "\"")
            .replace("com.calnera.jsystem.ws.stubs.PingService", stubClass);
        // The new file lies beside the original in the widl folder, named after the service.
        Files.write(webapp.resolve("WEB-INF/resources/widl/" + name + ".widl"), widl.getBytes(StandardCharsets.UTF_8));
    }

    public void stop() throws Exception
    {
        _server.stop();
    }

    /** A response: its status, ETag and body. */
    public static class Answer
    {
        public int status;
        public String etag;
        public String contentType;
        public String body;
    }

    /**
     * Sends a request to the given URL; a body makes it a POST with that content type.
     */
    public static Answer call(String url, String contentType, String body, String ifNoneMatch) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Lets a test send an ETag back and check the conditional answer.
        if (ifNoneMatch != null)
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        // Without a body no output is opened and HttpURLConnection sends a GET. Setting output and
        // writing a body makes it a POST.
        if (body != null)
        {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer answer = new Answer();
        // Sends the request if it has not been sent yet and reads the status.
        answer.status = connection.getResponseCode();
        answer.etag = connection.getHeaderField("ETag");
        answer.contentType = connection.getContentType();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // HttpURLConnection throws from getInputStream on statuses of 400 and above, so those are
        // read from the error stream. That stream may be null when the server sent no body, which
        // leaves the body empty.
        try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            if (in != null)
                in.transferTo(bytes);
        }
        // Decoded as UTF-8 whatever charset the content type names.
        answer.body = bytes.toString(StandardCharsets.UTF_8);
        return answer;
    }

    public Answer get(String query) throws IOException
    {
        // The query is appended raw, so it must already be URL-encoded.
        return call(url + "?" + query, null, null, null);
    }

    public static String envelope(String content)
    {
        // SOAP 1.1 envelope and body with no header. Content is inserted unescaped and must itself
        // be well-formed XML.
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>"
            + content + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }
}
