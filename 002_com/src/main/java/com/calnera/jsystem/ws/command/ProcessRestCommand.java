/*
 * Turns an HTTP GET that names a service id and an operation into an XML request message and
 * passes it to a SOAP processor. accept admits only GET requests carrying id and operation
 * parameters whose id is known to the model index. execute checks the mode and the operation,
 * builds one element per input parameter from same-named request parameters, wraps the message in
 * a SOAP envelope in SOAP mode, and hands it with the original servlet request and response to a
 * processor loaded by class name. In REST mode the operation name is passed along; in SOAP mode
 * null is.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.util.MxPattern;
import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.impl.ISoapProcessor;
import com.calnera.jsystem.ws.utils.ErrorUtils;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessRestCommand extends CommandBase
{
	public static final String ID_PROCESS_REST_COMMAND = "rest";
	public static final String PARAM_OPERATION = "operation";
	public static final String PARAM_MODE = "mode";
	public static final String MODE_SOAP_VALUE = "SOAP";
	public static final String MODE_REST_VALUE = "REST";

    /**
     * Shared trace channel; the level 1 checks keep the mode, encoding and converted message out
     * of the trace unless that level is enabled.
     */
    static private CATIMonitor _monitor = CATMonitorManager.get("webservices");


	/**
	 * @see com.calnera.jsystem.ws.command.CommandBase#getId()
	 */
	public String getId()
	{
		return ID_PROCESS_REST_COMMAND;
	}
	
	/**
	 * @see com.calnera.jsystem.ws.command.CommandBase#getTitle()
	 */
	public String getTitle()
	{
		return "Process REST request";
	}

	/**
	 * @see com.calnera.jsystem.ws.command.CommandBase#getContentType()
	 */
	public String getContentType()
	{
		return "text/xml";
	}

	/**
	 * 
	 * @see com.calnera.jsystem.ws.command.CommandBase#accept(com.calnera.jsystem.ws.command.IInvocation, com.calnera.jsystem.ws.impl.DeploymentModelDispatcher)
	 */
	public boolean accept(IInvocation action, DeploymentModelDispatcher model)
	{
		// execute relies on all four conditions holding, since it looks up the service by id and
		// dereferences it without a null check.
		return IInvocation.METHOD_GET.equals(action.getMethod()) &&
					(action.getParameter("id") != null) &&
					(action.getParameter(PARAM_OPERATION) != null) &&
					(model.getModel().getIndex().getServiceById(action.getParameter("id")) != null);
	}

	/** 
	 * @see com.calnera.jsystem.ws.command.CommandBase#execute(com.calnera.jsystem.ws.command.IInvocation, com.calnera.jsystem.ws.impl.DeploymentModelDispatcher)
	 */
	public void execute(IInvocation action, DeploymentModelDispatcher model) throws Throwable
	{
		// The casts require the invocation to come from a servlet container.
		final HttpServletRequest req = (HttpServletRequest)action.getRequest();
		final HttpServletResponse res = (HttpServletResponse)action.getResponse();
		
		final OutputStreamWriter writer = new OutputStreamWriter(action.getOutputStream(), ErrorUtils.UTF8);
		
		String serviceId = action.getParameter("id");
		String opname = action.getParameter(PARAM_OPERATION);
		String mode = action.getParameter(PARAM_MODE);
		// The request's encoding drives URL decoding of parameter values below, defaulting to
		// UTF-8 when the request declares none.
		String charEncoding = req.getCharacterEncoding();
		if (charEncoding == null)
			charEncoding = "UTF-8";
		if (_monitor.isTracing(1)) {
			_monitor.traceText("## mode: " + mode);
			_monitor.traceText("## encoding: " + charEncoding);
		}
		
		// modeValue is set to one of the constants themselves, so the == comparisons below are identity
		// checks that hold only while this stays so. A missing mode means SOAP.
		String modeValue = null; 
		if (mode == null) {
			modeValue = MODE_SOAP_VALUE;
		} else if (MODE_SOAP_VALUE.equals(mode)) {
			modeValue = MODE_SOAP_VALUE;
		} else if (MODE_REST_VALUE.equals(mode)) {
			modeValue = MODE_REST_VALUE;
		} else {
			// The mode must be SOAP or REST
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The mode parameter must be one of: " + MODE_SOAP_VALUE + ", " + MODE_REST_VALUE);
			return;
		}

		// Retrieve the serviceId 
		IImplementation impl = model.getModel().getIndex().getServiceById(serviceId);
		IInterface itf = impl.getInterface().resolve();
		// An operation name unknown to the interface yields null and a 400 response whose text
		// carries the escaped id and name.
		IMethod method = itf.getMethod(opname);
		if (method == null) {
			// The operation must exist on the service
			res.sendError(HttpServletResponse.SC_BAD_REQUEST, "The service " + escapeXml(serviceId) + " does not have a '" + escapeXml(opname) + "' operation");
			return;
		}
		// Create a SOAP message 
		StringWriter wr = new StringWriter();
		if (modeValue == MODE_SOAP_VALUE) {
			wr.write("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">");
			wr.write("<SOAP-ENV:Body>");
		}
		// The root element is named after the operation, in the WIDL file's target namespace, and
		// declares the xsi prefix used for nil markers.
		wr.write("<" + opname + " xmlns=\"" + itf.getWidlFile().getTargetNamespace() +
				"\" xmlns:xsi=\"" + Namespace.NS_XSI.getNamespaceURI() + "\">");
		// Fill each input parameter from the request parameters
		List in = method.getParameters(IParameter.Direction.IN);
		for (int i = 0, n = in.size(); i < n; i++) {
			IParameter param = (IParameter)in.get(i);
			// Parameters must be wrapped in an element
			String name = param.getName();
			String value = action.getParameter(param.getName());
			if (value != null) {
				// URLDecoder turns plus signs into spaces and decodes percent escapes, so a%2Cb+c
				// becomes "a,b c".
				value = URLDecoder.decode(value, charEncoding);
				wr.write("<" + name + ">");
				IType t = param.getType().resolve();
				if (t instanceof IArrayType) {
					// The array type gives the element name and namespace
					IArrayType at = (IArrayType)t;
					String eltName = at.getField().getName();
					String eltNS = at.getQName().getNamespaceURI();
					// Array values are comma separated
					String arrayValues[] = MxPattern.compile(",").split(value);
					if (arrayValues != null) {
						for (int k = 0; k < arrayValues.length; k++) {
							wr.write("<" + eltName + " xmlns=\"" + eltNS + "\">");
							Utils.writeXml(wr, arrayValues[k].toCharArray(), 0, arrayValues[k].length());
							wr.write("</" + eltName + ">");
						}						
					}
				} else {
					Utils.writeXml(wr, value.toCharArray(), 0, value.length());
				}
				wr.write("</" + name + ">");
			} else {
				// An absent request parameter still yields an element, marked nil, so every input
				// parameter appears in the message.
				wr.write("<" + name + " xsi:nil=\"true\"/>");
			}
		}
		wr.write("</" + opname + ">");
		if (modeValue == MODE_SOAP_VALUE) {
			wr.write("</SOAP-ENV:Body>");
			wr.write("</SOAP-ENV:Envelope>");
		}
		// A new processor is created by name for each request through its no-argument constructor;
		// a missing class or failed construction propagates out of execute.
		ISoapProcessor soap = (ISoapProcessor)Class.forName("com.calnera.jsystem.ws.impl.SoapProcessor2").newInstance();
		if (_monitor.isTracing(1)) {   
			_monitor.traceText("## Converting GET request to post: "  + wr.toString());
		}
		soap.processMessage(impl, new StringReader(wr.toString()), writer, req, res, (modeValue == MODE_REST_VALUE)?opname:null);
	}

	/**
	 * Request-supplied names pass through Utils.writeXml before being placed in error text sent
	 * back to the client.
	 */
	private static String escapeXml(String s) throws Exception
	{
		StringWriter w = new StringWriter();
		Utils.writeXml(w, s.toCharArray(), 0, s.length());
		return w.toString();
	}
}
