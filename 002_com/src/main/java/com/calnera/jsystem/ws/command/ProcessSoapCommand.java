/*
 * Runs a SOAP request against one deployed service. accept takes only a POST whose "id" parameter
 * names a service in the model's index. execute repeats that lookup, picks one of three processor
 * classes from the "validation" and "sax" flags, and creates it by name. It then hands the
 * processor the service, UTF-8 reader and writer over the request and response streams, and an
 * operation name that is set only in REST mode.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.impl.ISoapProcessor;
import com.calnera.jsystem.ws.utils.ErrorUtils;
import com.calnera.jsystem.ws.widl.IImplementation;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Processes SOAP requests.
 *
 */
public class ProcessSoapCommand
  extends CommandBase
{
  public static final String ID_PROCESS_SOAP_COMMAND  = "soap";

  public boolean accept(IInvocation inv, DeploymentModelDispatcher model)
  {
    // All three conditions must hold, and they are checked left to right, so a missing id stops
    // the check before getServiceById is ever called with null.
    return "POST".equals(inv.getMethod()) &&
           inv.getParameter("id") != null &&
           model.getModel().getIndex().
            getServiceById(inv.getParameter("id")) != null;
  }

  public void execute(IInvocation inv, DeploymentModelDispatcher model) throws Throwable
  {
    HttpServletRequest  request  = (HttpServletRequest) inv.getRequest();
    HttpServletResponse response = (HttpServletResponse)inv.getResponse();

    // Both the reader and the writer use ErrorUtils.UTF8, so the processor decodes input and
    // encodes output in the same charset.
    OutputStreamWriter output    = new OutputStreamWriter(inv.getOutputStream(), ErrorUtils.UTF8);
    InputStreamReader  input     = new InputStreamReader(inv.getInputStream(), ErrorUtils.UTF8);

    String      serviceId = inv.getParameter("id");
    String      validate  = inv.getParameter("validation");
    String      parse     = inv.getParameter("sax");

    if (_monitor.isTracing(1))
      _monitor.traceText("## Requested webservice id: " + serviceId);

    IImplementation service      = model.getModel().getIndex().getServiceById(serviceId);
    String          className    = "com.calnera.jsystem.ws.impl.SoapProcessor2";
         
    // Validation takes precedence over sax. For example, validation=true&sax=true selects
    // ValidatingSoapProcessor, while a missing flag or any value other than exactly "true" keeps
    // SoapProcessor2.
    if      ("true".equals(validate))  className =
        "com.calnera.jsystem.ws.impl.ValidatingSoapProcessor";
    else if ("true".equals(parse))    className =
        "com.calnera.jsystem.ws.impl.SoapProcessor";

    // The class is loaded by name and built with its no-argument constructor; if it does not
    // implement ISoapProcessor, the cast throws ClassCastException.
    ISoapProcessor  worker  = (ISoapProcessor) Class.forName(className).newInstance();
    String operation=null;
    String mode=inv.getParameter("mode");
    // The operation stays null unless mode is exactly "REST", in which case it is taken from the
    // "operation" parameter.
    if ("REST".equals(mode))
    {
    	operation=inv.getParameter("operation");
    }
    worker.processMessage(service, input, output, request, response,operation);
  }

  public String getContentType()
  {
    return "text/xml";
  }

  public String getId()
  {
    return ID_PROCESS_SOAP_COMMAND;
  }

  public String getTitle()
  {
    return "Process SOAP request";
  }
}
