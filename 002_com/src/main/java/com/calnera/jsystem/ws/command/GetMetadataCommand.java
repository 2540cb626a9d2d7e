/*
 * Serves the XML metadata of deployed services over a request: WSDL parts for a service, its
 * message schema, and the stored XSD or WIDL source files, picked by the request's "type" and "id"
 * parameters. accept checks that the named service, schema or WIDL file exists and may be shown,
 * and execute then hands the output stream to one generator. The WSDL generators form a chain,
 * service to binding to port type to message schema, driven by a recurse count: at each level the
 * next part is either written inline into the same stream or referenced by an import whose
 * location comes from an IMetadataResolver. generateMetadata copies a stored file, either dropping
 * schema includes and import locations or rewriting every import location into a link back to this
 * command. The generators catch every Throwable into a shared error list, which execute passes to
 * traceErrors once all output is written.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.util.StripBomReader;
import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.impl.XmlRepeater;
import com.calnera.jsystem.ws.impl.wcf.IAttribute;
import com.calnera.jsystem.ws.impl.wcf.XMLScanner;
import com.calnera.jsystem.ws.impl.wcf.XMLScannerHandlerAdapter;
import com.calnera.jsystem.ws.utils.ErrorUtils;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.Scope;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaImplementation;
import com.calnera.jsystem.xml.IWriter;
import com.calnera.jsystem.xml.SAXReader;

import java.io.CharArrayWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Handles the "get" command. accept and execute read the same id and type parameters, but execute
 * does no existence or scope checks of its own, so it relies on accept having approved the request
 * first.
 */
@SuppressWarnings({"ALL"})
public class GetMetadataCommand extends CommandBase {

    // Builds the links written into generated metadata: the root URL, '?', then command and type
    // for anything but SOAP, then id. The id is the service id for SOAP, SERVICE_WSDL,
    // BINDING_WSDL, PORTTYPE_WSDL and MESSAGE_XSD, and the schema or WIDL name for XSD and WIDL. Nothing follows
    // "id=" for any other kind.
    static class Resolver implements IMetadataResolver {

        /**
         * The service may be null, as execute passes for XSD and WIDL requests; such a resolver
         * may then only be asked for XSD or WIDL links, because every other kind that writes an id
         * reads the service id.
         */
        public Resolver(IInvocation invocation, DeploymentModelDispatcher dispatcher, IImplementation service) {
            _invocation = invocation;
            _dispatcher = dispatcher;
            _service = service;
        }

        /**
         * Example: with root URL R, kind BINDING_WSDL with key K and service id S gives
         * "R?command=get&type=K&id=S", while SOAP gives just "R?id=S". FULL_WSDL gives
         * "R?command=get&type=K&id=" with an empty id.
         */
        public String resolve(Object object, Metadata metadata) {

            StringBuffer sb = new StringBuffer();
            sb.append(_invocation.getRootUrl () + "?");
            // The SOAP link is the endpoint address written into the port, so it carries only the
            // id and no command or type.
            if (metadata != Metadata.SOAP) {
                sb.append("command" + "=" + ID_GET_METADATA_COMMAND + "&");
                sb.append("type" + "=" + metadata.getKey() + "&");
            }

            sb.append("id" + "=");
            if (metadata == Metadata.BINDING_WSDL ||
                metadata == Metadata.PORTTYPE_WSDL ||
                metadata == Metadata.MESSAGE_XSD ||
                metadata == Metadata.SERVICE_WSDL ||
                metadata == Metadata.SOAP)

                sb.append(_service.getServiceid());

            else if (metadata == Metadata.XSD) {

                // generateMetadata passes either the schema it found or, when the lookup failed,
                // the bare name string; both end up as the same name in the link.
                if (object instanceof IXsdSchema)
                    sb.append(((IXsdSchema)object).getName());
                else
                    sb.append(object.toString());
            } else if (metadata == Metadata.WIDL) {

                // As for XSD, a WIDL referent may be the file itself or only its name string.
                if (object instanceof IWidlFile)
                    sb.append(((IWidlFile)object).getName());
                else 
                    sb.append(object.toString());
            } 

            return sb.toString();
        }

        /**
         * The request whose root URL starts every link built here.
         */
        private IInvocation _invocation;
        private DeploymentModelDispatcher _dispatcher;
        /**
         * Null for resolvers built for XSD and WIDL requests.
         */
        private IImplementation _service;
    }

    // Returns true only for the "get" command with a type and id that name something present in
    // the model. Service-based kinds also need either DS mode or a resolved interface of PUBLIC
    // scope. An unknown or missing type, or a null command, returns false.
    public boolean accept(IInvocation invocation, DeploymentModelDispatcher dispatcher) {

        String command = invocation.getParameter("command");

        if (ID_GET_METADATA_COMMAND.equals(command)) {

            String id = invocation.getParameter("id");
            String type = invocation.getParameter("type");

            // These five kinds all read one service by id and share the same visibility rule.
            if (Metadata.MESSAGE_XSD.getKey().equals(type) ||
                Metadata.FULL_WSDL.getKey().equals(type) ||
                Metadata.SERVICE_WSDL.getKey().equals(type) ||
                Metadata.BINDING_WSDL.getKey().equals(type) ||
                Metadata.PORTTYPE_WSDL.getKey().equals(type)) {

                IImplementation service = dispatcher.getModel().getIndex().getServiceById(invocation.getParameter("id"));

                if (service != null) {
                    // In DS mode any existing service is admitted, whatever its interface scope.
                    if (dispatcher.dsMode())
                        return true;

                    // An interface that does not resolve, or whose scope is not PUBLIC, leaves the
                    // request rejected.
                    IInterface itf = service.getInterface().resolve();

                    if (itf != null && itf.getScope() == Scope.PUBLIC)
                        return true;
                }
            } else if (Metadata.XSD.getKey().equals(type)) {

                // A schema is admitted by name alone; no scope check applies to it.
                IXsdSchema xsd = dispatcher.getModel().findSchemaByName(id);

                if (xsd != null)
                    return true;
            } else if (Metadata.WIDL.getKey().equals(type)) {

                IModel model = dispatcher.getModel();
                IModelIndex index = model.getIndex();
                // The id is first tried as a service id, as findWidl does at execution time.
                IImplementation service = index.getServiceById(invocation.getParameter("id"));

                // The else-if is paired with service != null, so the WIDL name lookup runs only
                // when no service has this id; a non-public service id returns false even if a
                // WIDL file has the same name.
                if (service != null) {
                    if (dispatcher.dsMode())
                        return true;

                    IInterface itf = service.getInterface().resolve();
                    if (itf != null && itf.getScope() == Scope.PUBLIC)
                        return true;
                } else if (model.findWidlByName(id) != null)
                    return true;
            }
        }
        return false;
    }

