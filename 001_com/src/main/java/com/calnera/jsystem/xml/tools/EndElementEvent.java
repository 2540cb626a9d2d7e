/*
 * Records an element end. With ignorePrefix set, two ends match on namespace URI and local name,
 * so </a:x> and </b:x> are equal when both prefixes map to the same URI. Otherwise the qualified
 * names must be identical, and getDescription prints the qualified name.
 */
package com.calnera.jsystem.xml.tools;

class EndElementEvent extends SAXEvent
{
    private String _uri;
    private String _localName;
    private String _qname;

    EndElementEvent(String uri, String localName, String qname, int line, int column)
    {
        super(line, column);
        _uri = uri;
        _localName = localName;
        _qname= qname;
    }

    boolean compare(SAXEvent event, Options options)
    {
        if (event.getClass() == getClass())
        {
            EndElementEvent elt = (EndElementEvent)event;
            if (options.ignorePrefix)
            {
                return _uri.equals(elt._uri)
                    && _localName.equals(elt._localName);
            }
            return _qname.equals(elt._qname);
        }
        return false;
    }

    String getDescription()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("</");
        buf.append(_qname);
        buf.append(">");
        return buf.toString();
    }
}
