/*
 * Builds an HTML browse page by running the metadata get command, with an equivalent request, into
 * a memory buffer, and then handing that raw document to an HTML generator together with a link
 * resolver. accept and execute both convert the incoming invocation through toGet, so browse
 * answers exactly the type and id pairs that get answers. The link resolver rewrites get links
 * into browse links, which keeps navigation inside browse pages.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.ws.impl.DeploymentModelDispatcher;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IWidlFile;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the metadata that GetMetadataCommand serves, for the same types and ids, as an HTML page
 * whose links lead to further browse pages.
 */
public class BrowseMetadataCommand extends CommandBase
{
    /**
     * A single delegate per command instance, used by both accept and execute.
     */
    private GetMetadataCommand _get = new GetMetadataCommand();

    /**
     * The same request as seen by GetMetadataCommand, writing into out.
     */
    private static IInvocation toGet(IInvocation inv, OutputStream out)
    {
        // Only command, type and id are carried over; any other parameter of the browse request is
        // dropped.
        Map params = new HashMap();
        params.put(PARAM_COMMAND, GetMetadataCommand.ID_GET_METADATA_COMMAND);
        params.put(PARAM_TYPE, inv.getParameter(PARAM_TYPE));
        params.put(PARAM_ID, inv.getParameter(PARAM_ID));
        return new BasicInvocation(IInvocation.METHOD_GET, null, out, params, inv.getRootUrl());
    }

    public boolean accept(IInvocation inv, DeploymentModelDispatcher dispatcher)
    {
        // Both conditions must hold: the command is browse, and get accepts the same type and id.
        // A browse of an unknown service id therefore fails here and is left to later commands.
        return BrowseMetadataCommandBase.ID_BROWSE_METADATA_COMMAND.equals(inv.getParameter(PARAM_COMMAND))
            && _get.accept(toGet(inv, null), dispatcher);
    }

    public void execute(final IInvocation inv, DeploymentModelDispatcher dispatcher) throws Throwable
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // The whole document is produced in memory before any HTML is written, so an exception
        // from get leaves the response untouched.
        _get.execute(toGet(inv, content), dispatcher);

        final IMetadataResolver getLinks = new GetMetadataCommand.Resolver(inv, dispatcher, null);
        IMetadataResolver browseLinks = new IMetadataResolver()
        {
            public String resolve(Object element, Metadata format)
            {
                // For example, "?command=get&type=wsdl1&id=X" becomes
                // "?command=browse&type=wsdl1&id=X"; the match needs the trailing ampersand.
                return Utils.replace(getLinks.resolve(element, format), "command=" + GetMetadataCommand.ID_GET_METADATA_COMMAND + "&",
                    "command=" + BrowseMetadataCommandBase.ID_BROWSE_METADATA_COMMAND + "&");
            }
        };
        String type = inv.getParameter(PARAM_TYPE);
        String id = inv.getParameter(PARAM_ID);
        IModel model = dispatcher.getModel();
        BrowseMetadataCommandBase.LinkResolver resolver;
        if (Metadata.XSD.getKey().equals(type))
        {
            resolver = new BrowseMetadataCommandBase.LinkResolver(model.findSchemaByName(id), browseLinks, _monitor);
        }
        else if (Metadata.WIDL.getKey().equals(type))
        {
            IWidlFile widl = GetMetadataCommand.findWidl(model, id);
            // Links to generated code only lead somewhere when code generation is deployed.
            resolver = new BrowseMetadataCommandBase.LinkResolver(widl, browseLinks, _monitor, dispatcher.dsMode());
        }
        else
        {
            // WSDL and message schemas are generated: only their import links are followed.
            resolver = new BrowseMetadataCommandBase.LinkResolver(_monitor);
        }
        // generateHtml collects problems into errors instead of throwing them, and traceErrors
        // reports them after the page is written.
        List errors = new ArrayList();
        BrowseMetadataCommandBase.generateHtml(inv.getOutputStream(), errors, content.toByteArray(), "yellow", 0, resolver);
        traceErrors(errors);
    }

    public String getContentType()
    {
        return CONTENT_TYPE_HTML;
    }

    public String getId()
    {
        return BrowseMetadataCommandBase.ID_BROWSE_METADATA_COMMAND;
    }

    public String getTitle()
    {
        return "Browse As HTML";
    }
}
