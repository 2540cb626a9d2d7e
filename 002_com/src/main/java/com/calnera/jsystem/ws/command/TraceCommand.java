/*
 * Toggles tracing for a named monitor. The name defaults to "webservices" and the level to 1, and
 * the command switches tracing on or off depending on whether the monitor currently traces at
 * level 0. The deactivation message is written before tracing is switched off and the activation
 * message after it is switched on, so both land in the trace.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;

/**
 * Activates or deactivates log tracing.
 *
 */
public class TraceCommand
  extends CommandBase
{
  public static final String ID_TRACE_COMMAND  = "traces";
  public static final String PARAM_NAME        = "name";
  public static final String PARAM_LEVEL       = "level";

  public boolean accept(IInvocation inv, DeploymentModelDispatcher model)
  {
    return ID_TRACE_COMMAND.equals(inv.getParameter("command"));
  }

  public synchronized void execute(IInvocation inv, DeploymentModelDispatcher model) throws Throwable
  {
    String      name     = inv.getParameter(PARAM_NAME)  == null ? "webservices"  : inv.getParameter(PARAM_NAME);
    // A level that is not an integer makes Integer.parseInt throw NumberFormatException, so no
    // toggle happens.
    int         level    = inv.getParameter(PARAM_LEVEL) == null ? 1: Integer.parseInt(inv.getParameter(PARAM_LEVEL));
    CATIMonitor monitor  = CATMonitorManager.get(name);
    // The current state is tested at level 0 whatever level was requested, and the requested level
    // is passed only to activateTrace.
    boolean     activate = !monitor.isTracing(0);

    if (!activate)
      monitor.traceText("Deactivating traces: " + name + " [" + level + "]");

    CATMonitorManager.activateTrace(name, level, activate);

    if (activate)
      monitor.traceText("Activating traces: " + name + " [" + level + "]");
  }

  public String getContentType()
  {
    return "text/html";
  }

  public String getId()
  {
    return ID_TRACE_COMMAND;
  }

  public String getTitle()
  {
    return "Activate/Deactivate traces";
  }
}
