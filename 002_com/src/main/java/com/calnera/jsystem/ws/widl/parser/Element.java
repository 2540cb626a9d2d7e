/*
 * Schema element declaration identified by a qualified name; apart from construction it only
 * supplies a printable form, and everything else comes from SchemaDecl.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IElement;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.TypeRef;

import javax.xml.namespace.QName;

public class Element
    extends SchemaDecl
    implements IElement
{
    private TypeRef _typeRef;

    public Element(IXsdSchema xschema, QName qname) {
      super(xschema, qname);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Element(");
        sb.append(_qname.toString());
        sb.append(")");
        return sb.toString();
    }

}
