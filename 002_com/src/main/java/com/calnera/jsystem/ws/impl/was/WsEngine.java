/*
 * Turns a SOAP body into a SOAP response by dispatching the first element of the body to a Java
 * stub method. processMessage parses the request into an IReader and moves it to the operation
 * element, then runs a MessageProcessor into an in-memory buffer and returns that buffer as a
 * Source. MessageProcessor looks up the service and method in the shared DeploymentModel and
 * instantiates the stub class by name. It then passes itself to the stub as IMethodData, so the
 * stub pulls inputs and pushes outputs in declaration order. It ends by closing the response
 * element or by replacing the buffer with a SOAP fault.
 */
package com.calnera.jsystem.ws.impl.was;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.IXmlDeserializer2;
import com.calnera.jsystem.ws.IXmlFault;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.impl.DeploymentModel;
import com.calnera.jsystem.ws.impl.FileSystemResourceLoader;
import com.calnera.jsystem.ws.impl.ResourceLoader;
import com.calnera.jsystem.ws.impl.ServletResourceLoader;
import com.calnera.jsystem.ws.impl.XmlSupportImpl;
import com.calnera.jsystem.ws.impl.mtom.AttachmentManager;
import com.calnera.jsystem.ws.impl.mtom.MTOMByteArraySerializer;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaImplementation;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;
import com.calnera.jsystem.ws.xml.ByteArraySerializer;
import com.calnera.jsystem.xml.Factory;
import com.calnera.jsystem.xml.IReader;
import com.calnera.jsystem.xml.ReaderException;
import com.calnera.jsystem.xml.StreamReader;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Holder;

import org.xml.sax.InputSource;

/**
 * This class provides the Java Web Services environment :
 * - initialization of the {@link ResourceLoader}
 * - instantiation of the {@link DeploymentModel}
 *  
 *  WsEngine is instantiated by {@link WsEngineFactory}
 * 
 */
public class WsEngine {

    /**
     * Traces output
     */
    private static CATIMonitor _monitor = CATMonitorManager.get("webservices");

    /**
     * Singleton
     */
    private static DeploymentModel _model;

    /**
     * Picks the process-wide ResourceLoader that loadModel later reads. A null context or a set
     * CATInstallPath system property selects the file-system loader, and any other case uses the
     * servlet context. Each construction replaces the global instance, which is why
     * WsEngineFactory builds only one engine.
     */
    public WsEngine(ServletContext context) {
        ResourceLoader.setInstance(context == null ? new FileSystemResourceLoader() :
                                   System.getProperty("CATInstallPath") != null ? new FileSystemResourceLoader() : new ServletResourceLoader(context));
    }

    /**
     * Creates (once) a {@link DeploymentModel}
     */
    public static synchronized void loadModel() {
        // The model is built lazily on the first request and then shared by every
        // MessageProcessor. Synchronizing on the class keeps concurrent first requests from
        // building it twice.
        if (_model == null) {
            _model = new DeploymentModel(ResourceLoader.getInstance());
            _model.build();
        }
    }

    /**
     * Handler of incoming SOAP Request and writes Outgoing SOAP Response (for SOAP Binding)
     *
     */
    static class MessageProcessor implements IMethodData {
        /**
         * Buffers the whole response. faultResponse casts it to CharArrayWriter and resets it to
         * discard partial output, so processMessage hands in a CharArrayWriter.
         */
        private Writer _outWriter;
        private IReader _requestReader;
        private QName _qname;
        private Holder<AttachmentManager> _attHolder;
        private IMethod _method;
        /**
         * These cursors into the method's IN and OUT parameter lists only move forward. Each read
         * or write call consumes the next parameter, and a call made once a list is exhausted
         * throws IllegalStateException.
         */
        private int _inIndex, _outIndex;
        /**
         * Set in run before the stub is invoked, so the IMethodData read and write methods can
         * only be used while run is executing the stub.
         */
        private XmlSupport _xmlSupport;


        /**
         * Creates a processor for given request.
         *
         * @param qname
         * @param request
         * @param responseWriter
         * @param attHolder
         */
        public MessageProcessor(QName qname, IReader request, Writer responseWriter, Holder<AttachmentManager> attHolder) {
            _requestReader = request;
            _qname = qname;
            _outWriter = responseWriter;
            _attHolder = attHolder;
        }