    // Dispatches on type and writes straight to the request's output stream. The recurse value
    // sets how much is inlined: FULL_WSDL uses 5, so the service inlines its binding (4), which
    // inlines the port type (3), which inlines the message schema (2), which copies each imported
    // schema at 1. All other kinds use 1, so each writes only its own part and imports the rest by
    // link.
    public void execute(IInvocation invocation, DeploymentModelDispatcher dispatcher) throws Throwable {
        // Filled by the generators instead of exceptions; each entry is a ModelException.
        List errors = new ArrayList();

        String id = invocation.getParameter("id");
        String type = invocation.getParameter("type");

        if (Metadata.MESSAGE_XSD.getKey().equals(type) ||
            Metadata.FULL_WSDL.getKey().equals(type) ||
            Metadata.SERVICE_WSDL.getKey().equals(type) ||
            Metadata.BINDING_WSDL.getKey().equals(type) ||
            Metadata.PORTTYPE_WSDL.getKey().equals(type)) {

            IModel model = dispatcher.getModel();
            IModelIndex index = model.getIndex();
            IImplementation service = index.getServiceById(invocation.getParameter("id"));
            // One resolver serves the whole chain, so every nested link uses this service's id.
            IMetadataResolver resolver = new Resolver(invocation, dispatcher, service);

            if (Metadata.FULL_WSDL.getKey().equals(type))
                generateService(invocation.getOutputStream(), errors, service, resolver, 5, true);
            else if (Metadata.SERVICE_WSDL.getKey().equals(type))
                generateService(invocation.getOutputStream(), errors, service, resolver, 1, true);
            else if (Metadata.BINDING_WSDL.getKey().equals(type)) {
                // The generators below BINDING take the interface, not the service; the service is
                // non-null here only because accept already found it.
                IInterface itf = service.getInterface().resolve();
                generateBinding(invocation.getOutputStream(), errors, itf, resolver, 1, true);
            } else if (Metadata.PORTTYPE_WSDL.getKey().equals(type)) {
                IInterface itf = service.getInterface().resolve();
                generatePortType(invocation.getOutputStream(), errors, itf, resolver, 1, true);
            } else if (Metadata.MESSAGE_XSD.getKey().equals(type)) {
                IInterface itf = service.getInterface().resolve();
                generateMessageXsd(invocation.getOutputStream(), errors, itf, resolver, 1, true);
            }
        } else if (Metadata.XSD.getKey().equals(type)) {

            IModel model = dispatcher.getModel();
            IXsdSchema xsd = model.findSchemaByName(id);
            // No service is given, so only XSD and WIDL links can be resolved through it, which is
            // all generateMetadata asks for.
            IMetadataResolver resolver = new Resolver(invocation, dispatcher, null);
            // Recurse 2 selects the link-rewriting branch of generateMetadata, so the served
            // schema's imports point back at this command.
            generateMetadata(invocation.getOutputStream(), errors, xsd, resolver, 2);
        } else if (Metadata.WIDL.getKey().equals(type)) {

            // findWidl uses the same lookup order as accept: service id first, then WIDL name.
            IWidlFile widl = findWidl(dispatcher.getModel(), id);
            IMetadataResolver resolver = new Resolver(invocation, dispatcher, null);
            generateMetadata(invocation.getOutputStream(), errors, widl, resolver,2);
        }

        // Errors are handed over only after all output has been written.
        traceErrors(errors);

    }

    // For a service id, returns the WIDL file of the service's Java implementation representation;
    // the cast requires that representation to be a JavaImplementation. Otherwise falls back to a
    // WIDL file of that name, which may be null.
    static IWidlFile findWidl(IModel model, String id) {
        IImplementation service = model.getIndex().getServiceById(id);
        if (service != null)
            return ((JavaImplementation)service.getRepresentation(Model.javaImplementationClass)).getWidlFile();
        return model.findWidlByName(id);
    }

    // Writes the wsdl service element with one SOAP port. When doctype is true it opens and closes
    // its own definitions root; when false it writes only its elements into a root opened by a
    // caller. With recurse above 1 the binding is inlined, otherwise imported by link.
    public static void generateService(OutputStream out, List errors, IImplementation service, IMetadataResolver resolver, final int recurse, boolean doctype) {
        try {
            IInterface itf = service.getInterface().resolve();
            String tns = itf.getQName().getNamespaceURI();
            IWriter writer = Utils.createXmlWriter(out);
            if (doctype) {
                writer.writeStartDocument(false);
                writer.writeStartElement(EL_DEFINITIONS);
                writer.writeAttribute(AT_TARGET_NAMESPACE, tns);
                writer.writeAttribute(Namespace.NS_NS.getLocalPart(), Namespace.NS_WSDL.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SOAP.getLocalPart(), Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());
                // tns is bound to the interface namespace so that every "tns:" reference, here and
                // in inlined parts, resolves within it.
                writer.writeAttribute("tns", tns, Namespace.NS_NS.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SCHEMA.getLocalPart(), Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());
                // The empty text is written before the stream is handed to a nested generator,
                // which writes through its own writer on the same out.
                writer.writeCharacters("");
            }

            // Example: recurse 5 passes 4 to generateBinding; recurse 1 gives 0 and falls to the
            // import branch.
            if (recurse-1 > 0)
                generateBinding(out, errors, itf, resolver, recurse-1, false/*doctype*/);
            else {
                writer.writeStartElement(EL_IMPORT);
                writer.writeAttribute(AT_NAMESPACE, tns);
                // The BINDING_WSDL link reads only the service id, so a null object is enough.
                writer.writeAttribute(AT_LOCATION, resolver.resolve(null, Metadata.BINDING_WSDL));
                writer.writeEndElement();
            }

            writer.writeStartElement(EL_SERVICE);
            writer.writeAttribute(AT_NAME, service.getQName().getLocalPart());
            writer.writeStartElement(EL_PORT);
            // Example: a service with local name Orders on interface IOrders gets port OrdersPort
            // bound to tns:IOrdersBinding, the name generateBinding gives its binding.
            writer.writeAttribute(AT_NAME, service.getQName().getLocalPart() + "Port");
            writer.writeAttribute(AT_BINDING, "tns:" + itf.getQName().getLocalPart() + "Binding");
            writer.writeStartElement(EL_ADDRESS, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());
            // The port address is the plain SOAP link to this service.
            writer.writeAttribute(AT_LOCATION, resolver.resolve(null, Metadata.SOAP));
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();

            // The definitions root is closed only when this call opened it.
            if (doctype) {
                writer.writeEndElement();
                writer.writeEndDocument();
            }
            // Flushed so that output from this writer reaches out before the caller writes more to
            // the same stream.
            out.flush();
        } catch (Throwable throwable) {
            // Any failure, including a null service or an unresolved interface, is recorded
            // against the service and not rethrown.
            errors.add(new ModelException(throwable.getMessage(), service, null, throwable));
            return;
        }
    }

