/*
 * Renders an XSD or WIDL document as a syntax-coloured HTML page with line numbers, anchors at
 * declarations and hyperlinks on references and imports. A LinkResolver is first built from the
 * parsed schema or WIDL model, indexing declarations by line and resolved references by (local
 * name, line). Its run pass over the text then maps attribute value offsets to link URIs.
 * generateHtml calls run before its own rendering pass, which looks those links up by the same
 * character offsets over the same normalised text. Rendering failures are added to the caller's
 * error list instead of being thrown.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.util.StripBomReader;
import com.calnera.jsystem.ws.impl.wcf.IAttribute;
import com.calnera.jsystem.ws.impl.wcf.XMLScanner;
import com.calnera.jsystem.ws.impl.wcf.XMLScannerHandlerAdapter;
import com.calnera.jsystem.ws.impl.wcf.XMLSyntaxHandlerAdapter;
import com.calnera.jsystem.ws.utils.ErrorUtils;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.ElementRef;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IElement;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IReference;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.ISchemaDecl;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ImplementationRef;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.XsdSchemaRef;
import com.calnera.jsystem.ws.widl.parser.java.JavaRepresentation;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.xml.sax.Locator;

public class BrowseMetadataCommandBase
{
    /**
     * Command id that startElement substitutes for "get" in import locations, so linked documents
     * are reached through this browse command.
     */
    public static final String ID_BROWSE_METADATA_COMMAND = "browse";

    /**
     * Import and include elements whose location attribute is turned into a link: xs:import and
     * xs:include use schemaLocation, the other three use location.
     */
    private static final QName XS_IMPORT = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "import");
    private static final QName XS_INCLUDE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "include");
    private static final QName WIDL_SCHEMA_IMPORT = new QName("urn:com:lanvebex:widl", "schemaImport");
    private static final QName WIDL_IMPORT = new QName("urn:com:lanvebex:widl", "import");
    private static final QName WSDL_IMPORT = new QName(Namespace.NS_WSDL.getNamespaceURI(), "import");
    private static final String AT_SCHEMA_LOCATION = "schemaLocation";
    private static final String AT_LOCATION = "location";

    /**
     * This simple class is used to identify decls by their name and line number.
     */
    static class Location
    {
        /**
         * The referenced local name as it appears in an attribute value, without any prefix.
         */
        private String _name;
        /**
         * Line of the reference as given by the model's Locator, compared with the line the
         * scanner reports for an attribute value.
         */
        private int _line;

        public Location(String name, int line)
        {
            _name = name;
            _line = line;
        }

        /**
         * Name and line must both match, so the same type name referenced on two lines gives two
         * distinct keys in _locationToModelObj.
         */
        public boolean equals(Object obj)
        {
            if (obj instanceof Location)
            {
                Location location = (Location)obj;
                return _name.equals(location._name) && _line == location._line;
            }
            return false;
        }

        public int hashCode()
        {
            // Consistent with equals; for example ("Order", 12) hashes to the hash of "Order" plus
            // 444.
            return _name.hashCode() + _line * 37;
        }

        public String toString()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Location(");
            buffer.append(_name);
            buffer.append(", ");
            buffer.append(_line);
            buffer.append(")");
            return buffer.toString();
        }
    }

    /**
     * This XML scanner handler implementation is used to resolve references and declarations while browsing an XSD
     * or WIDL document.
     */
    public static class LinkResolver extends XMLScannerHandlerAdapter
    {
        /** Map(Integer line, List<IModelObject>) */
        private Map _lineToDecls = new HashMap();

        /** Map(Integer valueOffset, String relativeRef) */
        private Map _offsetToRefUri = new HashMap();

        /** Map(Location loc, IModelObject target) */
        private Map _locationToModelObj = new HashMap();

        /**
         * Turns model objects in other documents, or Java code, into link URIs; only consulted
         * when an attribute value matches a recorded reference.
         */
        private IMetadataResolver _resolver;
        /**
         * The document being browsed; startElement compares it by identity to decide between a
         * bare "#name" link and one prefixed with the other document's URI.
         */
        private IXsdSchema _schema;
        private IWidlFile _widl;
        /**
         * May be null; every trace call checks for null and debug level first.
         */
        private CATIMonitor _monitor;

        /**
         * Only stores the monitor, so all three maps start empty and resolveDecls and resolveRef
         * return null until run records import links.
         */
        LinkResolver(CATIMonitor monitor)
        {
            _monitor = monitor;
        }

        /**
         * Indexes the schema's element and type declarations by line, and its resolved references
         * by (local name, line), ready for startElement to match attribute values during run.
         */
        public LinkResolver(IXsdSchema schema, IMetadataResolver resolver, CATIMonitor monitor)
        {
            this(monitor);
            _schema = schema;
            _resolver = resolver;
            // collect decl and references
            Set models = new HashSet();
            // Collected into a set, so an object returned by both lists is indexed once; objects
            // without a locator get no anchor.
            Utils.addAll(models, schema.getElements());
            Utils.addAll(models, schema.getTypes());
            for (Iterator it = models.iterator(); it.hasNext();)
            {
                IModelObject obj = (IModelObject)it.next();
                Locator locator = schema.getLocator(obj);
                if (locator != null)
                {
                    Integer linekey = new Integer(locator.getLineNumber());
                    List declList = (List)_lineToDecls.get(linekey);
                    if (declList == null)
                    {
                        declList = new ArrayList();
                        _lineToDecls.put(linekey, declList);
                    }
                    // Several declarations starting on the same line share one list, and all of
                    // them get an anchor on that line.
                    declList.add(obj);
                }
            }
            // Only TypeRef, ElementRef and XsdSchemaRef references are kept, and only when they
            // resolve and have a locator; any other reference produces no link.
            Set refs = new HashSet();
            Utils.addAll(refs, schema.getReferences());
            for (Iterator it = refs.iterator(); it.hasNext();)
            {
                IReference ref = (IReference)it.next();
                if (ref instanceof TypeRef)
                {
                    TypeRef typeRef = (TypeRef)ref;
                    IType type = typeRef.resolve();
                    if (type != null)
                    {
                        Locator locator = schema.getLocator(typeRef);
                        if (locator != null)
                        {
                            Location location = new Location(typeRef.getQName().getLocalPart(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location + " " + typeRef.getSource());
                            // A later reference with the same name on the same line replaces this
                            // entry.
                            _locationToModelObj.put(location, type);
                        }
                        else if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                            _monitor.traceText("no locator for ref: " + typeRef + " in type: " + typeRef.getSource());
                    }
                }
                else if (ref instanceof ElementRef)
                {
                    ElementRef elementRef = (ElementRef)ref;
                    IElement element = elementRef.resolve();
                    if (element != null)
                    {
                        Locator locator = schema.getLocator(elementRef);
                        if (locator != null)
                        {
                            Location location =
                                new Location(elementRef.getQName().getLocalPart(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location);
                            _locationToModelObj.put(location, element);
                        }
                        else
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("no locator for ref: " + elementRef + " in element: "
                                    + elementRef.getSource());
                    }
                }
                else if (ref instanceof XsdSchemaRef)
                {
                    XsdSchemaRef schemaRef = (XsdSchemaRef)ref;
                    IXsdSchema refSchema = schemaRef.resolve();
                    if (refSchema != null)
                    {
                        Locator locator = schema.getLocator(schemaRef);
                        if (locator != null)
                        {
                            // Schema references are keyed by getName() rather than a QName local
                            // part, so the attribute value's text after its last colon must equal
                            // that name.
                            Location location = new Location(schemaRef.getName(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location);
                            _locationToModelObj.put(location, refSchema);
                        }
                        else
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("no locator for schema: " + schemaRef + " in schema: "
                                    + schemaRef.getSource());
                    }
                }
            }
        }

        /**
         * Indexes the WIDL file's implementations, interfaces and representations by line, and the
         * references they carry by (local name, line). When withRepresentation is false,
         * representations are still anchored but contribute no references.
         */
        public LinkResolver(
            IWidlFile widl,
            IMetadataResolver resolver,
            CATIMonitor monitor,
            boolean withRepresentation)
        {
            this(monitor);
            _widl = widl;
            // The model index supplies the fault and parameter type references of interfaces and
            // decides whether a type is a fault type.
            IModelIndex index = _widl.getModel().getIndex();
            _resolver = resolver;
            // collect decl and references
            Set models = new HashSet();
            Set refs = new HashSet();
            Utils.addAll(models, widl.getImplementations());
            Utils.addAll(models, widl.getInterfaces());
            Utils.addAll(models, widl.getRepresentations());
            for (Iterator it = models.iterator(); it.hasNext();)
            {
                IModelObject obj = (IModelObject)it.next();
                // An implementation contributes its interface reference, and an interface
                // contributes its fault and parameter type references.
                if (obj instanceof IImplementation)
                    refs.add(((IImplementation)obj).getInterface());
                else if (obj instanceof IInterface)
                {
                    IInterface operation = (IInterface)obj;
                    Utils.addAll(refs, index.getFaultTypeRefs(operation));
                    Utils.addAll(refs, index.getParameterTypeRefs(operation));
                }
                else if (obj instanceof IRepresentation && withRepresentation)
                {
                    IRepresentation representation = (IRepresentation)obj;
                    if (representation instanceof JavaType)
                    {
                        IType type = (IType)representation.getEntity();
                        // A JavaType representation whose entity is neither a bean type nor a
                        // fault type is skipped entirely: it gets no line anchor and its entity
                        // reference is not followed.
                        if (!(type instanceof IBeanType || index.isFaultType(type)))
                        {
                            continue; // if the Widl representation regard a JavaType
                            // only references that belongs to it are interesting
                        }
                    }
                    // A Java representation is keyed by its class name at its own line, so an
                    // attribute value carrying that class name links to its code through
                    // Metadata.CODE.
                    if (representation instanceof JavaRepresentation)
                    {
                        JavaRepresentation javaRepresentation = (JavaRepresentation)representation;
                        Locator locator = widl.getLocator(javaRepresentation);
                        if (locator != null)
                        {
                            Location location = new Location(javaRepresentation.getClassName(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location);
                            _locationToModelObj.put(location, javaRepresentation);
                        }
                        else if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                            _monitor.traceText("no locator for: " + javaRepresentation);
                    }
                    // The entity reference is added for every representation that reaches this
                    // point, Java or not.
                    refs.add(((IRepresentation)obj).getEntityRef());
                }
                // Representations skipped by the continue above never reach this indexing step.
                Locator locator = widl.getLocator(obj);
                if (locator != null)
                {
                    Integer linekey = new Integer(locator.getLineNumber());
                    List declList = (List)_lineToDecls.get(linekey);
                    if (declList == null)
                    {
                        declList = new ArrayList();
                        _lineToDecls.put(linekey, declList);
                    }
                    declList.add(obj);
                }
            }
            // Only TypeRef, InterfaceRef and ImplementationRef are handled; other reference kinds
            // in the set are ignored.
            for (Iterator it = refs.iterator(); it.hasNext();)
            {
                IReference ref = (IReference)it.next();
                if (ref instanceof TypeRef)
                {
                    TypeRef typeRef = (TypeRef)ref;
                    IType type = typeRef.resolve();
                    if (type != null)
                    {
                        Locator locator = widl.getLocator(typeRef);
                        if (locator != null)
                        {
                            Location location = new Location(typeRef.getQName().getLocalPart(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location);
                            _locationToModelObj.put(location, type);
                        }
                        else
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("no locator for: " + typeRef + " " + typeRef.getSource());
                    }
                }
                else if (ref instanceof InterfaceRef)
                {
                    InterfaceRef opRef = (InterfaceRef)ref;
                    IInterface operation = opRef.resolve();
                    if (operation != null)
                    {
                        Locator locator = widl.getLocator(opRef);
                        if (locator != null)
                        {
                            Location location =
                                new Location(opRef.getQName().getLocalPart(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location);
                            _locationToModelObj.put(location, operation);
                        }
                        else
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("no locator for: " + opRef + " " + opRef.getSource());
                    }
                }
                else if (ref instanceof ImplementationRef)
                {
                    ImplementationRef svcRef = (ImplementationRef)ref;
                    IImplementation service = svcRef.resolve();
                    if (service != null)
                    {
                        Locator locator = widl.getLocator(svcRef);
                        if (locator != null)
                        {
                            Location location =
                                new Location(svcRef.getQName().getLocalPart(), locator.getLineNumber());
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("ref: " + location);
                            _locationToModelObj.put(location, service);
                        }
                        else
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("no locator for: " + svcRef + " " + svcRef.getSource());
                    }
                }
            }
        }

        /**
         * Resolves href at the given offset.
         * 
         * @param offset attribute value offset
         * @return show uri or null
         */
        public String resolveRef(int offset)
        {
            // Finds a link only when offset equals an IAttribute value offset recorded during run,
            // so both scans must read identical text.
            return (String)_offsetToRefUri.get(new Integer(offset));
        }

        /**
         * Resolves declarations within the given line number.
         * 
         * @param line line number
         * @return List<IModelObject> or null
         */
        public List resolveDecls(int line)
        {
            // Lines are those reported by the model's Locator; generateHtml counts its lines from
            // 1 to match.
            return (List)_lineToDecls.get(new Integer(line));
        }

        /**
         * Returns the text for lt, amp and the hex references for newline, carriage return and
         * tab; any other entity name yields null.
         */
        public String attEntity(String longName)
        {
            if ("lt".equals(longName))
                return "<";
            if ("amp".equals(longName))
                return "&";
            if ("#xa".equals(longName) || "#xA".equals(longName))
                return "\n";
            if ("#xd".equals(longName) || "#xD".equals(longName))
                return "\r";
            if ("#x9".equals(longName))
                return "\t";
            return null;
        }

        /**
         * Records two kinds of links: the location attribute of import and include elements, and
         * any attribute value whose local part names a reference recorded at that value's line.
         */
        public void startElement(String localName, String nsUri, String qName, Set attributes)
        {
            QName qname = new QName(nsUri, localName);
            IAttribute linkAtt = null;
            // Exactly one location attribute is chosen per element, and only for the five QNames
            // declared above.
            if (XS_IMPORT.equals(qname) || XS_INCLUDE.equals(qname))
                linkAtt = XMLScanner.getAttribute(attributes, AT_SCHEMA_LOCATION);
            else if (WIDL_IMPORT.equals(qname))
                linkAtt = XMLScanner.getAttribute(attributes, AT_LOCATION);
            else if (WSDL_IMPORT.equals(qname))
                linkAtt = XMLScanner.getAttribute(attributes, AT_LOCATION);
            else if (WIDL_SCHEMA_IMPORT.equals(qname))
                linkAtt = XMLScanner.getAttribute(attributes, AT_LOCATION);
            if (linkAtt != null)
            {
                // The location is rewritten from "get" to the browse command and escaped so it can
                // be printed inside an href attribute.
                String relativeRef =
                    escapeAttribute(Utils.replace(linkAtt.getValue(), "get", ID_BROWSE_METADATA_COMMAND));
                _offsetToRefUri.put(new Integer(linkAtt.getValueOffset()), relativeRef);
                if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                    _monitor.traceText("link(" + relativeRef + ", " + linkAtt.getValueOffset() + ")");
            }
            // look for schema decls embedded in attribute values
            for (Iterator it = attributes.iterator(); it.hasNext();)
            {
                IAttribute att = (IAttribute)it.next();
                String value = att.getValue();
                if (value != null)
                {
                    String localpart;
                    // Drops any prefix: "tns:Address" gives "Address", while "Address" is used
                    // unchanged.
                    int offset = value.lastIndexOf(':');
                    if (offset == -1)
                        localpart = value;
                    else
                        localpart = value.substring(offset + 1);
                    Location location = new Location(localpart, att.getValueLine());
                    IModelObject obj = (IModelObject)_locationToModelObj.get(location);
                    if (obj != null)
                    {
                        String link = null;
                        // A declaration in the browsed schema links to "#Name", the anchor
                        // generateHtml writes on its declaring line; one in another schema gets
                        // that schema's URI before the fragment.
                        if (obj instanceof ISchemaDecl)
                        {
                            ISchemaDecl decl = (ISchemaDecl)obj;
                            IXsdSchema schema = decl.getSchema();
                            String uri = "";
                            if (schema != _schema)
                                uri = _resolver.resolve(schema, Metadata.XSD);
                            link = uri + "#" + decl.getQName().getLocalPart();
                            if (link.indexOf("onclick") != -1)
                                link = link + "');return false;";
                            _offsetToRefUri.put(new Integer(att.getValueOffset()), link);
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("link(" + link + ", " + att.getValueOffset() + ")");
                        }
                        else if (obj instanceof IInterface)
                        {
                            IInterface operation = (IInterface)obj;
                            IWidlFile widl = operation.getWidlFile();
                            String uri = "";
                            if (widl != _widl)
                                uri = _resolver.resolve(widl, Metadata.WIDL);
                            link = uri + "#" + operation.getQName().getLocalPart();
                            _offsetToRefUri.put(new Integer(att.getValueOffset()), link);
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("link(" + link + ", " + att.getValueOffset() + ")");
                        }
                        else if (obj instanceof IImplementation)
                        {
                            IImplementation service = (IImplementation)obj;
                            IWidlFile widl = service.getWidlFile();
                            String uri = "";
                            if (widl != _widl)
                                uri = _resolver.resolve(widl, Metadata.WIDL);
                            link = uri + "#" + service.getQName().getLocalPart();
                            _offsetToRefUri.put(new Integer(att.getValueOffset()), link);
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("link(" + link + ", " + att.getValueOffset() + ")");
                        }
                        else if (obj instanceof IXsdSchema)
                        {
                            IXsdSchema schema = (IXsdSchema)obj;
                            link = _resolver.resolve(schema, Metadata.XSD);
                            _offsetToRefUri.put(new Integer(att.getValueOffset()), link);
                            if (_monitor != null && _monitor.isTracing(CATIMonitor.TM_DEBUG))
                                _monitor.traceText("link(" + link + ", " + att.getValueOffset() + ")");
                        }
                        else if (obj instanceof JavaRepresentation)
                        {
                            JavaRepresentation jr = (JavaRepresentation)obj;
                            link = _resolver.resolve(jr, Metadata.CODE);
                            _offsetToRefUri.put(new Integer(att.getValueOffset()), link);
                        }
                    }
                }
            }
        }

        /**
         * Must run before rendering: it feeds the text one character at a time to a scanner with
         * this as its element handler and no syntax handler, filling the offset-to-link map.
         */
        public void run(Reader reader) throws IOException
        {
            int i;
            XMLScanner scanner = new XMLScanner(this, null);
            while ((i = reader.read()) != -1)
                scanner.readChar((char)i);
        }
    }

    /**
     * Writes the document as an HTML page to output, highlighting the number of errorLine
     * (1-based) with the colour given as classOnError. Any Throwable is caught and added to
     * errors, so the output may be left incomplete.
     */
    public static void generateHtml(
        OutputStream output,
        List errors,
        byte[] content,
        String classOnError,
        int errorLine,
        LinkResolver resolver)
    {
        try
        {
            InputStream input = new ByteArrayInputStream(content);
            // The BOM is stripped and the bytes decoded as UTF-8 before any offset is counted, so
            // both scans see the same characters.
            StripBomReader reader = new StripBomReader(new InputStreamReader(input, ErrorUtils.UTF8));
            String text = Utils.toString(reader);
            // Line endings become "\n" because the loop below starts a new line only on '\n'; CRLF
            // is replaced first so "a\r\nb" becomes "a\nb" and not "a\n\nb".
            text = Utils.replace(text, "\r\n", "\n");
            text = Utils.replace(text, "\r", "\n");

            // Encoded as UTF-8 to agree with the charset declared in the meta tag below.
            final PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, ErrorUtils.UTF8));
            // initialize html page
            writer.println("<html>");
            writer.println(" <head>");
            writer.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
            writer.println("  <style type=\"text/css\">");
            writer.println("   .number { color:#999999; }");
            writer.println("   .highlight {background-color:" + classOnError + "; }");
            writer.println("   .markup {color:darkblue; }");
            writer.println("   .eltname {color:indianred; }");
            writer.println("   .attname {color:orangered; }");
            writer.println("   .attvalue {color:black; }");
            writer.println("   .entity {color:forestgreen; }");
            writer.println("   .characters {color:darkolivegreen; }");
            writer.println("   .pi {color:cadetblue; }");
            writer.println("   .cdata {color:darkkhaki; }");
            writer.println("   .comment {color:gainsboro; }");
            writer.println("  </style>");
            writer.println(" </head>");
            writer.println(" <body>");
            writer.println("  <pre>");

            // collect links and declarations
            resolver.run(new StringReader(text));

            // A fresh reader over the same normalised text, so the offsets the renderer sees match
            // those recorded by run.
            final Reader charReader = new StringReader(text);
            // Wraps each syntactic part in a span of its CSS class; _depth counts the spans opened
            // through element, attribute, character, CDATA, comment and entity callbacks.
            XMLSyntaxHandlerAdapter xmlHandler = new XMLSyntaxHandlerAdapter()
            {
                // Set at the start of an attribute value and cleared at its end, so the closing
                // anchor follows the value's span.
                private String _link;
                // Zero only when none of the counted spans is open; used to avoid nesting an
                // entity span inside another span.
                private int _depth;

                public void onStartElementName(XMLScanner scanner)
                {
                    writer.print("<span class=\"eltname\">");
                    _depth++;
                }

                public void onEndElementName(XMLScanner scanner)
                {
                    _depth--;
                    writer.print("</span>");
                }

                public void onStartAttributeName(XMLScanner scanner)
                {
                    writer.print("<span class=\"attname\">");
                    _depth++;
                }

                public void onEndAttributeName(XMLScanner scanner)
                {
                    _depth--;
                    writer.print("</span>");
                }

                public void onStartAttributeValue(XMLScanner scanner)
                {
                    // When run recorded a link at this value's offset, the coloured value is
                    // wrapped in an anchor.
                    _link = resolver.resolveRef(scanner.getOffset());
                    if (_link != null)
                    {
                        writer.print("<a href=\"");
                        writer.print(_link);
                        writer.print("\">");
                    }
                    writer.print("<span class=\"attvalue\">");
                    _depth++;
                }

                public void onEndAttributeValue(XMLScanner scanner)
                {
                    _depth--;
                    writer.print("</span>");
                    if (_link != null)
                    {
                        writer.print("</a>");
                        _link = null;
                    }
                }

                public void onStartCharacters(XMLScanner scanner)
                {
                    writer.print("<span class=\"characters\">");
                    _depth++;
                }

                public void onEndCharacters(XMLScanner scanner)
                {
                    _depth--;
                    writer.print("</span>");
                }

                public void onStartCDATA(XMLScanner scanner)
                {
                    writer.print("<span class=\"cdata\">");
                    _depth++;
                }

                public void onEndCDATA(XMLScanner scanner)
                {
                    _depth--;
                    writer.print("</span>");
                }

                public void onStartComment(XMLScanner scanner)
                {
                    writer.print("<span class=\"comment\">");
                    _depth++;
                }

                public void onEndComment(XMLScanner scanner)
                {
                    _depth--;
                    writer.print("</span>");
                }

                public void onStartEntityName(XMLScanner scanner)
                {
                    // Entity span only at depth 0; for example, "&amp;" inside character data is
                    // already in the characters span and gets no span of its own.
                    if (_depth == 0)
                        writer.print("<span class=\"entity\">");
                    _depth++;
                }

                public void onEndEntityName(XMLScanner scanner)
                {
                    _depth--;
                    if (_depth == 0)
                        writer.print("</span>");
                }

                // Processing instructions leave _depth unchanged, so an entity inside one still
                // gets its own span.
                public void onStartProcessingInstruction(XMLScanner scanner)
                {
                    writer.print("<span class=\"pi\">");
                }

                public void onEndProcessingInstruction(XMLScanner scanner)
                {
                    writer.print("</span>");
                }
            };
            // Only the syntax handler is set, so this pass colours the text and records no links.
            XMLScanner scanner = new XMLScanner(null, xmlHandler);
            int ich;
            // Incremented before the first character, so lines are numbered from 1, matching
            // errorLine and Locator line numbers.
            int line = 0;
            boolean startLine = true;
            while ((ich = charReader.read()) != -1)
            {
                // Each line starts with its padded number and one anchor per declaration on it;
                // text ending in "\n" gets no number for the empty line after it, and empty text
                // gets no lines.
                if (startLine)
                {
                    // Only the number column is highlighted, not the line's content.
                    if (++line == errorLine)
                        writer.print("<span class=\"highlight\">");
                    writer.print("<span class=\"number\">");
                    writer.print(toString(line));
                    writer.print("</span>| ");
                    if (line == errorLine)
                        writer.print("</span>");
                    // Anchors are named by local name only, so two declarations sharing a local
                    // name produce the same anchor; declarations that are not schema declarations
                    // get an anchor with an empty name.
                    List decls = resolver.resolveDecls(line);
                    if (decls != null)
                    {
                        for (int i = 0, n = decls.size(); i < n; i++)
                        {
                            IModelObject obj = (IModelObject)decls.get(i);
                            writer.print("<a name=\"");
                            if (obj instanceof ISchemaDecl)
                            {
                                ISchemaDecl decl = (ISchemaDecl)obj;
                                writer.print(decl.getQName().getLocalPart()); // WARNING: use only local names, collisions... ;(
                            }
                            writer.print("\"></a>");
                        }
                    }
                    startLine = false;
                }
                // Anything the handler prints during readChar is written before the character
                // itself, so spans open and close around the right characters.
                scanner.readChar((char)ich);
                // Only '<', '>' and '&' are escaped, which is enough for text inside the pre
                // element.
                switch (ich)
                {
                    case '<' :
                        writer.print("&lt;");
                        break;
                    case '>' :
                        writer.print("&gt;");
                        break;
                    case '&' :
                        writer.print("&amp;");
                        break;
                    default :
                        writer.print((char)ich);
                }
                // The newline is printed first; the next character then triggers the following
                // line's header.
                if (ich == '\n')
                    startLine = true;
            }
            writer.println("  </pre>");
            writer.println(" </body>");
            writer.println("</html>");
            writer.flush();
        }
        catch (Throwable t)
        {
            // The message and the cause are wrapped together in a ModelException, with no
            // location.
            errors.add(new ModelException(t.getMessage(), null, null, t));
        }
    }

    /**
     * Null stays null; '&', '<', '>', '"' and '\'' become entity references, for example "a&b"
     * becomes "a&amp;b".
     */
    private static String escapeAttribute(String value)
    {
        if (value == null)
            return null;
        StringBuffer buffer = new StringBuffer(value.length());
        for (int i = 0, n = value.length(); i < n; i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&' :
                    buffer.append("&amp;");
                    break;
                case '<' :
                    buffer.append("&lt;");
                    break;
                case '>' :
                    buffer.append("&gt;");
                    break;
                case '"' :
                    buffer.append("&quot;");
                    break;
                case '\'' :
                    buffer.append("&#39;");
                    break;
                default :
                    buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Right-aligns line numbers to four characters: 7 gives "   7" and 42 gives "  42"; from 1000
     * there is no padding, so 10000 takes five characters.
     */
    public static String toString(int i)
    {
        if (i >= 1000)
            return Integer.toString(i);
        if (i >= 100)
            return " " + Integer.toString(i);
        if (i >= 10)
            return "  " + Integer.toString(i);
        return "   " + Integer.toString(i);
    }
}
