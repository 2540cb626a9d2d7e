/*
 * Routes each HTTP request to the first command in an ordered list that accepts it. The
 * constructor fills the list: optional commands created by class name, then a reload command that
 * runs once, then fixed trace, REST, SOAP and terminal commands. Each command is also indexed by
 * its id. Callers set the model and proxy config here, and every invocation is built with whatever
 * config is set at that moment.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.command.BasicInvocation;
import com.calnera.jsystem.ws.command.CommandBase;
import com.calnera.jsystem.ws.command.IInvocation;
import com.calnera.jsystem.ws.command.ProcessRestCommand;
import com.calnera.jsystem.ws.command.ProcessSoapCommand;
import com.calnera.jsystem.ws.command.ReloadCommand;
import com.calnera.jsystem.ws.command.ServletInvocation;
import com.calnera.jsystem.ws.command.TerminalCommand;
import com.calnera.jsystem.ws.command.TraceCommand;
import com.calnera.jsystem.ws.widl.IModel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeploymentModelDispatcher
{
    private CATIMonitor _monitor = CATMonitorManager.get("webservices");
    private ProxyConfig _config;
    private IModel _model;
    private List _commands; // List of CommandBase
    private Map _idToCommand; // Map of String(command id) -> CommandBase
    private ResourceLoader _resourceLoader;
    private CommandBase _serviceListCommand;
    private CommandBase _reloadCommand;

    public DeploymentModelDispatcher(ResourceLoader resourceLoader)
    throws Throwable
    {
        // Save the resource loader:
        _resourceLoader = resourceLoader;

        _commands = new ArrayList();
        _idToCommand = new HashMap();

        try
        {
            // addCommand returns null when the class cannot be loaded or created, so
            // _serviceListCommand may be null and the list simply lacks that command.
            _serviceListCommand = addCommand(
                "com.calnera.jsystem.ws.command.ServiceListCommand");
            addCommand("com.calnera.jsystem.ws.command.ErrorListCommand");
            addCommand(
                "com.calnera.jsystem.ws.command.GetMetadataCommand");
            addCommand(
                "com.calnera.jsystem.ws.command.BrowseMetadataCommand");

            // Uses this class's dsMode, which tests whether ServiceListCommand loads, not the
            // marker resource that DeploymentModel.dsMode looks for.
            if (dsMode())
            {
                addCommand(
                    "com.calnera.jsystem.ws.command.GenerateCodeCommand");
            }
            addCommand("com.calnera.jsystem.ws.command.DocCommand");
        }
        catch (Throwable t)
        {
            // Optional commands; missing ones are skipped.
        }

        // This is a special command, we need to do some work before we start the load:
        _reloadCommand = new ReloadCommand();
        // Runs during construction, while only the optional commands are in the list and the id
        // map is still empty; its output goes to an in-memory stream that is not kept.
        _reloadCommand.execute(new BasicInvocation(
            "POST",
            null,
            new ByteArrayOutputStream(),
            null,
            null
        ), this);
        // Added only after that first run. Its place puts it ahead of the trace, REST, SOAP and
        // terminal commands when requests are matched.
        _commands.add(_reloadCommand);

        _commands.add(new TraceCommand());
        _commands.add(new ProcessRestCommand());
        _commands.add(new ProcessSoapCommand());
        _commands.add(new TerminalCommand());

        // If two commands share an id, the later one replaces the earlier in the map, but both
        // stay in the list.
        int i = 0;
        int count = _commands.size();

        for (; i < count; i++)
        {
            CommandBase cmd = (CommandBase) _commands.get(i);
            _idToCommand.put(cmd.getId(), cmd);
        }
    }

    /**
     * Creates the command through its no-argument constructor and appends it. If loading,
     * construction or the cast fails, the error is swallowed, the list is unchanged and null is
     * returned.
     */
    private CommandBase addCommand(String className)
    {
        CommandBase cmd = null;

        try
        {
            Class clazz = Class.forName(className);
            cmd = (CommandBase) clazz.newInstance();
            _commands.add(cmd);
        }
        catch (Throwable t)
        {
        }

        return cmd;
    }

    public void processInvocation(
        HttpServletRequest request,
        HttpServletResponse response)
    {
        IInvocation invocation = new ServletInvocation(
            request,
            response,
            _config
        );

        // Trace
        if (_monitor.isTracing(1))
        {
            _monitor.traceText("## Process invocation: " + invocation);
        }

        int i = 0;
        int count = _commands.size();

        // List order decides routing: the first command whose accept returns true handles the
        // request.
        for (; i < count; i++)
        {
            CommandBase cmd = (CommandBase) _commands.get(i);

            boolean accepted = cmd.accept(invocation, this);

            if (!accepted)
            {
                continue;
            }
            else
            {
                // The content type is set before execute, so it is in place before the command
                // writes any output.
                invocation.setContentType(cmd.getContentType());

                try
                {
                    // Trace
                    if (_monitor.isTracing(1))
                    {
                        _monitor.traceText("## Begin command: " + cmd.getTitle());
                    }

                    // Execute the command:
                    cmd.execute(invocation, this);

                    // When a request triggers the reload, the service list command also runs on
                    // the same invocation, provided it was created.
                    if (cmd == _reloadCommand &&
                        _serviceListCommand != null)
                    {
                        _serviceListCommand.execute(invocation, this);
                    }

					// The stream is closed only after a command succeeds. If execute throws, this
					// step is skipped and the exception is only printed.
					response.getOutputStream().close();

                    // Trace
                    if (_monitor.isTracing(1))
                    {
                        _monitor.traceText("## End command: " + cmd.getTitle());
                    }

                }
                catch (Throwable t)
                {
					t.printStackTrace();
                }

                // Stops after the first accepting command, whether it succeeded or failed. If no
                // command accepts, the response is left untouched.
                break;
            }
        }
    }

    public IModel getModel()
    {
        return _model;
    }

    public void setModel(IModel value)
    {
        _model = value;
    }

    public ProxyConfig getProxyConfig()
    {
        return _config;
    }

    public void setProxyConfig(ProxyConfig value)
    {
        _config = value;
    }

    public CommandBase getCommand(String id)
    {
        return (CommandBase) _idToCommand.get(id);
    }

    public ResourceLoader getResourceLoader()
    {
        return _resourceLoader;
    }

    /**
     * Returns true only when the ServiceListCommand class can be loaded; any error, not just a
     * missing class, gives false.
     */
    public boolean dsMode()
    {
        try
        {
            Class.forName("com.calnera.jsystem.ws.command.ServiceListCommand");
			return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }
}
