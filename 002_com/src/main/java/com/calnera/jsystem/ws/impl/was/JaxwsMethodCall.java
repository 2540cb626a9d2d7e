/*
 * Performs one wrapped SOAP payload call through a JAX-WS Dispatch and then reads its result.
 * Callers write input parameters one at a time into a character buffer, call invoke, and then read
 * either the output parameters or the fault, in order. _inIndex and _outIndex track progress
 * through the method's IN and OUT parameter lists. invoke closes the wrapper element, sends the
 * buffer, copies the returned Source through the Transformer into characters, and leaves a reader
 * positioned on the response or on the fault detail. The prefix map built with the start tag is
 * copied to every parameter serializer.
 */
package com.calnera.jsystem.ws.impl.was;

import com.lanvebex.jsystem.ws.FaultException;
import com.lanvebex.jsystem.ws.IMethodCall;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.ReaderException;
import com.calnera.jsystem.xml.StreamReader;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPFaultException;

import org.xml.sax.InputSource;

public class JaxwsMethodCall implements IMethodCall
{
   private CATIMonitor _monitor = CATMonitorManager.get("webservices");

   private IMethod _method;
   private Dispatch<Source> _dispatch;
   private XmlSupport _xmlSupport;
   private Transformer _transformer;
   /**
    * Index of the next IN parameter to write; while it is zero the wrapper start tag has not been
    * written yet.
    */
   private int _inIndex;
   /**
    * Index of the next OUT parameter to read; it only moves forward, so each output can be read
    * once.
    */
   private int _outIndex;
   /**
    * Holds the request XML: the start tag, then each serialized parameter; invoke appends the end
    * tag.
    */
   private CharArrayWriter _inWriter;
   /**
    * Set by invoke: positioned on the response element after a normal reply, or on the matched
    * fault element after a SOAP fault. readNextOutputParam and readFault continue from there.
    */
   private IReader _responseReader;
   /**
    * Namespace URI to prefix, filled by writeStartTag; each serializer receives its own copy, so
    * changes one serializer makes do not reach the next parameter.
    */
   private Map _uriToPrefix;
   /**
    * Set only when invoke matches a SOAP fault to one of the method's fault types; once set,
    * output reading is refused and readFault is allowed.
    */
   private QName _faultQName;

   public JaxwsMethodCall(IMethod method, Dispatch<Source> dispatch, XmlSupport xmlSupport,
         Transformer transformer)
   {
      _method = method;
      _dispatch = dispatch;
      _xmlSupport = xmlSupport;
      _transformer = transformer;
      _inWriter = new CharArrayWriter();
      _uriToPrefix = new HashMap();
   }

   // IMethodCall interface

   public String[] getFaultJavaTypes()
   {
      // Faults whose resolved type has no Java representation are skipped, so the array can be
      // shorter than the fault set, and its order follows the set's iteration order.
      Set faults = _method.getFaults();

      List list = new ArrayList();
      Iterator it = faults.iterator();
      while (it.hasNext())
      {
         IFault fault = (IFault) it.next();

         JavaType jt = (JavaType) fault.getType().resolve()
               .getRepresentation(Model.javaTypeClass);

         if (jt != null)
         {
            list.add(jt.getClassName());
         }
      }

      return (String[]) list.toArray(new String[list.size()]);
   }

   public QName[] getFaultXsdTypes()
   {
      // Faults whose type does not resolve are skipped; invoke compares fault detail element names
      // against the local parts of these QNames.
      Set faults = _method.getFaults();

      List list = new ArrayList();
      Iterator it = faults.iterator();
      while (it.hasNext())
      {
         IFault fault = (IFault) it.next();

         IType nt = fault.getType().resolve();
         if (nt != null)
            list.add(nt.getQName());
      }

      return (QName[]) list.toArray(new QName[list.size()]);
   }

   public String getName()
   {
      return _method.getName();
   }

