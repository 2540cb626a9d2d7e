/*
 * Handles calls on a dynamic proxy and turns them into SOAP calls. Object methods are answered
 * locally, createMethodCall returns a JaxwsMethodCall for manual use, and close does nothing. Any
 * other method is looked up by name in the described interface; its first arguments are written as
 * inputs, and after invoke each output is stored into the holder argument that follows them, or a
 * deserialized fault is thrown. An exception whose exact class the Java method declares passes
 * through unchanged; anything else is wrapped in a FaultException.
 */
package com.calnera.jsystem.ws.impl.was;

import com.lanvebex.jsystem.ws.FaultException;
import com.lanvebex.jsystem.ws.IMethodCall;
import com.lanvebex.jsystem.ws.IServiceProxy;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaHolder;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

public class JaxwsServiceProxy implements InvocationHandler
{
   private CATIMonitor _monitor = CATMonitorManager.get("webservices");

   private XmlSupport _xmlSupport;
   private Transformer _transformer;
   private IInterface _interf;
   private Service _service;
   private QName _portName;

   public JaxwsServiceProxy(XmlSupport xmlSupport, Transformer transformer,
         IInterface interf, Service service, QName portName)
   {
      _xmlSupport = xmlSupport;
      _transformer = transformer;
      _interf = interf;
      _service = service;
      _portName = portName;
   }

   // InvocationHandler interface

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
   {
      String name = method.getName();

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("JaxwsServiceProxy.invoke(" + method + ", "
               + (args != null ? Arrays.asList(args) : null) + ")");
      }

      // Object's own methods are answered by the proxy itself.
      if (method.getDeclaringClass().equals(Object.class))
         return name.equals("equals") ? Boolean.valueOf(proxy == args[0]) : name.equals("hashCode")
               ? (Object) Integer.valueOf(System.identityHashCode(proxy)) : "JaxwsServiceProxy(" + _interf.getQName() + ")";

      // createMethodCall
      if (name.equals("createMethodCall")
            && method.getDeclaringClass().equals(IServiceProxy.class))
      {
         // The method name is the first argument; each created call gets its own Dispatch, and
         // unlike the direct path below, no SOAPAction is set on it.
         IMethod m = _interf.getMethod((String)args[0]);

         if (m == null)
         {
            throw new IllegalArgumentException("Unknown method " + args[0]);
         }

         return new JaxwsMethodCall(m, _service.createDispatch(
               _portName, Source.class, Service.Mode.PAYLOAD),
               _xmlSupport, _transformer);
      }

      // close
      if (name.equals("close")
            && method.getDeclaringClass().equals(IServiceProxy.class))
      {
         return null;
      }

      // Holds the exception classes the Java method declares; the catch below matches exact
      // classes only, so a subclass of a declared type is still wrapped.
      Set exceptions = new HashSet();
      exceptions.addAll(Arrays.asList(method.getExceptionTypes()));
      
      try
      {
         IMethod m = _interf.getMethod(method.getName());
         if (m == null)
         {
            throw new IllegalArgumentException("Unknown method " + method);
         }
   
         Dispatch dispatch = _service.createDispatch(_portName,
               Source.class, Service.Mode.PAYLOAD);
         // The SOAPAction is set to the bare method name on this call's own Dispatch.
         dispatch.getRequestContext().put(
               "javax.xml.ws.soap.http.soapaction.uri", m.getName());
   
         // create method call
         IMethodCall mc = new JaxwsMethodCall(m, dispatch, _xmlSupport, _transformer);
   
         // write parameters
         int inParams = m.getParameters(IParameter.Direction.IN).size();
         // Only the first inParams arguments are written; the rest are read below as holders at
         // index inParams + ii. For example, with 2 IN and 1 OUT parameters, args[0] and args[1]
         // are sent and args[2] receives the output.
         for (int ii = 0; ii < inParams; ii++)
         {
            mc.writeNextInputParam(args[ii]);
         }
   
         // call
         QName fault = mc.invoke();
   
         // read output parameters
         if (fault == null)
         {
            List out = m.getParameters(IParameter.Direction.OUT);
   
            for (int ii = 0, outParams = out.size(); ii < outParams; ii++)
            {
               IType type = ((IParameter)out.get(ii)).getType().resolve();
   
               // call holder.setValue(mc.readNextOutputParam())
   
               JavaType jt = (JavaType)type.getRepresentation(Model.javaTypeClass);
               // Both the value class and the holder class are needed to find setValue; if either
               // representation is missing, the call fails.
               if (jt == null)
               {
                  String msg = "The type " + type.getQName()
                        + " does not have an associated {urn:com:lanvebex:widl:managed}type";
                  if (_monitor.isTracing(1))
                  {
                     _monitor.traceText(msg);
                  }
                  throw new IllegalArgumentException(msg);
               }
   
               JavaHolder jh = (JavaHolder)type.getRepresentation(Model.javaHolderClass);
               if (jh == null)
               {
                  String msg = "The type " + type.getQName()
                        + " does not have an associated {urn:com:lanvebex:widl:managed}holder";
                  if (_monitor.isTracing(1))
                  {
                     _monitor.traceText(msg);
                  }
                  throw new IllegalArgumentException(msg);
               }
   
               Class type_c;
               try
               {
                  type_c = Utils.loadJavaType(jt.getClassName());
               }
               catch (Exception e)
               {
                  String msg = "Unable to load or instantiate " + jt.getClassName();
                  if (_monitor.isTracing(1))
                  {
                     _monitor.traceText(msg);
                  }
                  throw new IllegalArgumentException(msg, e);
               }
   
               Class holder_c;
               try
               {
                  holder_c = Utils.loadJavaType(jh.getClassName());
               }
               catch (Exception e)
               {
                  String msg = "Unable to load or instantiate " + jh.getClassName();
                  if (_monitor.isTracing(1))
                  {
                     _monitor.traceText(msg);
                  }
                  throw new IllegalArgumentException(msg, e);
               }
   
               Method m2;
               try
               {
                  // setValue is found by the exact value class, so a holder that declares only
                  // setValue(Object) is not found for a String type.
                  m2 = holder_c.getMethod("setValue", new Class[] { type_c });
               }
               catch (Exception e)
               {
                  String msg = "Unable to access setValue method on " + holder_c;
                  if (_monitor.isTracing(1))
                  {
                     _monitor.traceText(msg);
                  }
                  throw new IllegalArgumentException(msg, e);
               }
   
               try
               {
                  // The output is read inside this try, so a deserialization failure is also
                  // reported as a setValue failure.
                  m2.invoke(args[inParams + ii], new Object[] {
                        mc.readNextOutputParam() });
               }
               catch (Exception e)
               {
                  String msg = "Unable to invoke setValue method on " + holder_c;
                  if (_monitor.isTracing(1))
                  {
                     _monitor.traceText(msg);
                  }
                  throw new IllegalArgumentException(msg, e);
               }
            }
   
            // A successful call always returns null to the proxy caller.
            return null;
         }
         else
         {
            // throw the fault back
            throw (Throwable)mc.readFault();
         }
      }
      catch (Throwable t)
      {
         // allowed to throw the exception?
         if (exceptions.contains(t.getClass()))
         {
            // Used when the exact class is declared, for example a fault exception produced by
            // readFault; the lookup and holder errors raised above also reach this check.
            throw t;
         }

         // otherwise wrap it up
         throw new FaultException(t);
      }
   }
}
