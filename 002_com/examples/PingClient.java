import com.calnera.jsystem.ws.holders.IntHolder;
import com.calnera.jsystem.ws.interfaces.IPingServiceTyped;
import com.lanvebex.jsystem.ws.FaultException;
import com.lanvebex.jsystem.ws.IMethodCall;
import com.lanvebex.jsystem.ws.IServiceProxy;
import com.lanvebex.jsystem.ws.ServiceProxyFactory;

/**
 * Example: calls PingService on the started server through the JAX-WS client, once with an
 * untyped method call and once through the typed interface, and prints the word count.
 * Without an argument the call sends no str, which the service rejects with a fault.
 */
public class PingClient
{
    public static void main(String[] args) throws Exception
    {
        String endpoint = System.getProperty("endpoint", "http://localhost:8080/webservice?id=PingService");
        IServiceProxy proxy = ServiceProxyFactory.getInstance().createServiceProxy("PingService", endpoint, null);

        IMethodCall call = proxy.createMethodCall("ping");
        if (args.length > 0)
        {
            call.writeNextInputParam(args[0]);
        }
        try
        {
            if (call.invoke() == null)
            {
                System.out.println("untyped: len = " + call.readNextOutputParam());
            }
            else
            {
                System.out.println("untyped: fault " + call.readFault());
            }
        }
        catch (FaultException e)
        {
            System.out.println("untyped: fault " + e.getMessage());
            return;
        }

        IntHolder len = new IntHolder();
        ((IPingServiceTyped) proxy).ping(args[0], len);
        System.out.println("typed: len = " + len.getValue());
    }
}
