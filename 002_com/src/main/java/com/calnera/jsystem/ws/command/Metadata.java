/*
 * Defines the fixed set of formats an IMetadataResolver receives to say which artifact to link for
 * a model element: service, binding, port type and full WSDL, message XSD, WIDL, XSD, SOAP and
 * code. Each constant pairs a readable description with a short key, and the private constructor
 * keeps these statics the only instances.
 */
package com.calnera.jsystem.ws.command;

/**
 * Class enumerating the various item that can generate a link from a widl element.
 *
 */
public final class Metadata
{
	public static Metadata SERVICE_WSDL = new Metadata("Service WSDL", "wsdl0");
	public static Metadata BINDING_WSDL = new Metadata("Binding WSDL", "wsdl1");
	public static Metadata PORTTYPE_WSDL = new Metadata("PortType WSDL", "wsdl2");
	public static Metadata FULL_WSDL = new Metadata("Full WSDL", "wsdl");

	public static Metadata MESSAGE_XSD = new Metadata("Message XSD", "xsd0");
	public static Metadata WIDL = new Metadata("WIDL", "widl");
	public static Metadata XSD = new Metadata("XSD", "xsd");
	public static Metadata SOAP = new Metadata("SOAP", "soap");
	public static Metadata CODE = new Metadata("CODE", "code");
	
	private String _description;
	private String _key;

	private Metadata(String description, String key)
	{
		_description = description;
		_key = key;
	}
	
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @return Returns the key.
	 */
	public String getKey() {
		return _key;
	}
	
	/**
	 * For FULL_WSDL this yields Metadata(key = wsdl; description = Full WSDL).
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Metadata(");
		buf.append("key = ");
		buf.append(_key);
		buf.append("; description = ");
		buf.append(_description);
		buf.append(")");
		
		return buf.toString();
	}
}