   public String[] getParamJavaTypes(IParameter.Direction direction)
   {
      // Unlike the fault lookup, the array keeps one slot per parameter, so a parameter without a
      // Java representation leaves null at its position and indexes stay aligned with
      // getParamNames.
      List in = _method.getParameters(direction);

      String[] inTypes = new String[in.size()];
      for (int ii = 0, size = in.size(); ii < size; ii++)
      {
         IParameter param = (IParameter) in.get(ii);

         JavaType jt = (JavaType) param.getType().resolve()
               .getRepresentation(Model.javaTypeClass);

         if (jt != null)
         {
            inTypes[ii] = jt.getClassName();
         }
      }
      return inTypes;
   }

   public String[] getParamNames(IParameter.Direction direction)
   {
      List in = _method.getParameters(direction);

      String[] inNames = new String[in.size()];
      for (int ii = 0, size = in.size(); ii < size; ii++)
      {
         IParameter param = (IParameter) in.get(ii);
         inNames[ii] = param.getName();
      }
      return inNames;
   }

   public QName[] getParamXsdTypes(IParameter.Direction direction)
   {
      // The QName is taken from the declared type without resolving it, unlike the Java type
      // lookups.
      List in = _method.getParameters(direction);

      QName[] inTypes = new QName[in.size()];
      for (int ii = 0, size = in.size(); ii < size; ii++)
      {
         IParameter param = (IParameter) in.get(ii);

         inTypes[ii] = param.getType().getQName();
      }
      return inTypes;
   }