        /**
         * Performs the request process (write the response result at total end of method execution)
         */
        public void run() {

            // Any failure before the stub runs, such as an unknown service or method, a missing
            // Java representation or a class that cannot be loaded, reaches the outer catch and
            // produces a plain fault whose detail is the stack text.
            try {
                loadModel();

                IImplementation impl = _model.getIndex().getServiceByQName(_qname);
                if (impl == null)
                    throw new IllegalStateException("Unknown service: " + _qname);

                // Support is given by a particular WIDLFile
                _xmlSupport = new XmlSupportImpl(impl.getWidlFile().getModel(), _monitor);

                if (_monitor.isTracing(1)) {
                    _monitor.traceText("## Requested webmethod: " + _requestReader.getLocalName());
                }

                _method = impl.getInterface().resolve().getMethod(_requestReader.getLocalName());
                if (_method == null)
                    throw new IllegalStateException("Unknown method: " + _requestReader.getLocalName());

                final JavaImplementation javaImpl = (JavaImplementation) impl.getRepresentation(Model.javaImplementationClass);
                if (javaImpl == null)
                    throw new IllegalStateException("No java stub class defined for service: " + impl.getQName());

                Object stub = null;
                if (_monitor.isTracing(1)) {
                    _monitor.traceText("## Instantiating " + javaImpl.getClassName());
                }

                // Instantiate the target class
                stub = Class.forName(javaImpl.getClassName()).newInstance();

                // The stub must have a public method whose name equals the request element's local
                // name and whose only parameter is IMethodData. A missing method throws
                // NoSuchMethodException, which the outer catch turns into a fault.
                Method webMethod = stub.getClass().getMethod(_requestReader.getLocalName(), new Class[] { IMethodData.class });

                // Invoke the target method
                try {
                    // The stub calls back into this processor while it runs: readNextInputParam
                    // consumes request elements and writeNextOutputParam writes into _outWriter.
                    webMethod.invoke(stub, new Object[] { this });
                    // maybe the workflow succeeded but without any returning parameter
                    if (_outIndex == 0)
                        beginResponse();
                    // When the stub wrote no output parameter, _outIndex is 0 and beginResponse
                    // has just opened the response element. In every success case an open element
                    // therefore exists for endResponse to close.
                    endResponse(null);

                } catch (InvocationTargetException e) {
                    if (_monitor.isTracing(1)) {
                        _monitor.traceText(Utils.toString(e));
                    }
                    // An exception thrown by the stub arrives wrapped, so it is unwrapped and
                    // passed on. endResponse can then match it against the method's declared
                    // faults.
                    endResponse(e.getTargetException());
                } catch (Throwable e) {
                    if (_monitor.isTracing(1)) {
                        _monitor.traceText(Utils.toString(e));
                    }
                    // Failures of the call itself (access, argument mismatch) and any
                    // serialization error thrown by beginResponse give an untyped fault.
                    faultResponse(e, null, null);
                }

            } catch (Throwable e) {
                // _method may still be null here. faultResponse with a null serializer never
                // touches it.
                faultResponse(e, null, null);
            }
        }

