/*
 * Writes HTML documentation pages for WIDL model elements: a page for one service implementation
 * and a page for one interface. Each generator wraps the caller's stream in a UTF-8 PrintWriter
 * and asks the IDocItemResolver for every href, from the page-wide stylesheet and script to the
 * interface, service and type links. The service page links to its interface, and the interface
 * page links back to the services the model index lists for it. Failures are not thrown to the
 * caller but appended to the errors list as ModelException entries. getDocumentation and
 * getShortDoc turn raw documentation strings into the text placed in the pages.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.ws.utils.ErrorUtils;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.ModelException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.namespace.QName;

/**
 * Stateless holder of static page generators; the public constructor is never needed to call them.
 */
public class DocCommandBase
{
	// Constructor

	public DocCommandBase()
	{
	}

	/**
	 * Writes the service page: the heading comes from the local part of the implementation's
	 * QName, followed by a link to its resolved interface, the namespace URI, the normalized
	 * documentation as the role, and the service id. The stream is closed on every path, so the
	 * caller cannot write to it afterwards.
	 */
	public static void generateImplementationDoc(OutputStream oos, List errors, IImplementation implem,	IDocItemResolver resolver)
	{
		// Declared outside the try so the finally block can close it; closing the PrintWriter also
		// closes the OutputStreamWriter and the caller's stream beneath it.
		PrintWriter out = null;
		try {
			QName qname = implem.getQName();
			// Generate HTML header
			out = new PrintWriter(new OutputStreamWriter(oos, ErrorUtils.UTF8));
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
	        out.println("<html>");
	        out.println(" <head>");
	        out.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
	        // Page-wide items are resolved with a null element, so a resolver must accept null for
	        // STYLE_DOC and JS_DOC.
	        String style = resolver.resolve(null, DocItem.STYLE_DOC);
	        String jsFile = resolver.resolve(null, DocItem.JS_DOC);
	        out.println("  <link rel=\"Stylesheet\" type=\"text/css\" href=\"" + style + "\">");
	        out.println("  <script language=\"JavaScript\" src=\"" + jsFile + "\"></script>");
	        out.print("  <title>Service ");
	        out.print(qname.getLocalPart());
	        out.println("</title>");
	        out.println(" </head>");
	        out.println(" <body>");
	        out.print("  <h2>Service ");
	        out.print(qname.getLocalPart());
	        out.println("</h2>");
	        out.println("  <p><b>Interfaces implemented by this service:</b> ");
	        out.print("   <a href=\"");
	        // From here any exception leaves the partly written page in the stream and is reported
	        // through errors by the catch below.
	        IInterface intf = implem.getInterface().resolve();
	        String url = resolver.resolve(intf, DocItem.INTERFACE_DOC);
	        out.print(url);
	        out.print("\">");
	        out.print(intf.getQName().getLocalPart());
	        out.println("</a>");
	        out.println("  </p>");
	        out.println("  <hr>");
	        out.print("  <p><b>Namespace: </b>");
	        out.print(qname.getNamespaceURI());
	        out.println("</p>");
	        out.print("  <p><b>Role: </b>");
        	out.print(getDocumentation(implem.getDocumentation()));
	        out.println("</p>");
	        out.print("  <p><b>Implementation Identifier:</b> <code>");
	        out.print(implem.getServiceid());
	        out.println("</code>");
	        out.println("  </p>");
	        out.println("  <hr>");
	        out.println("  <p><i>Copyright \u00a9 1994-2008, Example Corp. All rights reserved.</i></p>");
	        out.println(" </body>");
	        out.println("</html>");
        	
		} catch (Exception e) {
			// Only Exception is caught here, so an Error propagates after the finally block closes
			// the stream; generateInterfaceDoc catches Throwable instead.
			errors.add(new ModelException(e.getMessage(), implem, null, e));
		} finally {
			// A failure while closing is swallowed so it cannot replace the error already recorded
			// or escape the method.
			try{if (out!=null)out.close();} catch (Throwable t){}
		}
	}
	
	/**
	 * Every documentation cell goes through this because PrintWriter.print prints the text "null"
	 * for a null String; null becomes empty, and other text is passed to
	 * Utils.normalizeWhiteSpace.
	 */
	public static String getDocumentation(String doc)
	{
		return (doc==null) ? "" : Utils.normalizeWhiteSpace(doc);
	}
	
