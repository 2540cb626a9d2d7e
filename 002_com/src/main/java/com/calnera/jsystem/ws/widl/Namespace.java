/*
 * Holds the fixed namespace constants used across the model and maps a namespace URI to its usual
 * prefix. Each constant is a QName whose namespace URI is the namespace and whose local part is
 * the prefix, and getPrefix builds its lookup table from those two parts.
 */
package com.calnera.jsystem.ws.widl;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Centralized point so that namespace changes don't affect more than one place
 */
public class Namespace
{
	/**
	 * The local part carries the prefix, not an element name: NS_SCHEMA.getLocalPart() is "xs".
	 */
	public static final QName NS_SCHEMA = new QName("http://www.w3.org/2001/XMLSchema", "xs");
	public static final QName NS_3DXML = new QName("http://www.3ds.com/xsd/3DXML", "xs3d");
	public static final QName NS_PLM = new QName("http://www.3ds.com/xsd/3DXML/PLM", "plm");
	public static final QName NS_CONFIG = new QName("http://www.3ds.com/xsd/3DXML/Config", "cfg");		
	public static final QName NS_SOAPENV = new QName("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV");	
	public static final QName NS_XSI = new QName("http://www.w3.org/2001/XMLSchema-instance", "xsi");
	public static final QName NS_WSDL = new QName("http://schemas.xmlsoap.org/wsdl/", "wsdl");
	public static final QName NS_NS = new QName("http://www.w3.org/2000/xmlns/", "xmlns");
	public static final QName NS_SOAP = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "soap");
	public static final QName NS_ERRORS = new QName("http://www.3ds.com/wserror", "err");
	public static final QName NS_XML = new QName("http://www.w3.org/XML/1998/namespace", "xml");
	
	/**
	 * Built lazily on the first getPrefix call and only assigned there, so it is filled once and
	 * then only read.
	 */
	private static Map _nsuriToPrefix;

	public static synchronized String getPrefix(String uri)
	{
		// The null check runs inside the synchronized method, so concurrent first callers cannot
		// build the table twice or read a half-filled map.
		if (_nsuriToPrefix == null)
		{
			_nsuriToPrefix = new HashMap();
			_nsuriToPrefix.put(NS_3DXML.getNamespaceURI(), NS_3DXML.getLocalPart());
			_nsuriToPrefix.put(NS_CONFIG.getNamespaceURI(), NS_CONFIG.getLocalPart());
			_nsuriToPrefix.put(NS_PLM.getNamespaceURI(), NS_PLM.getLocalPart());
			_nsuriToPrefix.put(NS_SCHEMA.getNamespaceURI(), NS_SCHEMA.getLocalPart());
			_nsuriToPrefix.put(NS_SOAPENV.getNamespaceURI(), NS_SOAPENV
					.getLocalPart());
			_nsuriToPrefix.put(NS_XSI.getNamespaceURI(), NS_XSI.getLocalPart());
			_nsuriToPrefix.put(NS_ERRORS.getNamespaceURI(), NS_ERRORS.getLocalPart());
			_nsuriToPrefix.put(NS_XML.getNamespaceURI(), NS_XML.getLocalPart());
		}
		// Only the URIs entered above have a prefix. Any other URI returns null, including those
		// of NS_WSDL, NS_NS and NS_SOAP. For example, passing NS_XSI.getNamespaceURI() returns
		// "xsi".
		return (String)_nsuriToPrefix.get(uri);
	}
}
