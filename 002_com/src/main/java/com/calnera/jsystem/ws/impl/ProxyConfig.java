/*
 * Reads a mode and a proxy URI from startup/webservices/wsinfra.properties through the given
 * resource loader, once at construction, and exposes both read-only. If the file is missing or any
 * step fails, the mode stays "local" and the proxy stays null.
 */
package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.widl.IResource;

import java.io.InputStream;
import java.util.Properties;

/**
 * 
 *     Holds configuration information for a proxy.
 *
 *   
 */
public class ProxyConfig
{
    private CATIMonitor _monitor = CATMonitorManager.get("webservices");

    // mode
    public static final String MODE_LOCAL = "local";
    public static final String MODE_RELATIVE = "relative";
    public static final String MODE_PROXY = "proxy";

    private String _mode = MODE_LOCAL;

    // Proxy
    private String _proxy;


    public ProxyConfig(ResourceLoader loader)
    {
        // Every error is swallowed, whether the resource is missing, the URL cannot be opened or
        // the file cannot be parsed.
        try
        {
            // Try to load the configuration through the resource loader:
            IResource resource = loader.getResourceInConcatenation(
                "startup/webservices/wsinfra.properties");

            if (resource != null)
            {
                // Trace
                if (_monitor.isTracing(1))
                {
                    _monitor.traceText("## parsing config: " +
                                       resource.getURL().toExternalForm());
                }

                Properties props = new Properties();
                // Try-with-resources closes the stream even when load fails. That failure then
                // reaches the outer catch, and both fields keep their defaults.
                try (InputStream stream = resource.getURL().openStream())
                {
                    props.load(stream);
                }

                // If the file exists but has no "mode" key, getProperty returns null and replaces
                // the "local" default, so getMode can return null.
                _mode = props.getProperty("mode");
                _proxy = props.getProperty("uri");

                // Trace
                if (_monitor.isTracing(1))
                {
                    _monitor.traceText("## mode: " + _mode);
                    _monitor.traceText("## proxy: " + _proxy);
                }
            }

        }
        catch (Throwable t)
        {
            // Do nothing
        }
    }

    public String getMode()
    {
        return _mode;
    }

    public String getProxy()
    {
        return _proxy;
    }
}