    // Same output as generateService, except that the service element's name is the resolver's
    // SERVICE_WSDL link instead of the service's local name.
    public static void generateMTOMService(OutputStream out, List errors, IImplementation service, IMetadataResolver resolver, final int recurse, boolean doctype) {
        try {
            IInterface itf = service.getInterface().resolve();
            String tns = itf.getQName().getNamespaceURI();
            IWriter writer = Utils.createXmlWriter(out);
            if (doctype) {
                writer.writeStartDocument(false);
                writer.writeStartElement(EL_DEFINITIONS);
                writer.writeAttribute(AT_TARGET_NAMESPACE, tns);
                writer.writeAttribute(Namespace.NS_NS.getLocalPart(), Namespace.NS_WSDL.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SOAP.getLocalPart(), Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());
                writer.writeAttribute("tns", tns, Namespace.NS_NS.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SCHEMA.getLocalPart(), Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());
                writer.writeCharacters("");
            }

            if (recurse-1 > 0)
                generateBinding(out, errors, itf, resolver, recurse-1, false/*doctype*/);
            else {
                writer.writeStartElement(EL_IMPORT);
                writer.writeAttribute(AT_NAMESPACE, tns);
                writer.writeAttribute(AT_LOCATION, resolver.resolve(null, Metadata.BINDING_WSDL));
                writer.writeEndElement();
            }

            writer.writeStartElement(EL_SERVICE);
            // Example: with root URL R the name becomes "R?command=get&type=K&id=S", where K is
            // the SERVICE_WSDL key and S the service id.
            writer.writeAttribute(AT_NAME, resolver.resolve(null, Metadata.SERVICE_WSDL));
            writer.writeStartElement(EL_PORT);
            writer.writeAttribute(AT_NAME, service.getQName().getLocalPart() + "Port");
            writer.writeAttribute(AT_BINDING, "tns:" + itf.getQName().getLocalPart() + "Binding");
            writer.writeStartElement(EL_ADDRESS, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());
            writer.writeAttribute(AT_LOCATION, resolver.resolve(null, Metadata.SOAP));
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();

            if (doctype) {
                writer.writeEndElement();
                writer.writeEndDocument();
            }
            out.flush();
        } catch (Throwable throwable) {
            errors.add(new ModelException(throwable.getMessage(), service, null, throwable));
            return;
        }
    }

    // Writes a document-style SOAP binding for the interface: one operation per method with
    // literal input and output bodies and one fault per declared fault. When doctype is true it
    // opens its own definitions root. With recurse above 1 the port type is inlined ahead of the
    // binding, otherwise imported by link.
    public static void generateBinding(OutputStream out, List errors, IInterface itf, IMetadataResolver resolver, final int recurse, boolean doctype) {
        try {
            String tns = itf.getQName().getNamespaceURI();

            IWriter writer = Utils.createXmlWriter(out);
            if (doctype) {
                writer.writeStartDocument(false);
                writer.writeStartElement(EL_DEFINITIONS);
                writer.writeAttribute(AT_TARGET_NAMESPACE, tns);
                writer.writeAttribute(Namespace.NS_NS.getLocalPart(), Namespace.NS_WSDL.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SOAP.getLocalPart(), Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());
                writer.writeAttribute("tns", tns, Namespace.NS_NS.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SCHEMA.getLocalPart(), Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());

                writer.writeCharacters("");
            }

            // Example: FULL_WSDL reaches this with 4 and passes 3 to generatePortType;
            // BINDING_WSDL requests come with 1 and write an import.
            if (recurse-1 > 0)
                generatePortType(out, errors, itf, resolver, recurse-1, false/*doctype*/);
            else {
                writer.writeStartElement(EL_IMPORT);
                writer.writeAttribute(AT_NAMESPACE, tns);
                writer.writeAttribute(AT_LOCATION, resolver.resolve(null, Metadata.PORTTYPE_WSDL));
                writer.writeEndElement();
            }

            writer.writeStartElement(EL_BINDING);
            writer.writeAttribute(AT_NAME, itf.getQName().getLocalPart() + "Binding");
            // The type refers to the portType that generatePortType names with the interface's
            // local name.
            writer.writeAttribute(AT_TYPE, "tns:" + itf.getQName().getLocalPart());
            writer.writeStartElement(EL_BINDING, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());

            writer.writeAttribute(AT_STYLE, "document");
            // The transport is fixed to SOAP over HTTP.
            writer.writeAttribute(AT_TRANSPORT, "http://schemas.xmlsoap.org/soap/http");
            writer.writeEndElement();

            List methods = itf.getMethods();

            // Operations follow the order of the interface's method list.
            for (int i = 0, count = methods.size(); i < count; i++) {
                IMethod method = (IMethod)methods.get(i);

                String methodName = method.getName();

                writer.writeStartElement(EL_OPERATION);
                writer.writeAttribute(AT_NAME, methodName);

                writer.writeStartElement(EL_OPERATION, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());
                writer.writeAttribute(AT_STYLE, "document");
                // The soapAction value is the bare method name.
                writer.writeAttribute(AT_SOAPACTION, methodName);
                writer.writeEndElement();

                writer.writeStartElement(EL_INPUT);
                writer.writeStartElement(EL_BODY, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());
                writer.writeAttribute(AT_USE, "literal");
                writer.writeEndElement();
                writer.writeEndElement();

                writer.writeStartElement(EL_OUTPUT);
                writer.writeStartElement(EL_BODY, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());
                writer.writeAttribute(AT_USE, "literal");
                writer.writeEndElement();
                writer.writeEndElement();

                Set faults = method.getFaults();

                // Faults come from a Set, so their order follows that set's iteration order.
                for (Iterator iterator = faults.iterator(); iterator.hasNext();) {
                    IFault fault = (IFault)iterator.next();

                    writer.writeStartElement(EL_FAULT);
                    // The fault name is the method name plus the capitalized unqualified fault
                    // type name; generatePortType and generateMessageXsd build the same string, so
                    // all of them must change together.
                    writer.writeAttribute(AT_NAME, methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));
                    writer.writeStartElement(EL_FAULT, Namespace.NS_SOAP.getNamespaceURI(), Namespace.NS_SOAP.getLocalPart());
                    writer.writeAttribute(AT_USE, "literal");
                    writer.writeAttribute(AT_NAME, methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));
                    writer.writeEndElement();
                    writer.writeEndElement();
                }

                // Closes the wsdl operation opened for this method.
                writer.writeEndElement();
            }