   public QName invoke() throws FaultException
   {
      // Returns null after a normal response and the matched fault type QName after a recognized
      // SOAP fault; every other failure, including an unmatched fault, is thrown as a
      // FaultException.
      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## invoke: "
               + _method.getInterface().getQName() + "." + _method.getName());
      }

      try
      {
         // A method called without input parameters still needs its start tag.
         if (_inIndex == 0)
         {
            writeStartTag(_method.getParameters(IParameter.Direction.IN));
         }
         // close writing tag
         _inWriter.write("</");
         // Each invoke appends another end tag to the same buffer, so a second invoke on this
         // object would send a different payload.
         _inWriter.write(_method.getName());
         _inWriter.write(">");

         // get source
         Source source = _dispatch.invoke(new StreamSource(new CharArrayReader(_inWriter.toCharArray())));

         // shape response
         CharArrayWriter temp = new CharArrayWriter();
         StreamResult result = new StreamResult(temp);
         // Copying the returned Source into characters lets the project's own reader parse it,
         // whatever Source type the dispatch returned.
         _transformer.transform(source, result);

         // create reader
         CharArrayReader reader = new CharArrayReader(temp.toCharArray());
         _responseReader = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl")
               .createReader(new InputSource(reader),
                     new HashMap());

         // The reader must find <methodName>Response in the interface namespace; for example,
         // method getOrder expects getOrderResponse, and readNextOutputParam continues reading
         // after it.
         if (!_responseReader.gotoElement(_method.getName() + "Response",
               _method.getInterface().getQName().getNamespaceURI()))
         {
            // Thrown inside the try, so the general handler below catches it and wraps it in
            // another FaultException.
            throw new FaultException("No response element found");
         }

         return null;
      }
      catch (SOAPFaultException sfe)
      {
         if (_monitor.isTracing(1))
         {
            _monitor.traceText(Utils.toString(sfe));
         }

         try
         {
            CharArrayWriter temp = new CharArrayWriter();
            // The fault detail node is serialized and reparsed in the same way as a normal
            // response.
            DOMSource source = new DOMSource(sfe.getFault().getDetail());
            StreamResult result = new StreamResult(temp);
            _transformer.transform(source, result);

            // create reader
            CharArrayReader reader = new CharArrayReader(temp.toCharArray());
            _responseReader = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl")
                  .createReader(new InputSource(reader),
                        new HashMap());

            // Looks for an element named detail, passing null as the namespace.
            if (!_responseReader.gotoElement("detail", null))
            {
               throw new FaultException("No detail element found", sfe);
            }
            
            int event;
            // On each event 1, the local name minus a prefix as long as the method name is
            // compared with the fault type local parts. For example, method getOrder and detail
            // child getOrderNotFound give NotFound, which matches a fault type whose local part is
            // NotFound. A name shorter than the method name throws, and the inner catch wraps
            // that. The loop stops when next returns 7.
            do
            {
               event = _responseReader.next();
               if (event == 1)
               {
                  String tagName = _responseReader.getLocalName().substring(
                        _method.getName().length());
                  QName[] types = getFaultXsdTypes();
                  for (int i = 0; i < types.length; i++)
                  {
                     if (types[i].getLocalPart().equals(tagName))
                     {
                        _faultQName = types[i];
                        // The reader stays on the matched element, whose subtree readFault then
                        // deserializes.
                        return _faultQName;
                     }
                  }
               }
            } while (event != 7);
            
            throw new FaultException("No detail content", sfe);
         }
         catch (Throwable t)
         {
            // Failures here, including the FaultExceptions thrown above, are wrapped by this catch
            // only; an exception thrown from a catch block does not reach the outer handler.
            if (_monitor.isTracing(1))
            {
               _monitor.traceText(Utils.toString(t));
            }
            throw new FaultException(t);
         }
      }
      catch (Throwable t)
      {
         if (_monitor.isTracing(1))
         {
            _monitor.traceText(Utils.toString(t));
         }
         throw new FaultException(t);
      }   
   }

   public Object readFault() throws XmlDeserializationException
   {
      return readFault(null);
   }

   public Object readFault(IXmlDeserializer deserializer)
         throws XmlDeserializationException
   {
      // Valid only after invoke has returned a fault QName; without an explicit deserializer, the
      // one registered for that QName is used.
      if (_faultQName == null)
      {
         throw new IllegalStateException("No fault defined");
      }

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## Processing fault: " + _faultQName);
      }

      if (deserializer == null)
      {
         deserializer = _xmlSupport.getDeserializer(_faultQName);
      }

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## Using deserializer: "
               + deserializer.getClass().getName());
      }

      try
      {
         // Only the subtree of the current element, the matched fault element, is deserialized.
         return deserializer.deserialize(new StreamReader(_responseReader.subtree()));
      }
      catch (ReaderException e)
      {
         throw new XmlDeserializationException(e);
      }
   }      

   public Object readNextOutputParam() throws XmlDeserializationException
   {
      return readNextOutputParam(null);
   }

   public Object readNextOutputParam(IXmlDeserializer deserializer)
         throws XmlDeserializationException
   {
      if (_faultQName != null)
      {
         throw new IllegalStateException("Method call has faulted");
      }

      List out = _method.getParameters(IParameter.Direction.OUT);
      // Outputs are read in declaration order, one per call; the default deserializer is chosen by
      // the parameter's resolved type.
      if (_outIndex >= out.size())
      {
         String msg = "No more output parameters";
         if (_monitor.isTracing(1))
         {
            _monitor.traceText(msg);
         }
         throw new IllegalStateException(msg);
      }

      IParameter param = (IParameter) out.get(_outIndex);
      IType type = param.getType().resolve();

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## Processing out parameter: " + param.getName()
               + " " + type.getQName());
      }

      if (deserializer == null)
      {
         deserializer = _xmlSupport.getDeserializer(type.getQName());
      }

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## Using deserializer: "
               + deserializer.getClass().getName());
      }

      // The index advances before reading, so a failed read still uses up this parameter.
      _outIndex++;

      int event;
      try
      {
         // Skips events until the next event 1, whose subtree becomes this parameter's value;
         // reaching event 7 or 2 first ends the search with an error.
         do
         {
            event = _responseReader.next();
            if (event == 1)
            {
               return deserializer.deserialize(new StreamReader(
                     _responseReader.subtree()));
            }
         } while (event != 7
               && event != 2);

         throw new XmlDeserializationException(
               "No output parameter found found");
      }
      catch (ReaderException e)
      {
         throw new XmlDeserializationException(e);
      }
   }

   public void writeNextInputParam(Object obj) throws XmlSerializationException
   {
      writeNextInputParam(obj, null);
   }

   public void writeNextInputParam(Object obj, IXmlSerializer serializer)
         throws XmlSerializationException
   {
      // Inputs must be written in declaration order, one per call; the default serializer is
      // chosen by the parameter's resolved type.
      List in = _method.getParameters(IParameter.Direction.IN);
      if (_inIndex >= in.size())
      {
         String msg = "All input parameters have already been written";
         if (_monitor.isTracing(1))
         {
            _monitor.traceText(msg);
         }
         throw new IllegalStateException(msg);
      }

      IParameter param = (IParameter) in.get(_inIndex);
      IType type = param.getType().resolve();

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## Processing in parameter: " + param.getName()
               + " " + type.getQName());
      }

      if (serializer == null)
      {
         serializer = _xmlSupport.getSerializer(type.getQName());
      }

      if (_monitor.isTracing(1))
      {
         _monitor.traceText("## Using serializer: "
               + serializer.getClass().getName());
      }

      // The first parameter triggers the start tag, which also fills the prefix map that
      // serializers receive.
      if (_inIndex == 0)
      {
         try
         {
            writeStartTag(in);
         }
         catch (Throwable t)
         {
            throw new XmlSerializationException(t);
         }
      }

      // write parameter
      String elemName = ((IParameter)in.get(_inIndex++)).getName();
      // When tracing, the parameter is first serialized into a separate buffer so its XML can be
      // logged and then copied into the request; both paths append the same text.
      if (_monitor.isTracing(1))
      {
         CharArrayWriter writer = new CharArrayWriter();
         serializer.serialize(obj, elemName, new HashMap(
               _uriToPrefix), writer);
         String str = writer.toString();
         _monitor.traceText(str);
         try
         {
            _inWriter.write(str);
         }
         catch (IOException e)
         {
            _monitor.traceText(Utils.toString(e));
            throw new XmlSerializationException(e);
         }
      }
      else
      {
         serializer.serialize(obj, elemName, new HashMap(
            _uriToPrefix), _inWriter);
      }
   }

   /**
    * Writes the wrapper start tag with its namespace declarations, once per call: before the
    * first parameter, or in invoke when no parameter was written.
    */
   private void writeStartTag(List in) throws IOException
   {
      // write tag name and name spaces
      _uriToPrefix.put(_method.getInterface().getQName()
            .getNamespaceURI(), "");
      // The interface namespace becomes the default namespace with an empty prefix, and XSI is
      // mapped to the NS_XSI local part, which serializers look up to write nil elements.
      _uriToPrefix.put(Namespace.NS_XSI.getNamespaceURI(), Namespace.NS_XSI.getLocalPart());

      // add the other prefixes
      {
         // Namespaces without a known prefix are named ns1, ns2, ... gen advances for every
         // such parameter, even when its uri repeats, and a later put replaces the earlier
         // prefix. Two parameters in one unknown namespace are therefore declared as ns2. A
         // parameter in the interface namespace likewise replaces its empty prefix; the default
         // declaration is then added on its own below.
         int gen = 1;
         for (int ii = 0; ii < in.size(); ii++)
         {
            String uri = ((IParameter) in.get(ii)).getType().resolve()
                  .getQName().getNamespaceURI();
            String prefix = Namespace.getPrefix(uri);
            _uriToPrefix.put(uri, prefix != null ? prefix : "ns"
                  + gen++);
         }
      }

      _inWriter.write("<");
      _inWriter.write(_method.getName());

      // Each mapping becomes one xmlns declaration, with an empty prefix written as the default
      // xmlns; the order follows HashMap iteration and is not fixed.
      Iterator iter = _uriToPrefix.entrySet().iterator();
      while (iter.hasNext())
      {
         Map.Entry entry = (Map.Entry) iter.next();

         String uri = (String) entry.getKey();
         String prefix = (String) entry.getValue();

         _inWriter.write(prefix.length() > 0 ? (" xmlns:" + prefix) : " xmlns");
         _inWriter.write("=\"");
         _inWriter.write(uri);
         _inWriter.write("\"");
      }
      String uri = _method.getInterface().getQName().getNamespaceURI();
      // Checks the final prefix, so the default declaration is written exactly once: either from
      // the loop above or here.
      if (!"".equals(_uriToPrefix.get(uri)))
         _inWriter.write(" xmlns=\"" + uri + "\"");

      // add the prefix for the envelope
      _uriToPrefix.put(Namespace.NS_SOAPENV.getNamespaceURI(), "S");

      // The envelope prefix S was added after the declarations, so serializers receive it in their
      // map although this element does not declare it.
      _inWriter.write(">");
   }
}