        /**
         * Writes the start of the response element with its namespace declarations
         * @return the namespace to prefix map
         * @throws XmlSerializationException
         */
        Map beginResponse() throws XmlSerializationException {
            try {
                if (_monitor.isTracing(1)) {
                    _monitor.traceText("## Begin Response");
                }

                // Builds the namespace URI to prefix map that is written on the response element
                // and returned as the initial namespaces for the first serializer.
                List<IParameter> outParams = _method.getParameters(IParameter.Direction.OUT);

                Map nsPrefixes = new HashMap();
                // The map is keyed by namespace URI, so a URI used by several parameters is
                // declared once. A later put for the same URI replaces the earlier prefix,
                // including the empty one given to the service namespace (declared again below).
                nsPrefixes.put(Namespace.NS_SOAPENV.getNamespaceURI(), Namespace.NS_SOAPENV.getLocalPart());
                nsPrefixes.put(_method.getInterface().getQName().getNamespaceURI(), "");
                nsPrefixes.put(Namespace.NS_XSI.getNamespaceURI(), Namespace.NS_XSI.getLocalPart());

                // Generated prefixes are numbered from ns1, and the counter advances on every
                // parameter that has no known prefix, even when its URI repeats. For example, two
                // OUT types in an unknown urn:a give ns1 and then ns2, and the map keeps urn:a
                // mapped to ns2.
                int nsCount = 1;
                for (int i = 0; i < outParams.size(); i++) {
                    IParameter out = outParams.get(i);
                    String ns = out.getType().resolve().getQName().getNamespaceURI();
                    String prefix = Namespace.getPrefix(ns);

                    nsPrefixes.put(ns, prefix != null ? prefix : "ns" + (nsCount++));
                }

                // write response in buffer
                _outWriter.write("<");
                _outWriter.write(_method.getName());
                _outWriter.write("Response");

                // Each entry is written as xmlns:prefix="uri", or as xmlns="uri" when the prefix
                // is empty. The order follows HashMap iteration, so the attribute order is not
                // fixed.
                for (Iterator iterator = nsPrefixes.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    String ns = (String) entry.getKey();
                    String prefix = (String) entry.getValue();

                    _outWriter.write((prefix.length() > 0 ? " xmlns:" + prefix : " xmlns"));
                    _outWriter.write("=\"");
                    _outWriter.write(ns);
                    _outWriter.write("\"");
                }
                // A type in the service namespace took that namespace's prefix: the response
                // element still declares it as its default namespace.
                String serviceNs = _method.getInterface().getQName().getNamespaceURI();
                if (!"".equals(nsPrefixes.get(serviceNs)))
                    _outWriter.write(" xmlns=\"" + serviceNs + "\"");
                _outWriter.write(">");

                return nsPrefixes;

            } catch (Throwable e) {
                throw new XmlSerializationException(e);
            }
        }

        /**
         * Writes (and send) the SOAP Response end
         *
         * @param throwable
         */
        void endResponse(Throwable throwable) {
            try {
                if (_monitor.isTracing(1)) {
                    _monitor.traceText("## End Response");
                }

                // A stub exception gets a typed detail only when it implements IXmlFault and its
                // type name is declared as a fault of the method. In all other cases serializer
                // and xmlType stay null and the detail is the stack text.
                if (throwable != null) {
                    // Try to writes the generated service fault
                    IXmlSerializer serializer = null;
                    QName xmlType = null;

                    if (throwable instanceof IXmlFault) {
                        try {
                            QName typeName = ((IXmlFault) throwable).getTypeName();
                            IFault fault = _method.getFault(typeName);
                            if (fault != null) {

                                if (_monitor.isTracing(1)) {
                                    _monitor.traceText("## Processing fault: " + typeName);
                                }

                                // For example, a method getUser declaring a fault whose type local
                                // part is NotFound yields the element getUserNotFound in the
                                // service namespace.
                                IType xType = fault.getType().resolve();
                                serializer = _xmlSupport.getSerializer(typeName);

                                if (_monitor.isTracing(1)) {
                                    _monitor.traceText("## Using serializer: " + serializer.getClass().getName());
                                }

                                // fault element name: method name followed by the fault type local name
                                xmlType = new QName(_method.getInterface().getQName().getNamespaceURI(),
                                                    _method.getName() + xType.getQName().getLocalPart());
                            }

                        } catch (Throwable e) {
                            // An error while resolving the fault is only traced. Serializer and
                            // xmlType may then be partly set, and faultResponse still writes a
                            // fault with them.
                            if (_monitor.isTracing(1)) {
                                _monitor.traceText(Utils.toString(e));
                            }
                        }
                    }

                    faultResponse(throwable, serializer, xmlType);

                } else {

                    // Writes all returned values and closes the writer stream 
                    _outWriter.write("</");
                    // The closing tag matches the opening written by beginResponse, and every
                    // output parameter has already been written between the two.
                    _outWriter.write(_method.getName());
                    _outWriter.write("Response>");

                    _outWriter.flush();
                    _outWriter.close();
                }

            } // We can't do anything as response fault; just go out
            catch (Throwable e) {
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(Utils.toString(e));
                }
            }
        }