            // Closes the binding element.
            writer.writeEndElement();
            if (doctype) {
                writer.writeEndElement();
                writer.writeEndDocument();
            }
            out.flush();
        } catch (Throwable throwable) {
            // Failures are recorded against the interface and not rethrown.
            errors.add(new ModelException(throwable.getMessage(), itf, null, throwable));
            return;
        }
    }

    // Writes the types section, then the messages for each method, then the portType whose
    // operations reference those messages by name. Its own root declares no soap prefix, as
    // nothing written here uses SOAP elements.
    public static void generatePortType(OutputStream out, List errors, IInterface itf, IMetadataResolver resolver, final int recurse, boolean doctype) {
        try {
            String tns = itf.getQName().getNamespaceURI();

            IWriter writer = Utils.createXmlWriter(out);
            if (doctype) {
                writer.writeStartDocument(false);
                writer.writeStartElement(EL_DEFINITIONS);
                writer.writeAttribute(AT_TARGET_NAMESPACE, tns);
                writer.writeAttribute(Namespace.NS_NS.getLocalPart(), Namespace.NS_WSDL.getNamespaceURI());
                writer.writeAttribute("tns", tns, Namespace.NS_NS.getNamespaceURI());
                writer.writeAttribute(Namespace.NS_SCHEMA.getLocalPart(), Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_NS.getNamespaceURI());
            }

            writer.writeStartElement(EL_TYPES);
            // With recurse above 1 the message schema is written inline, and its recurse value
            // decides whether the referenced schemas are inlined too.
            if (recurse - 1 > 0) {
                writer.writeCharacters("");
                generateMessageXsd(out, errors, itf, resolver, recurse - 1, false/*doctype*/);
            } else {
                // A resolver that also implements IMetadataResolver2 gets an inline schema typing
                // every message element as anyType, written through this method's own writer.
                if (resolver instanceof IMetadataResolver2)
                    generateMessageXsd2 (writer, out, errors, itf, resolver, recurse - 1 , false);
                else {
                    writer.writeStartElement(EL_SCHEMA, Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_SCHEMA.getLocalPart());
                    // Example: interface namespace N gives a wrapper schema with target namespace
                    // "N:messages" that imports N from the MESSAGE_XSD link.
                    writer.writeAttribute(AT_TARGET_NAMESPACE, tns + ":messages");
                    writer.writeStartElement(EL_IMPORT, Namespace.NS_SCHEMA.getNamespaceURI());
                    writer.writeAttribute(AT_NAMESPACE, tns);
                    writer.writeAttribute(AT_SCHEMA_LOCATION, resolver.resolve(null, Metadata.MESSAGE_XSD));
                    writer.writeEndElement();
                    writer.writeEndElement();
                }
            }
            writer.writeEndElement();

            List methods = itf.getMethods();

            for (int i = 0, count = methods.size(); i < count; i++) {
                IMethod method = (IMethod)methods.get(i);

                String methodName = method.getName();

                // The input message's single part names element tns:method, the wrapper that the
                // message schema declares for the IN parameters.
                writer.writeStartElement(EL_MESSAGE);
                writer.writeAttribute(AT_NAME, methodName + "Input");
                writer.writeStartElement(EL_PART);
                writer.writeAttribute(AT_NAME, "parameters");
                writer.writeAttribute(AT_ELEMENT, "tns:" + methodName);
                writer.writeEndElement();
                writer.writeEndElement();

                writer.writeStartElement(EL_MESSAGE);
                writer.writeAttribute(AT_NAME, methodName + "Output");
                writer.writeStartElement(EL_PART);
                writer.writeAttribute(AT_NAME, "parameters");
                // The output part names the method+"Response" wrapper element declared for the OUT
                // parameters.
                writer.writeAttribute(AT_ELEMENT, "tns:" + methodName + "Response");

                writer.writeEndElement();
                writer.writeEndElement();

                Set faults = method.getFaults();

                for (Iterator iterator = faults.iterator(); iterator.hasNext();) {
                    IFault fault = (IFault)iterator.next();

                    // Each fault gets its own message whose "details" part points at the fault
                    // element of the same name in the message schema.
                    writer.writeStartElement(EL_MESSAGE);
                    writer.writeAttribute(AT_NAME, methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));
                    writer.writeStartElement(EL_PART);
                    writer.writeAttribute(AT_NAME, "details");
                    writer.writeAttribute(AT_ELEMENT, "tns:" + methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));

                    writer.writeEndElement();
                    writer.writeEndElement();
                }
            }

            writer.writeStartElement(EL_PORTTYPE);
            writer.writeAttribute(AT_NAME, itf.getQName().getLocalPart());

            // Interface documentation is optional and is written with its whitespace normalized.
            if (itf.getDocumentation() != null) {
                writer.writeStartElement(EL_DOCUMENTATION);
                writer.writeCharacters(Utils.normalizeWhiteSpace(itf.getDocumentation()));
                writer.writeEndElement();
            }

            // A second pass over the same method list builds the operations that reference the
            // messages written above.
            for (int i = 0, count = methods.size(); i < count; i++) {
                IMethod method = (IMethod)methods.get(i);

                String methodName = method.getName();

                writer.writeStartElement(EL_OPERATION);
                writer.writeAttribute(AT_NAME, methodName);
                if (method.getDocumentation() != null) {
                    writer.writeStartElement(EL_DOCUMENTATION);
                    writer.writeCharacters(Utils.normalizeWhiteSpace(method.getDocumentation()));
                    writer.writeEndElement();
                }

                writer.writeStartElement(EL_INPUT);
                // These message names must match the methodName+"Input" and methodName+"Output"
                // messages written above.
                writer.writeAttribute(AT_MESSAGE, "tns:" + methodName + "Input");
                writer.writeEndElement();

                writer.writeStartElement(EL_OUTPUT);
                writer.writeAttribute(AT_MESSAGE, "tns:" + methodName + "Output");
                writer.writeEndElement();

                Set faults = method.getFaults();

                for (Iterator iterator = faults.iterator(); iterator.hasNext();) {
                    IFault fault = (IFault)iterator.next();

                    writer.writeStartElement(EL_FAULT);
                    writer.writeAttribute(AT_NAME, methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));
                    // Fault operation and fault message share one name, the same one the binding
                    // uses.
                    writer.writeAttribute(AT_MESSAGE, "tns:" + methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));
                    writer.writeEndElement();
                }

                writer.writeEndElement();
            }

            // Closes the portType element.
            writer.writeEndElement();
            if (doctype) {
                writer.writeEndElement();
                writer.writeEndDocument();
            }
            out.flush();
        } catch (Throwable throwable) {
            errors.add(new ModelException(throwable.getMessage(), itf, null, throwable));
            return;
        }
    }

    // Writes the schema in the interface namespace that declares the request, response and fault
    // wrapper elements. It first collects the schemas for the types the interface uses, with their
    // closure, and gives each namespace a prefix. With recurse above 1 those schemas are copied
    // inline ahead of this one, and the imports then carry no location.
    public static void generateMessageXsd(OutputStream out, List errors, IInterface itf, IMetadataResolver resolver, final int recurse, boolean doctype) {
        try {
            IModelIndex index = itf.getWidlFile().getModel().getIndex();

            String tns = itf.getQName().getNamespaceURI();

            IWriter writer = Utils.createXmlWriter(out);
            // Maps namespace URI to prefix; the TreeMap makes the declarations come out sorted by
            // URI.
            Map prefixes = new TreeMap();

            // The XML Schema namespace is registered up front under its own local part, so
            // built-in types get that prefix.
            prefixes.put(Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_SCHEMA.getLocalPart());

            // The declarations used by the interface lead to the schemas that define them, and
            // then to every schema those pull in.
            Set decls = index.getWebServiceDecls(itf);

            Set schemas = index.getSchemaForDecls(decls);

            Set imports = index.getSchemaClosure(schemas);

            // Registers a prefix for every imported namespace
            for (Iterator iterator = imports.iterator(); iterator.hasNext();) {
                IXsdSchema schema = (IXsdSchema)iterator.next();

                Utils.getPrefixForUri(prefixes, schema.getTargetNamespace());
            }
            // doctype only controls the XML declaration here; there is no definitions root for a
            // schema.
            if (doctype) {
                writer.writeStartDocument(false);
            }

            // Each schema other than the XML Schema namespace itself is copied ahead of this one.
            // Example: FULL_WSDL arrives with 2 and copies each at recurse 1, the branch that
            // drops includes and import locations.
            if (recurse-1 > 0) {
                for (Iterator iterator = imports.iterator(); iterator.hasNext();) {
                    IXsdSchema schema = (IXsdSchema)iterator.next();
                    if (Namespace.NS_SCHEMA.getNamespaceURI().equals(schema.getTargetNamespace()))
                        continue;

                    generateMetadata(out, errors, schema, resolver, recurse - 1);
                }
            }

            writer.writeStartElement(EL_SCHEMA, Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_SCHEMA.getLocalPart());
            writer.writeAttribute(AT_TARGET_NAMESPACE, tns);
            // Every registered namespace is declared on the schema element, so writeMessage and
            // the fault elements can use the prefixes from the map.
            for (Iterator iterator = prefixes.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                String namespace = (String)entry.getKey();
                writer.writeAttribute((String)entry.getValue(), namespace, Namespace.NS_NS.getNamespaceURI());
            }

            // Local elements of the wrappers are namespace-qualified.
            writer.writeAttribute(AT_ELEMENT_FORM_DEFAULT, "qualified");

            // The appinfo holds an empty webserviceSchema marker element.
            writer.writeStartElement(EL_ANNOTATION, Namespace.NS_SCHEMA.getNamespaceURI());
            writer.writeStartElement(EL_APPINFO, Namespace.NS_SCHEMA.getNamespaceURI());
            writer.writeStartElement(EL_WEBSERVICESCHEMA);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();

            // One namespace import per schema in the closure, skipping the XML Schema namespace,
            // which needs none.
            for (Iterator iterator = imports.iterator(); iterator.hasNext();) {
                IXsdSchema xsd = (IXsdSchema)iterator.next();

                if (Namespace.NS_SCHEMA.getNamespaceURI().equals(xsd.getTargetNamespace()))
                    continue;

                writer.writeStartElement(EL_IMPORT, Namespace.NS_SCHEMA.getNamespaceURI());
                writer.writeAttribute(AT_NAMESPACE, xsd.getTargetNamespace());
                // The schemaLocation link is written only when the schemas are not inlined.
                // Example: recurse 1 gives 0 and adds the XSD link; recurse 2 leaves a
                // namespace-only import, since the schema content was written just above.
                if (recurse-1 == 0)
                    writer.writeAttribute(AT_SCHEMA_LOCATION, resolver.resolve(xsd, Metadata.XSD));
                writer.writeEndElement();
            }

            List methods = itf.getMethods();

            for (int i = 0, count = methods.size(); i < count; i++) {
                IMethod method = (IMethod)methods.get(i);

                String methodName = method.getName();

                // These names match the tns:method and tns:methodResponse parts that
                // generatePortType writes.
                writeMessage(writer, methodName, method.getParameters(IParameter.Direction.IN), prefixes);
                writeMessage(writer, methodName + "Response", method.getParameters(IParameter.Direction.OUT), prefixes);

                Set faults = method.getFaults();

                for (Iterator iterator = faults.iterator(); iterator.hasNext();) {
                    IFault fault = (IFault)iterator.next();

                    // The fault type is resolved so that its namespace can select the prefix for
                    // the element's type.
                    IType type = fault.getType().resolve();

                    String prefix = (String)prefixes.get(type.getQName().getNamespaceURI());

                    writer.writeStartElement(EL_ELEMENT, Namespace.NS_SCHEMA.getNamespaceURI());
                    writer.writeAttribute(AT_NAME, methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));
                    writer.writeAttribute(AT_TYPE, prefix + ":" + type.getQName().getLocalPart());
                    writer.writeEndElement();
                }
            }

            // Closes the schema element.
            writer.writeEndElement();
            if (doctype)
                writer.writeEndDocument();
            out.flush();
        } catch (Throwable throwable) {
            errors.add(new ModelException(throwable.getMessage(), itf, null, throwable));
            return;
        }
    }

    // Writes one wrapper element holding a sequence with one child per parameter, each required
    // exactly once. Example: an IN parameter qty of type int in the schema namespace gives a child
    // named qty typed "<prefix>:int" with minOccurs and maxOccurs 1 and nillable taken from the
    // parameter. Exceptions pass up to generateMessageXsd's catch.
    private static void writeMessage(IWriter writer, String name, List parameters, Map prefixes) throws Exception {
        writer.writeStartElement(EL_ELEMENT, Namespace.NS_SCHEMA.getNamespaceURI());
        writer.writeAttribute(AT_NAME, name);
        writer.writeStartElement(EL_COMPLEX_TYPE, Namespace.NS_SCHEMA.getNamespaceURI());
        writer.writeStartElement(EL_SEQUENCE, Namespace.NS_SCHEMA.getNamespaceURI());

        for (int i = 0, count = parameters.size(); i < count; i++) {
            writer.writeStartElement(EL_ELEMENT, Namespace.NS_SCHEMA.getNamespaceURI());
            IParameter parameter = (IParameter)parameters.get(i);
            writer.writeAttribute(AT_NAME, parameter.getName());

            // The prefix is looked up by the resolved type's namespace, which generateMessageXsd
            // registered from the schema closure.
            IType type = parameter.getType().resolve();

            String prefix = (String)prefixes.get(type.getQName().getNamespaceURI());
            writer.writeAttribute(AT_TYPE, prefix + ":" + type.getQName().getLocalPart());

            writer.writeAttribute(AT_MINOCCURS, "1");
            writer.writeAttribute(AT_MAXOCCURS, "1");

            // OUT parameters are always nillable; other parameters use their own nillable flag.
            if (parameter.getDirection() == IParameter.Direction.OUT)
                writer.writeAttribute(AT_NILLABLE, "true");
            else
                writer.writeAttribute(AT_NILLABLE, parameter.isNillable() ? "true" : "false");

            // Parameter documentation becomes an xs:annotation with normalized whitespace.
            if (parameter.getDocumentation() != null) {
                writer.writeStartElement(EL_ANNOTATION, Namespace.NS_SCHEMA.getNamespaceURI());
                writer.writeStartElement(EL_DOCUMENTATION, Namespace.NS_SCHEMA.getNamespaceURI());
                writer.writeCharacters(Utils.normalizeWhiteSpace(parameter.getDocumentation()));
                writer.writeEndElement();
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }

        // Closes sequence, complexType and the wrapper element, in that order.
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndElement();
    }

    // Writes through the caller's writer a schema in the interface namespace where every request,
    // response and fault element is typed anyType. It needs no prefixes beyond the schema
    // namespace, so no imports are written.
    public static void generateMessageXsd2 (IWriter writer, OutputStream out, List errors, IInterface itf, IMetadataResolver resolver, final int recurse, boolean doctype) {
        try {
            itf.getWidlFile().getModel().getIndex();
            String tns = itf.getQName().getNamespaceURI();

            writer.writeStartElement(EL_SCHEMA, Namespace.NS_SCHEMA.getNamespaceURI(),
                                     Namespace.NS_SCHEMA.getLocalPart());
            writer.writeAttribute(AT_TARGET_NAMESPACE, tns);
            writer.writeAttribute(Namespace.NS_SCHEMA.getLocalPart(),
                                  Namespace.NS_SCHEMA.getNamespaceURI(),
                                  Namespace.NS_NS.getNamespaceURI());
            // Same element form as the full message schema.
            writer.writeAttribute("elementFormDefault", "qualified");

            List methods = itf.getMethods();

            for (int i = 0, count = methods.size(); i < count; i++) {
                IMethod method = (IMethod)methods.get(i);

                String methodName = method.getName();

                // Names match the parts generatePortType writes, so the messages still refer to
                // declared elements.
                writeMessage2(writer, methodName, method.getParameters(IParameter.Direction.IN));
                writeMessage2(writer, methodName + "Response", method.getParameters(IParameter.Direction.OUT));

                Set faults = method.getFaults();

                for (Iterator iterator = faults.iterator(); iterator.hasNext();) {
                    IFault fault = (IFault)iterator.next();

                    writer.writeStartElement(EL_ELEMENT, Namespace.NS_SCHEMA.getNamespaceURI());
                    writer.writeAttribute(AT_NAME,
                                          methodName + Utils.capitalize(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart())));

                    // Fault elements carry no type information here either.
                    writer.writeAttribute("type",
                                          Namespace.NS_SCHEMA.getLocalPart() + ":" +
                                          "anyType");

                    writer.writeEndElement();
                }
            }

            // Closes the schema; generatePortType passes doctype false, so no document end is
            // written.
            writer.writeEndElement();
            if (doctype)
                writer.writeEndDocument();
            out.flush();
        } catch (Throwable throwable) {
            errors.add(new ModelException(throwable.getMessage(), itf, null, throwable));
            return;
        }
    }

    // Writes a single empty element typed anyType; the parameters do not shape it, so any content
    // is accepted.
    private static void writeMessage2(IWriter writer, String name, List parameters) throws Exception {
        writer.writeStartElement(EL_ELEMENT, Namespace.NS_SCHEMA.getNamespaceURI());
        writer.writeAttribute(AT_NAME, name);

        writer.writeAttribute("type",
                              Namespace.NS_SCHEMA.getLocalPart() + ":" +
                              "anyType");
        writer.writeEndElement();
    }

    // Copies a stored schema or WIDL file to out. At recurse 1 it re-serializes through SAX,
    // dropping xs:include elements and the schemaLocation of xs:import. At any other depth it
    // keeps the text as it was, except that each import or include location is replaced by a link
    // from the resolver. Any failure, such as an unreadable resource, is added to errors.
    public static void generateMetadata(OutputStream out, List errors, IModelObject object, IMetadataResolver resolver, final int recurse) {
        try {
            IResource resource;
            String path;
            IModel model;
            // Anything that is not a schema is treated as a WIDL file; another type fails the cast
            // and is recorded by the catch.
            if (object instanceof IXsdSchema) {
                IXsdSchema schema = (IXsdSchema)object;
                resource = schema.getResource();
                path = schema.getName();
                model = schema.getModel();
            } else {
                IWidlFile file = (IWidlFile)object;
                resource = file.getResource();
                path = file.getName();
                model = file.getModel();
            }

            // The scanning branch below reads characters from this reader; the SAX branch opens
            // the URL again and parses the raw bytes itself.
            Reader reader = new StripBomReader(new InputStreamReader(resource.getURL().openStream(), ErrorUtils.UTF8));

            // Recurse 1 is the depth generateMessageXsd uses when copying schemas inline, where
            // its own imports also carry no location.
            if (recurse == 1) {
                SAXReader xmlReader = new SAXReader();

                // Flushed but never closed, because closing it would also close out, which callers
                // may still write to.
                Writer writer = new OutputStreamWriter(out, ErrorUtils.UTF8);

                // Copies the document, dropping schema includes and schemaLocation of imports
                XmlRepeater repeater = new XmlRepeater() {
                    {
                        // Instance initializer: sets the repeater's output writer to the local
                        // writer above.
                        _writer = writer;
                    }

                    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
                        // Matching uses namespace and local name, so the prefix used in the source
                        // does not matter.
                        QName name = new QName(namespaceURI, localName);

                        if (name.equals(EL_IMPORT)) {
                            AttributesImpl atts = new AttributesImpl(attributes);
                            int index = atts.getIndex(AT_SCHEMA_LOCATION);
                            // An import may name only a namespace.
                            if (index != -1)
                                atts.removeAttribute(index);
                            // The edited copy is passed on, so the attributes object supplied by
                            // the parser is left unchanged.
                            attributes = atts;
                        } else if (name.equals(EL_INCLUDE))
                            return;

                        super.startElement(namespaceURI, localName, qName, attributes);
                    }

                    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                        QName name = new QName(namespaceURI, localName);

                        // The include end tag is dropped as well, keeping start and end events
                        // balanced in the output.
                        if (name.equals(EL_INCLUDE))
                            return;

                        super.endElement(namespaceURI, localName, qName);
                    }


                    // These fields shadow the outer String constants of the same names, so inside
                    // the repeater EL_IMPORT is the schema import QName, not the bare "import".
                    private final QName EL_IMPORT = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "import");
                    private final QName EL_INCLUDE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "include");
                    private final String AT_SCHEMA_LOCATION = "schemaLocation";
                };

                // The repeater also serves as error handler and as lexical handler, the standard
                // SAX property for comments and CDATA events.
                xmlReader.setContentHandler(repeater);
                xmlReader.setErrorHandler(repeater);
                xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", repeater);
                xmlReader.setFeature("http://xml.org/sax/features/validation", false);
                // Namespace processing is on, and namespace-prefixes makes the parser report xmlns
                // attributes too, so the declarations are copied along with the elements.
                xmlReader.setFeature("http://xml.org/sax/features/namespaces", true);
                xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
                // The system id lets the parser resolve relative references against the resource's
                // own URL.
                InputSource source = new InputSource(resource.getURL().openStream());
                source.setSystemId(resource.getURL().toExternalForm());

                xmlReader.parse(source);

                reader.close();
                // Pushes the copied text to out without closing it.
                writer.flush();
            } else {
                // Orders the attributes to rewrite by the offset of their value in the text, so
                // the splice loop walks the document front to back. The comparator looks only at
                // offsets.
                SortedMap attToLink = new TreeMap(new Comparator() {

                    public int compare(Object o1, Object o2) {
                        int offset1 = ((IAttribute)o1).getValueOffset();
                        int offset2 = ((IAttribute)o2).getValueOffset();
                        return offset1 < offset2 ? -1 : offset1 > offset2 ? 1 : 0;
                    }
                });

                // Keeps every character read, so that the scanner's offsets can later be used
                // against it.
                CharArrayWriter writer = new CharArrayWriter();
                XMLScanner scanner = new XMLScanner(new XMLScannerHandlerAdapter() {

                    // Maps the entity references the scanner meets inside attribute values: lt,
                    // amp, and the hex character references for newline, carriage return and tab.
                    // Any other reference returns null.
                    public String attEntity(String ref) {
                        if ("lt".equals(ref))
                            return "<";
                        if ("amp".equals(ref))
                            return "&";
                        if ("#xa".equals(ref) || "#xA".equals(ref))
                            return "\n";
                        if ("#xd".equals(ref) || "#xD".equals(ref))
                            return "\r";
                        if ("#x9".equals(ref))
                            return "\t";
                        return null;
                    }

                    public void startElement(String tagName, String namespaceUri, String uri, Set attributes) {
                        QName el = new QName(namespaceUri, tagName);
                        IAttribute att = null;
                        Metadata type = null;
                        Object referent = null;
                        String name = null;

                        // XML Schema import and include use schemaLocation; the WIDL and WSDL
                        // imports use location. A WSDL import is looked up among schemas. Elements
                        // of any other kind, and a schema import that names only a namespace,
                        // leave att null and are copied unchanged.
                        if ((XS_IMPORT.equals(el) || XS_INCLUDE.equals(el)) && XMLScanner.getAttribute(attributes, AT_SCHEMA_LOCATION) != null) {
                            att = XMLScanner.getAttribute(attributes, AT_SCHEMA_LOCATION);
                            // The current file's name and the raw attribute value are combined
                            // into the name the model is searched by.
                            name = Utils.relativePath(path, att.getValue());
                            type = Metadata.XSD;
                            referent = model.findSchemaByName(name);
                        } else if (WIDL_IMPORT.equals(el)) {
                            // A WIDL import names a WIDL file and is resolved into a WIDL link.
                            att = XMLScanner.getAttribute(attributes, AT_LOCATION);
                            name = Utils.relativePath(path, att.getValue());
                            type = Metadata.WIDL;
                            referent = model.findWidlByName(name);
                        } else if (WSDL_IMPORT.equals(el)) {
                            att = XMLScanner.getAttribute(attributes, AT_LOCATION);
                            name = Utils.relativePath(path, att.getValue());
                            type = Metadata.XSD;
                            referent = model.findSchemaByName(name);
                        } else if (WIDL_SCHEMA_IMPORT.equals(el)) {
                            // A WIDL schemaImport names a schema and is resolved into an XSD link.
                            att = XMLScanner.getAttribute(attributes, AT_LOCATION);
                            name = Utils.relativePath(path, att.getValue());
                            type = Metadata.XSD;
                            referent = model.findSchemaByName(name);
                        }


                        if (att != null) {
                            // A missing referent is recorded as an error, but the link is still
                            // built from the bare name, so the copy is still written.
                            if (referent == null) {
                                errors.add(new ModelException("Missing resource:" + name, object));
                            }

                            // The resolver gets the model object when found and the name string
                            // otherwise; Resolver turns either into the same id.
                            String location = resolver.resolve((referent != null) ? referent : name, type);
                            // The link is inserted into raw attribute text, so '&' must become
                            // "&amp;". A link such as root?command=get&type=…&id=x would otherwise
                            // not be well-formed XML.
                            attToLink.put(att, Utils.replace(location, "&", "&amp;"));
                        }
                    }
                }, null);

                int ich;

                // Each character goes both to the scanner and to the buffer, so the offsets the
                // scanner reports index into the buffer. NUL characters are skipped in both, which
                // keeps the two aligned.
                while ((ich = reader.read()) != -1) {
                    if (ich == 0)
                        continue;

                    scanner.readChar((char)ich);

                    writer.write(ich);
                }

                reader.close();

                // The buffer now holds the whole document; the writer is reset and reused to
                // assemble the rewritten text.
                char[] buffer = writer.toCharArray();

                writer.reset();

                // Splices the resolved links in place of the original attribute values
                int offset = 0;

                // Example: a value "a.xsd" at offset 100 writes buffer[0,100), then the link, and
                // moves offset to 105, so the old value is skipped and the surrounding quotes are
                // kept.
                for (Iterator iterator = attToLink.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    IAttribute att = (IAttribute)entry.getKey();
                    String location = (String)entry.getValue();

                    writer.write(buffer, offset, att.getValueOffset() - offset);
                    writer.write(location);

                    offset = att.getValueOffset() + att.getValue().length();
                }

                // Writes whatever follows the last rewritten value, or the whole buffer when
                // nothing was rewritten.
                writer.write(buffer, offset, buffer.length - offset);
                writer.flush();

                // Encodes the result as UTF-8 and is flushed, not closed, leaving out open.
                Writer os = new OutputStreamWriter(out, ErrorUtils.UTF8);
                os.write(writer.toCharArray());
                os.flush();
            }
        } catch (Throwable throwable) {
            // Failures are recorded against the schema or WIDL file, not rethrown.
            errors.add(new ModelException(throwable.getMessage(), object, null, throwable));
        }
    }

    // Every kind of response, WSDL, schema or WIDL, is sent as text/xml.
    public String getContentType() {
        return "text/xml";
    }

    // The same id is what accept checks in the "command" parameter.
    public String getId() {
        return ID_GET_METADATA_COMMAND;
    }

    public String getTitle() {
        return "Get As XML";
    }



    // Also written as the command value in every non-SOAP link, so those links come back to this
    // command.
    public static final String ID_GET_METADATA_COMMAND = "get";

    // Local names only; each write call passes the namespace, if any, to use with them.
    private static final String EL_DEFINITIONS = "definitions";
    private static final String EL_IMPORT = "import";
    private static final String EL_PORT = "port";
    private static final String EL_SERVICE = "service";
    private static final String EL_ADDRESS = "address";
    private static final String EL_OPERATION = "operation";
    private static final String EL_INPUT = "input";
    private static final String EL_OUTPUT = "output";
    private static final String EL_BINDING = "binding";
    private static final String EL_BODY = "body";
    private static final String EL_FAULT = "fault";
    private static final String EL_TYPES = "types";
    private static final String EL_SCHEMA = "schema";
    private static final String EL_MESSAGE = "message";
    private static final String EL_PART = "part";
    private static final String EL_PORTTYPE = "portType";
    private static final String EL_DOCUMENTATION = "documentation";
    private static final String EL_APPINFO = "appinfo";
    private static final String EL_ELEMENT = "element";
    private static final String EL_COMPLEX_TYPE = "complexType";
    private static final String EL_SEQUENCE = "sequence";
    private static final String EL_ANNOTATION = "annotation";
    private static final String EL_WEBSERVICESCHEMA = "webserviceSchema";

    // Attribute names for WSDL and XML Schema output; AT_SCHEMA_LOCATION is also the attribute
    // read when scanning schema imports.
    private static final String AT_TARGET_NAMESPACE = "targetNamespace";
    private static final String AT_NAMESPACE = "namespace";
    private static final String AT_NAME = "name";
    private static final String AT_LOCATION = "location";
    private static final String AT_BINDING = "binding";
    private static final String AT_TYPE = "type";
    private static final String AT_TRANSPORT = "transport";
    private static final String AT_STYLE = "style";
    private static final String AT_SOAPACTION = "soapAction";
    private static final String AT_USE = "use";
    private static final String AT_SCHEMA_LOCATION = "schemaLocation";
    private static final String AT_ELEMENT = "element";
    private static final String AT_MESSAGE = "message";
    private static final String AT_MINOCCURS = "minOccurs";
    private static final String AT_MAXOCCURS = "maxOccurs";
    private static final String AT_NILLABLE = "nillable";
    private static final String AT_ELEMENT_FORM_DEFAULT = "elementFormDefault";

    // Full names of the elements whose location attributes generateMetadata rewrites while
    // scanning.
    private static final QName XS_IMPORT = new QName(Namespace.NS_SCHEMA.getNamespaceURI(),
            "import");
    private static final QName XS_INCLUDE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(),
            "include");
    // Both WIDL elements share one namespace; schemaImport points at a schema and import at
    // another WIDL file.
    private static final QName WIDL_SCHEMA_IMPORT = new QName("urn:com:lanvebex:widl",
            "schemaImport");
    private static final QName WIDL_IMPORT = new QName("urn:com:lanvebex:widl", "import");
    private static final QName WSDL_IMPORT = new QName(Namespace.NS_WSDL.getNamespaceURI(),
            "import");

}
