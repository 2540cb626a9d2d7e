package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.utils.ErrorUtils;

import javax.servlet.http.HttpServletResponse;

/**
 * Last command of the dispatcher's chain: it takes every request that no other command took and
 * answers it with a "not found" status.
 */
public class TerminalCommand extends CommandBase
{
    public static final String ID_TERMINAL_COMMAND = "terminal";

    public boolean accept(IInvocation inv, DeploymentModelDispatcher dispatcher)
    {
        return true;
    }

    public void execute(IInvocation inv, DeploymentModelDispatcher dispatcher) throws Throwable
    {
        ((HttpServletResponse) inv.getResponse()).setStatus(HttpServletResponse.SC_NOT_FOUND);
        inv.getOutputStream().write(("No service, command or metadata answers this request.\n").getBytes(ErrorUtils.UTF8));
    }

    public String getContentType()
    {
        return "text/plain";
    }

    public String getId()
    {
        return ID_TERMINAL_COMMAND;
    }

    public String getTitle()
    {
        return "Unknown request";
    }
}