        /**
         * Writes the SOAP response Fault
         *
         * @param throwable   Throwable thrown by the target service
         * @param serializer  Serializer needed to write the Throwable complex content (IXmlFaultException)
         * @param xmlType     Type of the IXmlFaultException
         */
        void faultResponse(Throwable throwable, IXmlSerializer serializer, QName xmlType) {
            if (_monitor.isTracing(1)) {
                _monitor.traceText("## Fault Response");
            }

            try {
                // The fault replaces whatever was already written, such as a response element
                // that an output parameter opened.
                ((CharArrayWriter) _outWriter).reset();
                _outWriter.write("<SOAP-ENV:Fault xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
                _outWriter.write("<faultcode>SOAP-ENV:Receiver</faultcode>");
                _outWriter.write("<faultstring>");

                // Writes the Exception error code
                String faultString = throwable.getMessage();
                // Exceptions without a message use toString, so the faultstring is never filled
                // from a null message.
                if (faultString == null)
                    faultString = throwable.toString();

                Utils.writeXml(_outWriter, faultString.toCharArray(), 0, faultString.length());

                _outWriter.write("</faultstring>");

                // Write the Exception serialized XML content
                _outWriter.write("<detail>");
                if (serializer != null) {
                    Map namespaces = new HashMap();
                    // The serializer receives the fault's namespace as the default namespace under
                    // the empty key. This map is keyed the other way round from the URI-to-prefix
                    // map built by beginResponse.
                    namespaces.put("", xmlType.getNamespaceURI());

                    if (_monitor.isTracing(1)) {
                        // When tracing, the detail is serialized into a scratch buffer so it can
                        // be traced and then copied, which gives the same output as the direct
                        // path.
                        CharArrayWriter tmpWriter = new CharArrayWriter();
                        serializer.serialize(throwable, xmlType.getLocalPart(), namespaces, tmpWriter);

                        // Trace but also in output
                        String xml = tmpWriter.toString();

                        _monitor.traceText(xml);

                        try {
                            _outWriter.write(xml);
                        } catch (IOException e) {
                            _monitor.traceText(Utils.toString(e));
                            throw new XmlSerializationException(e);
                        }
                    } else
                        // No trace : direct output
                        serializer.serialize(throwable, xmlType.getLocalPart(), namespaces, _outWriter);

                } else {
                    // No serializer : by default writes Exception Stack
                    String except = Utils.toString(throwable);
                    // The stack text is written as character data through Utils.writeXml, like the
                    // faultstring.
                    Utils.writeXml(_outWriter, except.toCharArray(), 0, except.length());
                }

                _outWriter.write("</detail>");
                _outWriter.write("</SOAP-ENV:Fault>");
                _outWriter.flush();
                _outWriter.close();

            } // We can't do anything as response fault; just go out
            catch (Throwable e) {
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(Utils.toString(e));
                }
            }
        }

        // ===================================
        // Method Implementation of IMethodData
        // ===================================
        public String getMethodName() {
            return _method.getName();
        }

        public Object readNextInputParam() throws XmlDeserializationException {
            return readNextInputParam(null);
        }

        public Object readNextInputParam(IXmlDeserializer deser) throws XmlDeserializationException {
            List<IParameter> params = _method.getParameters(IParameter.Direction.IN);
            // Parameters must be read in declaration order, and reading past the last IN parameter
            // throws IllegalStateException.
            if (_inIndex >= params.size())
                throw new IllegalStateException("No more input parameters");

            IParameter param = params.get(_inIndex);
            IType type = param.getType().resolve();

            if (_monitor.isTracing(1)) {
                _monitor.traceText("## Processing in parameter: " + param.getName() + " " + type.getQName());
            }

            // A caller-supplied deserializer takes precedence over the one registered in
            // XmlSupport for the parameter's resolved type.
            IXmlDeserializer deserializer = deser != null ? deser : _xmlSupport.getDeserializer(type.getQName());

            if (_monitor.isTracing(1)) {
                _monitor.traceText("## Using deserializer: " + deserializer.getClass().getName());
            }
            // The cursor advances before reading, so a read that fails still consumes this
            // parameter slot.
            _inIndex++;

            try {
                int eventType = 0;

                do {
                    // The reader is scanned forward to the next event 1, and that element's
                    // subtree is deserialized. The loop gives up when next returns 7 or 2, and the
                    // method then throws "No input parameter found".
                    eventType = _requestReader.next();
                    if (eventType == 1) {
                        // The current reader is positionned on the parameter start element : deserialize it
                        if (deserializer instanceof IXmlDeserializer2)
                            return ((IXmlDeserializer2) deserializer).deserialize(new StreamReader(_requestReader.subtree()),
                                                                                  type.getQName());
                        else
                            return deserializer.deserialize(new StreamReader(_requestReader.subtree()));
                    }
                } while (eventType != 7 && eventType != 2);

            } catch (ReaderException e) {
                throw new XmlDeserializationException(e);
            }

            throw new XmlDeserializationException("No input parameter found found");
        }

