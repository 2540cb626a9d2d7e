/*
 * Records a start tag from SAX for comparison and for messages. It keeps the name in URI, local
 * and qualified forms, the attributes as a set built under the construction-time options, and the
 * tag text as written. compare matches only another StartElementEvent with the same name, judged
 * by the options passed to compare, and an equal attribute set, so attribute order never matters.
 */
package com.calnera.jsystem.xml.tools;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

class StartElementEvent extends SAXEvent
{
    private String _uri;
    private String _localName;
    private String _qname;
    /**
     * The attributes as an unordered set of "name=value" strings, where the name is {uri}local
     * when prefixes are ignored and the qualified name otherwise.
     */
    private Set<String> _attributes = new HashSet<String>();
    private StringBuffer _description = new StringBuffer();

    StartElementEvent(Options options, String uri, String localName, String qname, Attributes attributes, int line, int column)
    {
        super(line, column);
        _uri = uri;
        _localName = localName;
        _qname = qname;
        _description.append("<").append(qname);
        for (int i = 0; i < attributes.getLength(); i++)
        {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            _description.append(" ").append(name).append("=\"").append(value).append("\"");
            // Namespace declarations keep their qualified names, so under ignorePrefix xmlns:p and
            // xmlns:q still differ unless ignoreNsAttributes drops them. The description keeps
            // them either way.
            boolean isXmlns = name.equals("xmlns") || name.startsWith("xmlns:");
            if (isXmlns && options.ignoreNsAttributes)
            {
                continue;
            }
            if (options.ignorePrefix && !isXmlns)
            {
                // For example, p:k='v' with p bound to urn:p becomes {urn:p}k=v, which matches
                // q:k='v' when q is also bound to urn:p.
                name = "{" + attributes.getURI(i) + "}" + attributes.getLocalName(i);
            }
            _attributes.add(name + "=" + value);
        }
        _description.append(">");
    }

    boolean compare(SAXEvent event, Options options)
    {
        if (event.getClass() == getClass())
        {
            StartElementEvent elt = (StartElementEvent)event;
            boolean sameName = options.ignorePrefix
                ? _uri.equals(elt._uri) && _localName.equals(elt._localName)
                : _qname.equals(elt._qname);
            return sameName && _attributes.equals(elt._attributes);
        }
        return false;
    }

    String getDescription()
    {
        return _description.toString();
    }
}
