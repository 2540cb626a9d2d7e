/*
 * Servlet entry point: init picks a resource loader and builds one DeploymentModelDispatcher, and
 * every GET and POST is forwarded to it. Trace names from the ws.traces system property are
 * activated when an instance is constructed; names from the init parameter of the same name are
 * activated during init.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.utils.Utils;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SoapServlet extends HttpServlet implements Servlet
{
  private CATIMonitor _monitor = CATMonitorManager.get("webservices");
  
  /**
   * Static, so every instance shares one dispatcher; each init replaces it, and getDispatcher
   * returns null until some init has run.
   */
  private static DeploymentModelDispatcher _deploymentModelDispatcher;
  
  private static final String TRACE_VAR = "ws.traces";
  
  public SoapServlet() {
    String traces = System.getProperty(TRACE_VAR);
    activateTraces(traces);
  }
  
  /**
   * Semicolon-separated names, e.g. "a;b" activates traces a and b; null or empty input does
   * nothing.
   */
  private void activateTraces(String traces) {
    if (traces != null && traces.length() > 0) {
      StringTokenizer st = new StringTokenizer(traces, ";");
      while (st.hasMoreTokens()) {
        String name = st.nextToken();
        System.out.println("## Activating trace: " + name);
        CATMonitorManager.activateTrace(name, true);
      }
    }
  }

  public static DeploymentModelDispatcher getDispatcher()
  {
    return _deploymentModelDispatcher;
  }

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);

    try
    {
      String traces = config.getInitParameter(TRACE_VAR);
      activateTraces(traces);
      ResourceLoader rLoader = null;

      // Loader choice in order: a widl list resource on the classpath, then the CATInstallPath
      // system property, else the servlet context.
      if(SoapServlet.class.getResource("/resources/widl/.lst") != null) {
        if(_monitor.isTracing(1))
          _monitor.traceText("SoapServlet warutil resourceloader");
        rLoader = new WarUtilResourceLoader();
      }
      else if(System.getProperty("CATInstallPath") != null) {
        if(_monitor.isTracing(1))
          _monitor.traceText("SoapServlet filesystem resourceloader");
        rLoader = new FileSystemResourceLoader();
      }
      else {
        if(_monitor.isTracing(1))
          _monitor.traceText("SoapServlet servlet resourceloader");
        rLoader = new ServletResourceLoader(config.getServletContext());
      }

      // Registered as the shared instance before the dispatcher is built with it.
      ResourceLoader.setInstance(rLoader);

      _deploymentModelDispatcher = new DeploymentModelDispatcher(rLoader);
    }
    catch(Throwable th)
    {
      _monitor.traceText("Initialization error: " + Utils.toString(th));
      // Rethrowing as ServletException makes the container keep the servlet out of service.
      throw new ServletException(th);
    }
  }

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
                     throws ServletException, IOException
  {
    // GET and POST are handled the same way; the dispatcher reads the request itself.
    _deploymentModelDispatcher.processInvocation(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
                      throws ServletException, IOException
  {
    _deploymentModelDispatcher.processInvocation(request, response);
  }
}