        public void writeNextOutputParam(Object p) throws XmlSerializationException {
            writeNextOutputParam(p, null);
        }

        public void writeNextOutputParam(Object p, IXmlSerializer ser) throws XmlSerializationException {
            List<IParameter> params = _method.getParameters(IParameter.Direction.OUT);
            // Writing more values than the method declares OUT parameters throws, after tracing
            // the message.
            if (_outIndex >= params.size()) {
                String msg = "All output parameters have already been written";

                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                }
                throw new IllegalStateException(msg);
            }

            IParameter param = params.get(_outIndex);
            IType type = param.getType().resolve();

            if (_monitor.isTracing(1)) {
                _monitor.traceText("## Processing out parameter: " + param.getName() + " " + type.getQName());
            }

            IXmlSerializer serializer = (ser != null) ? ser : _xmlSupport.getSerializer(type.getQName());

            if (_monitor.isTracing(1)) {
                _monitor.traceText("## Using serializer: " + serializer.getClass().getName());
            }

            Map initialNs = new HashMap();

            // The first output write opens the response element and passes its namespace map to
            // the serializer. Later writes hand the serializer a new empty map.
            if (_outIndex == 0)
                initialNs = beginResponse();

            // The name is read from the same list entry as param, and the post-increment moves the
            // cursor to the next OUT parameter.
            String paramName = params.get(_outIndex++).getName();

