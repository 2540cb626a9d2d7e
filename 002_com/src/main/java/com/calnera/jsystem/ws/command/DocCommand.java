package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.ISchemaDecl;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.Scope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the HTML documentation page of a service (type=service, id=service id) or of an
 * interface (type=itf, id=interface name). Its links are relative to the page: other
 * documentation pages, and the browse page of each type's schema (built-in types link to the XML
 * Schema standard).
 */
public class DocCommand extends CommandBase implements IDocItemResolver
{
    public static final String ID_DOC_COMMAND = "doc";

    /**
     * The service or interface the invocation names, or null. As for metadata, only a public
     * interface is shown unless the deployment serves private ones.
     */
    private Object find(IInvocation inv, DeploymentModelDispatcher dispatcher)
    {
        String type = inv.getParameter(PARAM_TYPE);
        String id = inv.getParameter(PARAM_ID);
        Object found = null;
        IInterface itf = null;
        if (DocItem.SERVICE_DOC.getKey().equals(type))
        {
            IImplementation service = dispatcher.getModel().getIndex().getServiceById(id);
            itf = service != null ? service.getInterface().resolve() : null;
            found = service;
        }
        else if (DocItem.INTERFACE_DOC.getKey().equals(type))
        {
            for (Iterator it = dispatcher.getModel().getIndex().getAllInterfaces().iterator(); it.hasNext() && found == null;)
            {
                IInterface candidate = (IInterface) it.next();
                if (candidate.getQName().getLocalPart().equals(id))
                {
                    found = itf = candidate;
                }
            }
        }
        return itf != null && (dispatcher.dsMode() || itf.getScope() == Scope.PUBLIC) ? found : null;
    }

    public boolean accept(IInvocation inv, DeploymentModelDispatcher dispatcher)
    {
        return ID_DOC_COMMAND.equals(inv.getParameter(PARAM_COMMAND)) && find(inv, dispatcher) != null;
    }

    public void execute(IInvocation inv, DeploymentModelDispatcher dispatcher) throws Throwable
    {
        List errors = new ArrayList();
        Object item = find(inv, dispatcher);
        if (item instanceof IImplementation)
        {
            DocCommandBase.generateImplementationDoc(inv.getOutputStream(), errors, (IImplementation) item, this);
        }
        else
        {
            DocCommandBase.generateInterfaceDoc(inv.getOutputStream(), errors, (IInterface) item, this);
        }
        traceErrors(errors);
    }

    public String resolve(Object obj, DocItem elt)
    {
        if (elt == DocItem.INTERFACE_DOC)
        {
            return "?command=" + ID_DOC_COMMAND + "&type=" + elt.getKey() + "&id=" + ((IInterface) obj).getQName().getLocalPart();
        }
        if (elt == DocItem.SERVICE_DOC)
        {
            return "?command=" + ID_DOC_COMMAND + "&type=" + elt.getKey() + "&id=" + ((IImplementation) obj).getServiceid();
        }
        if (elt == DocItem.TYPE_DOC)
        {
            ISchemaDecl type = (ISchemaDecl) obj;
            // Built-in types have no schema file to browse: their definition is the standard's.
            if (Namespace.NS_SCHEMA.getNamespaceURI().equals(type.getQName().getNamespaceURI()))
            {
                return "http://www.w3.org/TR/xmlschema-2/#" + type.getQName().getLocalPart();
            }
            return "?command=" + BrowseMetadataCommandBase.ID_BROWSE_METADATA_COMMAND + "&type=" + Metadata.XSD.getKey()
                + "&id=" + type.getSchema().getName() + "#" + type.getQName().getLocalPart();
        }
        // The pages need no stylesheet or script of their own.
        return elt == DocItem.STYLE_DOC ? "data:text/css," : "data:text/javascript,";
    }

    public String getContentType()
    {
        return CONTENT_TYPE_HTML;
    }

    public String getId()
    {
        return ID_DOC_COMMAND;
    }

    public String getTitle()
    {
        return "Documentation";
    }
}
