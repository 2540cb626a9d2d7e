/*
 * Rebuilds the runtime deployment model on request. execute first replaces the dispatcher's proxy
 * configuration, then builds a fresh DeploymentModel from the dispatcher's resource loader with a
 * tracing listener attached, and only then installs that model on the dispatcher. The listener
 * writes text only when the monitor is tracing at level 1.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.ws.impl.DeploymentModel;
import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.impl.ProxyConfig;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.events.ModelEvent;
import com.calnera.jsystem.ws.widl.events.ModelInfoEvent;
import com.calnera.jsystem.ws.widl.events.ModelListenerAdapter;

import org.xml.sax.Locator;

public class ReloadCommand extends CommandBase
{
  public static final String ID_RELOAD_COMMAND = "reload";

  public boolean accept(IInvocation inv, DeploymentModelDispatcher model)
  {
    return ID_RELOAD_COMMAND.equals(inv.getParameter("command"));
  }

  /**
   * Synchronized on the command instance, so two reloads through the same instance cannot build
   * models at the same time.
   */
  public synchronized void execute(IInvocation inv, DeploymentModelDispatcher dispatcher) throws Throwable
  {
    dispatcher.setProxyConfig(new ProxyConfig(dispatcher.getResourceLoader()));

    DeploymentModel m   = new DeploymentModel(dispatcher.getResourceLoader());

    // The listener is added before build() so that events raised while building reach it.
    ModelListenerAdapter listener =new ModelListenerAdapter() 
    {

		@Override
		public void modelObjectCreated(ModelEvent e)
		{
		    if (_monitor.isTracing(1))
		    {
		      IModelObject o   = e.getModelObject();
		      StringBuffer buf = new StringBuffer();

		      buf.append("Created: ");
		      buf.append(o.toString());

		      IResource   resource = null;
		      Locator     loc      = null;

		      IWidlFile   widlFile = o.getWidlFile();

		      if (widlFile != null)
		      {
		        loc      = widlFile.getLocator(o);
		        resource = widlFile.getResource();
		      }

		      // When an object has both a WIDL file and a schema, the schema's locator and
		      // resource overwrite the WIDL ones.
		      IXsdSchema  schema   = o.getSchema();

		      if (schema != null)
		      {
		        loc      = schema.getLocator(o);
		        resource = schema.getResource();
		      }

		      if (resource != null)
		      {
		        buf.append(" from ");
		        buf.append(resource.getName());
		      }

		      if (loc != null)
		      {
		        buf.append(" (");
		        buf.append(loc.getLineNumber() + 1);
		        buf.append(", ");
		        buf.append(loc.getColumnNumber());
		        buf.append(")");
		      }

		      _monitor.traceText(buf.toString());
		    }
		  }

		@Override
		public void modelObjectChanged(ModelEvent e)
		    {
		      // Only ModelInfoEvent messages are traced; other change events are ignored.
		      if (e instanceof ModelInfoEvent && _monitor.isTracing(1))
		        _monitor.traceText(((ModelInfoEvent)e).getMessage());
		    }
	};
    m.addModelListener(listener);
    m.build();

    // The new model is installed only after build() returns, so if building throws, the previous
    // model stays in place, though the proxy configuration has already been replaced.
    dispatcher.setModel(m);
  }

  public String getContentType()
  {
    return "text/html";
  }

  public String getId()
  {
    return ID_RELOAD_COMMAND;
  }

  public String getTitle()
  {
    return "Reload runtime view";
  }
}