            // MTOM Mode : replace the ByteArray default serializer by the MTOMByteArray serializer to transmit the binary datas as binaries
            if (_attHolder != null && serializer instanceof ByteArraySerializer) {
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(">>>>>> WAIT WAIT WAIT : MTOM mode + serializer=\"ByteArraySerializer\": switch to the Custom MTOM Serializer ");
                }
                // With an attachment holder present, byte arrays are written through
                // MTOMByteArraySerializer using the holder's AttachmentManager, and an xop entry
                // is added to the namespaces passed to it.
                initialNs.put("xop", "http://www.w3.org/2004/08/xop/include");
                serializer = new MTOMByteArraySerializer(_attHolder.value);
            }

            // The trace and direct paths write the same XML. Tracing only adds a scratch buffer so
            // the text can also be sent to the monitor.
            if (_monitor.isTracing(1)) {
                CharArrayWriter tmpWriter = new CharArrayWriter();
                serializer.serialize(p, paramName, initialNs, tmpWriter);

                // Trace but also in output

                String xml = tmpWriter.toString();
                _monitor.traceText(xml);

                try {
                    _outWriter.write(xml);
                } catch (IOException e) {
                    _monitor.traceText(Utils.toString(e));
                    throw new XmlSerializationException(e);
                }

            } else // No trace : direct output
                serializer.serialize(p, paramName, initialNs, _outWriter);
        }

        public QName[] getParamXsdTypes(IParameter.Direction dir) {
            List<IParameter> params = _method.getParameters(dir);

            // These are the declared type names, not resolved ones, unlike getParamJavaTypes,
            // which resolves each type first.
            QName[] res = new QName[params.size()];

            int n = params.size();
            for (int i = 0; i < n; i++)
                res[i] = params.get(i).getType().getQName();

            return res;
        }

        public String[] getParamJavaTypes(IParameter.Direction dir) {
            List<IParameter> params = _method.getParameters(dir);

            String[] res = new String[params.size()];

            int n = params.size();
            for (int i = 0; i < n; i++) {
                IType type = params.get(i).getType().resolve();
                // An entry stays null when the resolved type has no Java representation.
                JavaType javaTxe = (JavaType) type.getRepresentation(Model.javaTypeClass);
                if (javaTxe != null)
                    res[i] = javaTxe.getClassName();
            }

            return res;
        }

        public String[] getParamNames(IParameter.Direction dir) {
            List<IParameter> params = _method.getParameters(dir);

            // Order and length match getParamXsdTypes and getParamJavaTypes for the same
            // direction.
            String[] res = new String[params.size()];

            int n = params.size();
            for (int i = 0; i < n; i++)
                res[i] = params.get(i).getName();

            return res;
        }

    }

    /**
     * Serializes the given source to an XML string.
     *
     * @param source
     * @return the XML text
     * @throws Exception
     */
    public static String getXMLFromSource(Source source) throws Exception {
        // Runs an identity Transformer to copy any Source into text. Every failure is rethrown
        // wrapped in a plain Exception.
        CharArrayWriter osw = null;

        try {
            osw = new CharArrayWriter();
            final StreamResult result = new StreamResult(osw);
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(source, result);

            String buffer = osw.toString();

            osw.close();

            return buffer;
        }

        catch (Exception ex) {
            throw new Exception(ex);
        }
    }

    private static void dumpString(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (_monitor.isTracing(1)) {
                _monitor.traceText("## str[" + i + "]=0x" + Integer.toHexString(str.charAt(i)));
            }
        }
    }

    /**
     * Creates a message processor to read the input (dynamically read/write parameters...)
     *
     * @param wsId      The SOAP Action service name &lt;Service>&lt;Port>
     * @param request   The SOAP Body data in a Source
     */
    public Source processMessage(QName wsId, Source request) {
        return processMessage(wsId, request, null);
    }

    public Source processMessage(QName wsId, Source request, Holder<AttachmentManager> attHolder) {
        Source result = null;

        try {
            // Load the internal XML choosed Factory 
            final Factory factory = Factory.createInstance("com.calnera.jsystem.xml.impl.FactoryImpl");
            IReader requestReader = null;

            // Direct read for a stream source
            if (request instanceof StreamSource) {
                // Stream sources are parsed directly from their Reader or byte stream, without the string copy
                // and xsi patch applied below.
                StreamSource stream = (StreamSource) request;
                // The Reader is used when present and the byte stream otherwise.
                final InputSource inputSource = stream.getReader() != null ? new InputSource(stream.getReader()) : new InputSource(stream.getInputStream());
                requestReader = factory.createReader(inputSource, new HashMap());
            } else {
                String postSource = getXMLFromSource(request);

                if (_monitor.isTracing(1)) {
                    _monitor.traceText("## Request: " + postSource);
                }

                // Unmarshalling patch: create missing xmlns:xsi
                if ((postSource.indexOf("xsi:nil") != -1 || postSource.indexOf("xsi:type") != -1) &&
                    postSource.indexOf("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"") == -1) {
                    int i = postSource.indexOf("xmlns");
                    if (i != -1) {
                        postSource =
                                postSource.substring(0, i) + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                                postSource.substring(i);

                        if (_monitor.isTracing(1)) {
                            _monitor.traceText("## Patched request: " + postSource);
                        }
                    }
                }

                // Creates the request reader
                final InputSource inputSource = new InputSource(new StringReader(postSource));
                // Both branches produce a reader over the body content, and it is consumed from
                // here on by this method and then by the processor.
                requestReader = factory.createReader(inputSource, new HashMap());
            }

            int eventType = 0;

            // Scan for the first start element
            do {
                // Only the first element reached is dispatched. If next returns 7 or 2 before any
                // event 1, no processor runs and an IOException is raised.
                eventType = requestReader.next();
                // the current reader is positionned on first child of the Body element
                if (eventType == 1) {
                    requestReader.getLocalName();

                    if (_monitor.isTracing(1)) {
                        _monitor.traceText("## Requested webmethod: " + requestReader.getLocalName());
                    }

                    // Creates a Message processor running the method
                    CharArrayWriter writer = new CharArrayWriter();
                    // The processor shares this reader, already positioned on the operation
                    // element, and writes into a buffer owned by this method.
                    MessageProcessor requestProcessor = new MessageProcessor(wsId, requestReader, writer, attHolder);

                    {
                        requestProcessor.run(); // wait

                        // CharArrayWriter keeps its buffer after close, so the processor closing
                        // it does not stop this append or the toCharArray copy.
                        writer.append('\n');
                        return new StreamSource(new CharArrayReader(writer.toCharArray()));
                    }

                    // writer is closed by MessageProcessor
                }

            } while (eventType != 7 && eventType != 2);

            // This exception goes straight to the catch below, so the caller sees null rather than
            // an exception.
            throw new IOException("No content found");

        }

        catch (Throwable ex) {
            // result is never assigned, so any failure, including an unparsable request, is only
            // traced and yields a null Source.
            _monitor.traceException("JAX-WS error", ex);
            return result;
        }
    }
}
