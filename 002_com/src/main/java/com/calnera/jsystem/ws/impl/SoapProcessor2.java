/*
 * Handles one web service call: processMessage parses the request XML and finds the target method.
 * In SOAP mode the name comes from the first child of the Body; in REST mode it comes from the
 * method argument. It then loads and instantiates the Java stub and reflectively invokes the
 * stub's method with this object as its IMethodData. During that call the stub pulls inputs
 * through readNextInputParam and pushes outputs through writeNextOutputParam; these share the
 * reader position and the _inIndex and _outIndex counters. The first output write runs
 * beginResponse; afterwards endResponse closes the response, or faultResponse writes a fault. The
 * counters start at zero and are only ever incremented, so the counting assumes one processMessage
 * call per instance.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.ETagException;
import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.IXmlDeserializer2;
import com.calnera.jsystem.ws.IXmlFault;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaImplementation;
import com.calnera.jsystem.ws.widl.parser.java.JavaInterface;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.ReaderException;
import com.calnera.jsystem.xml.StreamReader;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.xml.sax.InputSource;

public class SoapProcessor2 implements IMethodData,ISoapProcessor
{
  /**
   * SOAP mode expects and writes a SOAP envelope; REST mode reads the root element directly and
   * writes the bare response element.
   */
  private final static int SOAP_MODE = 1;
  private final static int REST_MODE = 2;
  
  /**
   * Shared by all instances; every trace in this class is guarded by level 1.
   */
  private static CATIMonitor _monitor = CATMonitorManager.get("webservices");
  /**
   * Local name looked up in the SOAP envelope namespace to position the reader at the Body.
   */
  private static String SOAP_BODY = "Body";
  
  private Writer _outWriter;
  private IReader _requestReader;
  private IMethod _method;
  /**
   * Index into the method's IN parameter list for the next readNextInputParam call.
   */
  private int _inIndex;
  /**
   * Count of output parameters written; zero means beginResponse has not run, and processMessage
   * and faultResponse use this to tell whether the response element is already open.
   */
  private int _outIndex;
  private XmlSupport _xmlSupport;
  private int _mode;
  /**
   * Service object, possibly wrapped in a DynamicStub; beginResponse asks it for the ETag header.
   */
  private Object stub;
  private HttpServletResponse _response;
  
  public void processMessage(
    IImplementation implementation,
    Reader             requestReader,
    Writer             responseWriter,
    Object             nativeRequest,
    HttpServletResponse nativeResponse,
    String method)
  throws IOException
  {
    // A null method name selects SOAP, where the name is read from the request; any non-null name
    // selects REST and is used as given.
    _mode = (method == null) ? SOAP_MODE : REST_MODE;

    // Supplies serializers and deserializers by type QName, built from the WIDL model of this
    // implementation.
    _xmlSupport = new XmlSupportImpl(
      implementation.getWidlFile().getModel(),
      _monitor,
      nativeRequest);

    _outWriter = responseWriter;
    _response = nativeResponse;
    
    try
    {
      _requestReader = Factory.createInstance(
        "com.calnera.jsystem.xml.impl.FactoryImpl")
        .createReader(new InputSource(requestReader), new HashMap());
      
      // In REST mode the reader stays at the start of the document, so the loop below stops at the
      // root element.
      if(_mode==SOAP_MODE && !_requestReader.gotoElement(
        SOAP_BODY, Namespace.NS_SOAPENV.getNamespaceURI()))
        throw new IOException("No SOAP body found");

      int state = 0;

      // Reader states: 1 = start of element, 2 = end of element, 7 = end of input
      while(true)
      {
        // Any state other than start, end or end of input, such as text, is skipped.
        state = _requestReader.next();
        
        if(state==1)
          break;
        
        if(state==7 || state==2)
          throw new IOException("No body content found");
      }

      // For example, a <getUser> element as first child of the Body selects the method getUser.
      if(_mode==SOAP_MODE)
        method = _requestReader.getLocalName();
      
      if(_monitor.isTracing(1))
        _monitor.traceText("## Requested webmethod: " + method);

      // An unknown name throws, and the outer catch turns it into a fault response.
      _method = implementation.getInterface().resolve().getMethod(method);

      if(_method==null)
        throw new IOException("Unknown method: " + method);

      // Java implementation representation

      JavaInterface javaInterface = (JavaInterface)
        implementation.getInterface().resolve().getRepresentation(
          Model.javaInterfaceClass);

      if(javaInterface==null)
        throw new IOException(
          "No java interface class defined for interface: " +
          implementation.getInterface().getQName());

      // Locate stub

      Class interfaceClass = null;

      if(_monitor.isTracing(1))
        _monitor.traceText("## Loading class " + javaInterface.getClassName());
      
      try
      {
        // Loaded by name through Class.forName; a failure is traced and rethrown as an IOException
        // with a short message.
        interfaceClass = Class.forName(javaInterface.getClassName());
      }
      catch(Exception ex)
      {
        String txt = "Unable to load: " + javaInterface.getClassName();
        if(_monitor.isTracing(1))
        {
          _monitor.traceText(txt);
          _monitor.traceText(Utils.toString(ex));
        }
        throw new IOException(txt);
      }

      JavaImplementation javaImplementation = (JavaImplementation)
        implementation.getRepresentation(Model.javaImplementationClass);

      if(javaImplementation==null)
        throw new IOException(
          "No java stub class defined for service: " + implementation.getQName());

      if(_monitor.isTracing(1))
        _monitor.traceText("## Instantiating " + javaImplementation.getClassName());
      
      try
      {
        // newInstance needs an accessible no-argument constructor; any exception here, including
        // from setRequest or ifNoneMatch, is reported as "Unable to instantiate".
        stub = Class.forName(javaImplementation.getClassName()).newInstance();
        if(nativeRequest!=null && stub instanceof IRequestAware)
          ((IRequestAware)stub).setRequest(nativeRequest);
        
        // The cast assumes nativeRequest is an HttpServletRequest; a ClassCastException lands in
        // the catch below.
        if(nativeRequest != null && stub instanceof ICacheableServiceCall) {
          // If-None-Match
          String ifNoneMatch = ((HttpServletRequest) nativeRequest).getHeader("If-None-Match");
          if (ifNoneMatch != null) {
            if(_monitor.isTracing(1))
              _monitor.traceText("## If-None-Match = " + ifNoneMatch);
            ((ICacheableServiceCall) stub).ifNoneMatch(ifNoneMatch);
          }
        }
      }
      catch(Exception ex)
      {
        String txt = "Unable to instantiate: " +
          javaImplementation.getClassName();
        if(_monitor.isTracing(1))
        {
          _monitor.traceText(txt);
          _monitor.traceText(Utils.toString(ex));
        }
        throw new IOException(txt);
      }

      // A stub class that does not implement the Java interface is wrapped in a dynamic stub built
      // from the resolved interface model.
      if(!interfaceClass.isAssignableFrom(stub.getClass()))
      {
        if(_monitor.isTracing(1))
          _monitor.traceText("## Creating dynamic proxy for " + stub.getClass());
        stub = DynamicStub.createStub(
          implementation.getInterface().resolve(),
          interfaceClass,
          stub, _monitor);
      }

      // Locate method
      Method serviceMethod = null;
      
      try
      {
        // The service method has the same name as the web method and takes a single IMethodData
        // argument.
        serviceMethod = stub.getClass().getMethod(
          method, new Class[] {IMethodData.class});
      }
      catch(Exception ex)
      {
        String txt = "Unable to find method: " + method;
        if(_monitor.isTracing(1))
        {
          _monitor.traceText(txt);
          _monitor.traceText(Utils.toString(ex));
        }
        throw new IOException(txt);
      }
      
      try
      {
        // Invoke web service method
        serviceMethod.invoke(stub, new Object[] {this});
        // A method that wrote no output still gets an empty response element: beginResponse opens
        // it and endResponse closes it.
        if(_outIndex==0)
          beginResponse();
        endResponse(null);
      }
      catch(InvocationTargetException ex)
      {
        if(_monitor.isTracing(1))
          _monitor.traceText(Utils.toString(ex));

        Throwable throwable = ex.getTargetException();
        // The stub signals that the client's cached copy is current; the status becomes 304 and no
        // body is written.
        if (throwable instanceof ETagException) {
          String etag = ((ETagException) throwable).getETag();
          if(_monitor.isTracing(1))
            _monitor.traceText("## Use client cache: " + etag);
          nativeResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);

        } else {
          // Other exceptions go to endResponse, which looks for a declared fault matching the
          // exception's type name.
          endResponse(throwable);
        }
      }
      catch(Throwable throwable)
      {
        if(_monitor.isTracing(1))
          _monitor.traceText(Utils.toString(throwable));

        // Reached for failures of the reflective call itself, or for an XmlSerializationException
        // from beginResponse; the fault gets no serializer.
        faultResponse(throwable, null, null);
      }
    }
    catch(Throwable th)
    {
      // Failures before invocation, such as an unknown method or an unloadable class, are traced
      // and answered with a fault.
      if(_monitor.isTracing(1))
        _monitor.traceText(Utils.toString(th));
      faultResponse(th, null, null);
    }
  }
  
  /**
   * Builds a map from namespace URI to prefix and writes the opening envelope, if any, and the
   * <method>Response start tag with its xmlns declarations. It returns the map so the first output
   * serializer can reuse the prefixes. Any failure is wrapped in XmlSerializationException.
   */
  Map beginResponse() throws XmlSerializationException {
    try {
      if(_monitor.isTracing(1))
        _monitor.traceText("## Begin Response");

      // ETag
      if (stub instanceof ICacheableServiceCall) {
        // The ETag header is added before any body is written.
        String etag = ((ICacheableServiceCall) stub).getEtag();
        if(_monitor.isTracing(1))
          _monitor.traceText("## ETag = " + etag);
        _response.addHeader("ETag", etag);
      }
      
      List outParams =
        _method.getParameters(IParameter.Direction.OUT);
  
      // Create output namespaces
  
      String outPrefix = "ns";
      // Generated prefixes are ns1, ns2 and so on. Two output types in different unregistered
      // namespaces get ns1 and ns2. A URI seen twice keeps only the later prefix, so ns1 is
      // dropped and ns2 kept.
      int prefixIndex = 1;
  
      Map outNamespaces = new HashMap();
  
      if(_mode==SOAP_MODE)
        outNamespaces.put(Namespace.NS_SOAPENV.getNamespaceURI(),
          Namespace.NS_SOAPENV.getLocalPart());
      // The empty prefix makes the interface namespace the default namespace (bare xmlns, see
      // below). An output type in the same namespace overwrites this entry with a prefix, and the
      // default declaration is then added on its own.
      outNamespaces.put(_method.getInterface().getQName().getNamespaceURI(), "");
      outNamespaces.put(Namespace.NS_XSI.getNamespaceURI(),
        Namespace.NS_XSI.getLocalPart());
  
      for(int i = 0; i < outParams.size(); i++)
      {
        IType type = ((IParameter)outParams.get(i)).getType().resolve();
        String uri = type.getQName().getNamespaceURI();
        String prefix = Namespace.getPrefix(uri);
        // When Namespace.getPrefix returns null, a generated prefix is used.
        if(prefix==null)
          prefix = outPrefix + prefixIndex++;
        outNamespaces.put(uri, prefix);
      }
  
      // Write response
  
      if(_mode==SOAP_MODE)
      {
        _outWriter.write("<SOAP-ENV:Envelope xmlns:SOAP-ENV=" +
          "\"http://schemas.xmlsoap.org/soap/envelope/\">");
        _outWriter.write("<SOAP-ENV:Body>");
        _outWriter.flush();
      }
      
      _outWriter.write("<");
      _outWriter.write(_method.getName());
      _outWriter.write("Response");
  
      // HashMap order, so the order of the xmlns attributes is not fixed.
      Set entries = outNamespaces.entrySet();
      Iterator iter = entries.iterator();
  
      while(iter.hasNext())
      {
        Map.Entry entry = (Map.Entry)iter.next();
        String uri = (String)entry.getKey();
        String prefix = (String)entry.getValue();
        // An empty prefix is written as a bare default declaration.
        _outWriter.write((prefix.length() > 0) ? " xmlns:" + prefix :
          " xmlns");
        _outWriter.write("=\"");
        _outWriter.write(uri);
        _outWriter.write("\"");
      }
      String uri = _method.getInterface().getQName().getNamespaceURI();
      if(!"".equals(outNamespaces.get(uri)))
        _outWriter.write(" xmlns=\"" + uri + "\"");
  
      _outWriter.write(">");
      
      return outNamespaces;
    }
    catch(Throwable th) {
      throw new XmlSerializationException(th);
    }
  }
  
  /**
   * With null, closes the response element and, in SOAP mode, the envelope. With an exception,
   * looks up a serializer for a declared fault and hands over to faultResponse. Never throws;
   * errors are only traced.
   */
  void endResponse(Throwable throwable)
  {
    try
    {
      if(_monitor.isTracing(1))
        _monitor.traceText("## End Response");
      
      if(throwable != null)
      {
        // Process fault
  
        IXmlSerializer serializer = null;
        QName detailQName = null;
  
        // Only IXmlFault exceptions carry a type name that can be matched against the method's
        // declared faults.
        if(throwable instanceof IXmlFault)
        {
          try
          {
            QName typeName = ((IXmlFault)throwable).getTypeName();
            IFault fault = _method.getFault(typeName);
            if(fault != null)
            {
              if(_monitor.isTracing(1))
                _monitor.traceText("## Processing fault: " + typeName);
              
              IType faultType = fault.getType().resolve();
              serializer = _xmlSupport.getSerializer(typeName);
  
              if(_monitor.isTracing(1))
                _monitor.traceText("## Using serializer: " +
                  serializer.getClass().getName());
  
              // Detail element name is the method name followed by the fault type's local name, in
              // the interface namespace; for example, getUser with fault type NotFound gives
              // getUserNotFound.
              detailQName = new QName(
                _method.getInterface().getQName().getNamespaceURI(),
                _method.getName() + faultType.getQName().getLocalPart());
            }
          }
          catch(Throwable th)
          {
            // A failed lookup leaves serializer null, so the fault falls back to the plain
            // message.
            if(_monitor.isTracing(1))
              _monitor.traceText(Utils.toString(th));
          }
        }
  
        faultResponse(throwable, serializer, detailQName);
      }
      else
      {
        // Assumes beginResponse already ran; processMessage calls it first when _outIndex is 0.
        _outWriter.write("</");
        _outWriter.write(_method.getName());
        _outWriter.write("Response>");
        if(_mode==SOAP_MODE)
        {
          _outWriter.write("</SOAP-ENV:Body>");
          _outWriter.write("</SOAP-ENV:Envelope>");
        }
        _outWriter.flush();
      }
    }
    catch(Throwable th)
    {
      if(_monitor.isTracing(1))
        _monitor.traceText(Utils.toString(th));
    }
  }

  /**
   * Writes a complete fault document, including its own envelope in SOAP mode. A response that an
   * output parameter already opened is kept: in SOAP it is closed and the fault follows it in the
   * same Body; in REST the error goes inside it.
   */
  void faultResponse(
    Throwable throwable,
    IXmlSerializer serializer,
    QName detailQName)
  {
    if(_monitor.isTracing(1))
      _monitor.traceText("## Fault Response");
    
    // Write response
    try
    {
      // toString stands in when the exception has no message.
      String errmsg = throwable.getMessage();
      if(errmsg==null)
        errmsg = throwable.toString();
      
      if(_mode==SOAP_MODE)
      {
        // A non-zero _outIndex means the envelope and the response start tag were already written
        // by beginResponse.
        if(_outIndex > 0)
          _outWriter.write("</" + _method.getName() + "Response>");
        else
        {
          _outWriter.write("<SOAP-ENV:Envelope xmlns:SOAP-ENV=" +
            "\"http://schemas.xmlsoap.org/soap/envelope/\">");
          _outWriter.write("<SOAP-ENV:Body>");
        }
        _outWriter.write("<SOAP-ENV:Fault>");
        _outWriter.write("<faultcode>SOAP-ENV:Receiver</faultcode>");
        _outWriter.write("<faultstring>");
        char[] errbuf = errmsg.toCharArray();
        Utils.writeXml(_outWriter, errbuf, 0, errbuf.length);
        _outWriter.write("</faultstring>");
        _outWriter.write("<detail>");
      }

      // Only endResponse passes a serializer, and only for a declared fault; the map holds the
      // empty key with the interface namespace.
      if(serializer != null)
      {
        Map namespaces = new HashMap();
        namespaces.put("", detailQName.getNamespaceURI());

        if(_monitor.isTracing(1))
        {
          // In the traced branch the detail is serialized into a buffer first, so the same text
          // can be traced and then written.
          CharArrayWriter caw = new CharArrayWriter();
          serializer.serialize(throwable, detailQName.getLocalPart(),
            namespaces, caw);
          String msg = caw.toString();
          _monitor.traceText(msg);

          try {
            // The detail is XML already, written as the untraced branch writes it.
            _outWriter.write(msg);
          } catch(IOException e) {
            _monitor.traceText(Utils.toString(e));
            throw new XmlSerializationException(e);
          }
        }
        else
          serializer.serialize(throwable, detailQName.getLocalPart(),
            namespaces, _outWriter);
      }
      else
      {
        if(_monitor.isTracing(1))
          _monitor.traceText(Utils.toString(throwable));
        
        String msg = throwable.getMessage();
        if(msg==null)
          msg = throwable.toString();
        
        // In REST mode the message is wrapped in <error>; in SOAP mode it sits directly inside
        // <detail>.
        if(_mode==REST_MODE) {
          _outWriter.write("<error>");
        }
        
        char[] buf = msg.toCharArray();
        Utils.writeXml(_outWriter, buf, 0, buf.length);
        
        if(_mode==REST_MODE) {
          _outWriter.write("</error>");
        }
      }
      
      if(_mode==SOAP_MODE)
      {
        _outWriter.write("</detail>");
        _outWriter.write("</SOAP-ENV:Fault>");
        _outWriter.write("</SOAP-ENV:Body>");
        _outWriter.write("</SOAP-ENV:Envelope>");
      }
      else if(_outIndex > 0)
        _outWriter.write("</" + _method.getName() + "Response>");
      _outWriter.flush();
    }
    catch(Throwable th)
    {
      if(_monitor.isTracing(1))
        _monitor.traceText(Utils.toString(th));
    }
  }

  public String getMethodName()
  {
    return _method.getName();
  }

  /**
   * Each call consumes the next IN parameter in declared order. It uses the caller's deserializer
   * or one looked up by the parameter's type. It advances the reader to the next start element and
   * deserializes that element's subtree.
   */
  public Object readNextInputParam(
    IXmlDeserializer deserializer)
  throws XmlDeserializationException
  {
    List inParams = _method.getParameters(IParameter.Direction.IN);

    // Asking for more parameters than the method declares is a caller error, reported as
    // IllegalStateException.
    if(_inIndex >= inParams.size())
    {
      String msg = "No more input parameters";
      if(_monitor.isTracing(1))
        _monitor.traceText(msg);
      throw new IllegalStateException(msg);
    }

    IParameter param = (IParameter)inParams.get(_inIndex);
    IType type = param.getType().resolve();

    if(_monitor.isTracing(1))
    {
      _monitor.traceText("## Processing in parameter: " + param.getName() +
        " " + type.getQName());
    }

    if(deserializer==null)
      deserializer = _xmlSupport.getDeserializer(type.getQName());

    _xmlSupport.setRequest(deserializer);
    
    if(_monitor.isTracing(1))
    {
      _monitor.traceText("## Using deserializer: " + deserializer.getClass().getName());
    }

    // The index advances before reading, so a failed read still uses up this parameter's slot.
    _inIndex++;

    int state = 0;

    try
    {
      // Reader states: 1 = start of element, 2 = end of element, 7 = end of input
      while(true)
      {
        state = _requestReader.next();
        
        if(state==1) {
          // An IXmlDeserializer2 is also given the declared type QName.
          if (deserializer instanceof IXmlDeserializer2) {
            return ((IXmlDeserializer2) deserializer).deserialize(new StreamReader(_requestReader.subtree()), type.getQName());
          } else {
            return deserializer.deserialize(new StreamReader(_requestReader.subtree()));
          }
        }

        // Hitting an end tag or end of input first means the request holds fewer parameter
        // elements than the method declares.
        if(state==7 || state==2)
          throw new XmlDeserializationException("No input parameter found found");
      }
    }
    catch(ReaderException ex)
    {
      throw new XmlDeserializationException(ex);
    }
  }

  public Object readNextInputParam() throws XmlDeserializationException
  {
    // Null makes the deserializer be looked up by the parameter's type.
    return readNextInputParam(null);
  }

  /**
   * Writes the next OUT parameter in declared order as an element named after the parameter. The
   * first call opens the response through beginResponse.
   */
  public void writeNextOutputParam(
    Object value,
    IXmlSerializer serializer)
  throws XmlSerializationException
  {
    List outParams = _method.getParameters(IParameter.Direction.OUT);

    if(_outIndex >= outParams.size())
    {
      String msg = "All output parameters have already been written";
      if(_monitor.isTracing(1))
        _monitor.traceText(msg);
      throw new IllegalStateException(msg);
    }

    IParameter parameter = (IParameter)outParams.get(_outIndex);
    IType type = parameter.getType().resolve();

    if(_monitor.isTracing(1))
    {
      _monitor.traceText("## Processing out parameter: " + parameter.getName() +
        " " + type.getQName());
    }

    if(serializer==null)
      serializer = _xmlSupport.getSerializer(type.getQName());

    if(_monitor.isTracing(1))
      _monitor.traceText("## Using serializer: " + serializer.getClass().getName());

    // Only the first parameter's serializer receives the namespace map from beginResponse; later
    // calls pass this empty map.
    Map outNamespaces = new HashMap();
    
    if(_outIndex==0)
      outNamespaces = beginResponse();

    // _outIndex is incremented only after beginResponse succeeds, so a failure there still leaves
    // the response counted as unopened.
    String name = ((IParameter)outParams.get(_outIndex++)).getName();

    if(_monitor.isTracing(1))
    {
      // Buffered so the serialized XML can be traced and then written unchanged.
      CharArrayWriter caw = new CharArrayWriter();
      serializer.serialize(value, name, outNamespaces, caw);
      String msg = caw.toString();
      _monitor.traceText(msg);
      try
      {
        _outWriter.write(msg);
      }
      catch(IOException e)
      {
        _monitor.traceText(Utils.toString(e));
        throw new XmlSerializationException(e);
      }
    }
    else
      serializer.serialize(value, name, outNamespaces, _outWriter);
  }

  public void writeNextOutputParam(Object value)
  throws XmlSerializationException
  {
    // Null makes the serializer be looked up by the parameter's type.
    writeNextOutputParam(value, null);
  }

  public QName[] getParamXsdTypes(IParameter.Direction mode)
  {
    List params = _method.getParameters(mode);
    QName[] paramXsds = new QName[params.size()];

    for(int i = 0, l = params.size(); i < l; i++)
    {
      IParameter param = (IParameter)params.get(i);
      // Uses the declared type's QName without resolving it.
      paramXsds[i] = param.getType().getQName();
    }

    return paramXsds;
  }

  public String[] getParamJavaTypes(IParameter.Direction mode)
  {
    List params = _method.getParameters(mode);
    String[] paramJavaTypes = new String[params.size()];

    for(int i = 0, l = params.size(); i < l; i++)
    {
      IParameter param = (IParameter)params.get(i);
      JavaType javaType = (JavaType)param.getType().resolve().getRepresentation(Model.javaTypeClass);
      // An entry stays null when the parameter's type has no Java representation.
      if(javaType != null)
        paramJavaTypes[i] = javaType.getClassName();
    }

    return paramJavaTypes;
  }

  public String[] getParamNames(IParameter.Direction mode)
  {
    List params = _method.getParameters(mode);
    String[] paramNames = new String[params.size()];

    for(int i = 0, l = params.size(); i < l; i++)
    {
      IParameter param = (IParameter)params.get(i);
      // Names are in declared order for the given direction, matching the indexes of the two
      // methods above.
      paramNames[i] = param.getName();
    }

    return paramNames;
  }
}
