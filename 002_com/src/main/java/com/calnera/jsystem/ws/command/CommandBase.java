package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.utils.Utils;

import java.util.List;

/**
 * Base class of the deployment commands.
 */
public abstract class CommandBase
{
    protected CATIMonitor _monitor;

    public static final String CONTENT_TYPE_HTML = "text/html";
    public static final String CONTENT_TYPE_XML = "text/xml";

    /** Identifies the invocation parameter that matches the command modifier */
    public static final String PARAM_COMMAND = "command";
    /** Specific attribute for deployment servlet commands */
    public static final String PARAM_ID = "id";
    /** Specific attribute for deployment servlet commands */
    public static final String PARAM_TYPE = "type";

    public CommandBase()
    {
        _monitor = CATMonitorManager.get("webservices");
    }

    /**
     * @return the command identifer
     */
    public abstract String getId();

    /**
     * @return command title
     */
    public abstract String getTitle();

    /**
     * @return the content type of the command output
     */
    public abstract String getContentType();

    /**
     * @return <code>true</code> if the command accepts the given invocation
     */
    public abstract boolean accept(IInvocation invocation, DeploymentModelDispatcher dispatcher);

    public abstract void execute(IInvocation invocation, DeploymentModelDispatcher dispatcher) throws Throwable;

    /**
     * Traces the errors that generating a page or metadata collected instead of throwing them.
     */
    protected void traceErrors(List errors)
    {
        for (int i = 0; i < errors.size() && _monitor.isTracing(1); i++)
        {
            _monitor.traceText("## Error: " + Utils.toString((Throwable) errors.get(i)));
        }
    }
}
