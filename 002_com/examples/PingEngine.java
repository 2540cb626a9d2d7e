import com.calnera.jsystem.ws.impl.was.WsEngine;
import com.calnera.jsystem.ws.impl.was.WsEngineFactory;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Example: the part of a JAX-WS provider endpoint that hands a request payload to WsEngine and
 * prints the response payload. Arguments: the words to count, then optionally the operation
 * (default ping; another name gives a fault payload).
 */
public class PingEngine
{
    public static void main(String[] args) throws Exception
    {
        String operation = args.length > 1 ? args[1] : "ping";
        String payload = "<" + operation + " xmlns=\"urn:example:ping\"><str>" + args[0] + "</str></" + operation + ">";
        WsEngine engine = WsEngineFactory.createInstance(null);
        System.out.println(WsEngine.getXMLFromSource(
            engine.processMessage(new QName("urn:example:ping", "PingService"), new StreamSource(new StringReader(payload)))));
    }
}