	/**
	 * Writes the interface page in order: supporting services, namespace, role, an operation
	 * index, then per-operation detail with parameter and fault tables. The stream is flushed but
	 * not closed, and any Throwable is recorded in errors against intf.
	 */
	public static void generateInterfaceDoc(OutputStream oos, List errors, IInterface intf, IDocItemResolver resolver)
	{
		PrintWriter out = null;
		try {
			QName qname = intf.getQName();
			// Generate HTML header
			out = new PrintWriter(new OutputStreamWriter(oos, ErrorUtils.UTF8));
			out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
	        out.println("<html>");
	        out.println(" <head>");
	        out.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
	        String style = resolver.resolve(null, DocItem.STYLE_DOC);
	        String jsFile = resolver.resolve(null, DocItem.JS_DOC);
	        out.println("  <link rel=\"Stylesheet\" type=\"text/css\" href=\"" + style + "\">");
	        out.println("  <script language=\"JavaScript\" src=\"" + jsFile + "\"></script>");
	        out.print("  <title>Interface ");
	        out.print(qname.getLocalPart());
	        out.println("</title>");
	        out.println(" </head>");
	        out.println(" <body>");
	        out.print("  <h2>Interface ");
	        out.print(qname.getLocalPart());
	        out.println("</h2>");
	        out.println("  <p><b>Services supporting this interface:</b> ");
	        // Sort implementations
	        SortedMap sorted = new TreeMap();
	        Set implems = intf.getWidlFile().getModel().getIndex().getServices(intf);
	        for (Iterator it = implems.iterator(); it.hasNext(); ) {
	        	IImplementation implem = (IImplementation)it.next();
	        	sorted.put(implem.getQName().getLocalPart(), implem);
	        }
	        // An interface with no known services prints the word none instead of an empty list.
	        if (sorted.size() == 0) {
	        	out.println("none");
	        } else {
	        	for (Iterator it = sorted.entrySet().iterator(); it.hasNext(); ) {
		        	Map.Entry entry = (Map.Entry)it.next();
		        	String name = (String)entry.getKey();
		        	IImplementation implem = (IImplementation)entry.getValue();
		            out.print("<a href=\"");
		            out.print(resolver.resolve(implem, DocItem.SERVICE_DOC));
		            out.print("\">");
		            out.print(name);
		            out.print("</a>");
		            // A comma goes between entries and a newline after the last, so services A, B
		            // and C print as "A, B, C".
		            if (it.hasNext()) {
		                out.print(", ");
		            } else {
		                out.println();
		            }
	        	}
	        }
	        out.println("  </p>");
	        out.println("  <hr>");
	        out.print("  <p><b>Namespace: </b>");
	        out.print(qname.getNamespaceURI());
	        out.println("</p>");
	        out.print("  <p><b>Role: </b>");
	        out.print(getDocumentation(intf.getDocumentation()));
	        out.println("</p>");
	        out.println("  <hr>");
	        out.println("  <h2>Operation Index</h2>");
	        out.println("  <dl>");
	        // The map is reused for operations keyed by name, so the index and the detail section
	        // walk the same sorted order; operations with equal names keep only the one later in
	        // the list.
	        sorted = new TreeMap();
	        List methods = intf.getMethods();
	        for (int i = 0, n = methods.size(); i < n; i++) {
	        	IMethod method = (IMethod)methods.get(i);
	        	sorted.put(method.getName(), method);
	        }
	        for (Iterator it = sorted.values().iterator(); it.hasNext(); ) {
	        	IMethod method = (IMethod)it.next();
		        // Generate index
		        out.print("   <dt>o <a href=\"#");
		        out.print(method.getName());
		        out.print("\"><b>");
		        out.print(method.getName());
		        out.println("()</b></a></dt>");

		        out.print("   <dd>");
		        String doc = method.getDocumentation();
	        	if (doc != null) {
	        		// Only the first sentence goes in the index; the null check matters because
	        		// getShortDoc dereferences its argument.
	        		out.print(getShortDoc(doc));
	        	}
		        out.println("</dd>");
	        }
	        out.println("  </dl>");
	        // Generate operation details
	        out.println("  <h2>Operations</h2>");
	        for (Iterator it = sorted.values().iterator(); it.hasNext(); ) {
	        	IMethod method = (IMethod)it.next();

		        out.println("  <dl>");
	            out.print("   <dt>o <a name=\"");
	            out.print(method.getName());
	            out.print("\"><b>");
	            out.print(method.getName());
	            out.println("()</b></a></dt>");

	            out.print("   <dd>");
	            out.print(getDocumentation(method.getDocumentation()));
	            out.println("</dd>");

		        List inParams = method.getParameters(IParameter.Direction.IN);
		        List outParams = method.getParameters(IParameter.Direction.OUT);
		        // The parameter table is emitted only when the operation has at least one in or
		        // out parameter.
		        int numParams = inParams.size() + outParams.size();
		        if (numParams > 0) {
			        out.println("   <dl>");
			        out.println("    <dt><b>Parameters:</b></dt>");

		            out.println("     <dd>");
	        		out.println("      <table id=\"Table1\" cellspacing=\"2\" cellpadding=\"2\">");
	        		out.println("       <thead>");
	    		    out.println("        <tr>");
	    		    out.println("         <th>Name</th>");
	    		    out.println("         <th>Type</th>");
	    		    out.println("         <th>Direction</th>");
		            out.println("         <th>Nillable</th>");
	    		    out.println("         <th>Description</th>");
	        		out.println("        </tr>");
	                out.println("       </thead>");

	                for (int i = 0, n = inParams.size(); i < n; i++) {
	                	IParameter param = (IParameter)inParams.get(i);
	                	// The resolved type supplies the link target and the text, which
	                	// QName.toString gives as {namespaceURI}localPart, or just the local part
	                	// when the namespace is empty.
	                	IType type = param.getType().resolve();
		                out.println("       <tr>");
		                out.print("        <td>");
		                out.print(param.getName());
		                out.println("</td>");
		                out.print("        <td><a href=\"");
		                out.print(resolver.resolve(type, DocItem.TYPE_DOC));
		                out.print("\">");
		                out.print(type.getQName());
		                out.println("</a></td>");
		                out.println("        <td>in</td>");
		                out.print("        <td>");
		                out.print(param.isNillable()?"true":"false");
		                out.println("</td>");
		                out.print("        <td>");
		                out.print(getDocumentation(param.getDocumentation()));
		                out.println("</td>");
		                out.println("       </tr>");
	                }
	                for (int i = 0, n = outParams.size(); i < n; i++) {
	                	IParameter param = (IParameter)outParams.get(i);
	                	IType type = param.getType().resolve();
		                out.println("       <tr>");
		                out.print("        <td>");
		                out.print(param.getName());
		                out.println("</td>");
		                out.print("        <td><a href=\"");
		                out.print(resolver.resolve(type, DocItem.TYPE_DOC));
		                out.print("\">");
		                out.print(type.getQName());
		                out.println("</a></td>");
		                out.println("        <td>out</td>");
		                out.print("        <td>");
		                // Output rows always show true in the Nillable column.
		                out.print("true");
		                out.println("</td>");
		                out.print("        <td>");
		                out.print(getDocumentation(param.getDocumentation()));
		                out.println("</td>");
		                out.println("       </tr>");
	                }
	                out.println("      </table>");
	                out.println("     </dd>");
		            out.println("    </dl>");
		        }
		        Collection faults = method.getFaults();
		        // The fault table appears only when the method has at least one fault.
		        if (faults.iterator().hasNext()) {
			        out.println("   <dl>");
			        out.println("    <dt><b>Faults:</b></dt>");

		            out.println("     <dd>");
	        		out.println("      <table id=\"Table1\" cellspacing=\"2\" cellpadding=\"2\">");
	        		out.println("       <thead>");
	    		    out.println("        <tr>");
	    		    out.println("         <th>Name</th>");
	    		    out.println("         <th>Type</th>");
	    		    out.println("         <th>Description</th>");
	        		out.println("        </tr>");
	                out.println("       </thead>");

	                // Reassigning sorted does not disturb the outer loop, whose iterator still
	                // walks the operation map created earlier.
	                sorted = new TreeMap();
	                for (Iterator itf = faults.iterator(); itf.hasNext(); ) {
	                	IFault fault = (IFault)itf.next();
	                	// Faults are keyed by the unqualified local name of their type, so two
	                	// faults whose types reduce to the same name keep only the later one.
	                	sorted.put(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart()), fault);
	                }
	                for (Iterator itf = sorted.values().iterator(); itf.hasNext(); ) {
	                	IFault fault = (IFault)itf.next();
	                	// The Name column is taken from the unresolved type reference, while the
	                	// link and type text come from the resolved type.
	                	IType type = fault.getType().resolve();
		                out.println("       <tr>");
		                out.print("        <td>");
		                out.print(Utils.getUnqualifiedName(fault.getType().getQName().getLocalPart()));
		                out.println("</td>");
		                out.print("        <td><a href=\"");
		                out.print(resolver.resolve(type, DocItem.TYPE_DOC));
		                out.print("\">");
		                out.print(type.getQName());
		                out.println("</a></td>");
		                out.print("        <td>");
		                out.print(getDocumentation(fault.getDocumentation()));
		                out.println("</td>");
		                out.println("       </tr>");
	                }
	                out.println("      </table>");
	                out.println("     </dd>");
		            out.println("    </dl>");
		        }
		        out.println("  </dl>");
	        }
	        out.println("  <hr>");
	        out.println("  <p><i>Copyright \u00a9 1994-2008, Example Corp. All rights reserved.</i></p>");
	        out.println(" </body>");
	        out.println("</html>");
	        // Needed because the stream is not closed here; without it, output could remain
	        // buffered in the writer.
	        out.flush();
		} catch (Throwable t) {
			errors.add(new ModelException(t.getMessage(), intf, null, t));
		}
	}
	
	/**
	 * Returns the text before the first period, or the whole string when there is none; "Adds two
	 * values. Returns the sum." gives "Adds two values", dropping the period. The argument must
	 * not be null.
	 */
	public static String getShortDoc(String doc)
	{
		int dot = doc.indexOf('.');
		return (dot == -1) ? doc : doc.substring(0, dot);
	}
}
