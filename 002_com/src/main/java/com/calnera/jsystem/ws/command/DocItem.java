package com.calnera.jsystem.ws.command;

/**
 * Class enumerating the various item that can generate a link from a widl element.
 *
 */
public final class DocItem
{
	/**
	 * These are the link kinds passed to IDocItemResolver.resolve. The key is a short identifier
	 * and the description a readable label. The private constructor makes these constants the only
	 * instances.
	 */
	public static DocItem INTERFACE_DOC = new DocItem("Interface Documentation", "itf");
	public static DocItem SERVICE_DOC = new DocItem("Service Documentation", "service");
	public static DocItem TYPE_DOC = new DocItem("Type Documentation", "type");

	public static DocItem INDEX_DOC = new DocItem("Index", "index");

	/**
	 * These two are resolved with a null element, since they belong to the page rather than a
	 * model item.
	 */
	public static DocItem STYLE_DOC = new DocItem("Stylesheet", "css");
	public static DocItem JS_DOC = new DocItem("Javascript", "js");

	private String _description;
	private String _key;

	private DocItem(String description, String key)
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
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("DocItem(");
		buf.append("key = ");
		buf.append(_key);
		buf.append("; description = ");
		buf.append(_description);
		buf.append(")");
		
		return buf.toString();
	}
}
