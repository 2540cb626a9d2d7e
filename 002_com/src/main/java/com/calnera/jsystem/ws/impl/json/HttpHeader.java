/*
 * Parses one header line into a map and builds a header line back from such a map. The name is
 * stored under HEADER_NAME, the main value under HEADER_VALUE, and each parameter under its own
 * name.
 */
package com.calnera.jsystem.ws.impl.json;

import com.calnera.jsystem.util.MxPattern;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP header parser and generator.
 */
public class HttpHeader {

	static final String CONTENT_TYPE="Content-Type";
static final String CONTENT_TYPE_XML="text/xml";
static final String CONTENT_TYPE_MULTIPART="multipart/related";
static final String CONTENT_TYPE_XOP="application/xop+xml";
static final String CONTENT_TYPE_JSON="application/json";

	static final String FIELD_BOUNDARY="boundary";
	static final String FIELD_TYPE="type";

	static final String HEADER_VALUE = "__value__";
	static final String HEADER_NAME = "__name__";
	
	static Map parse(String header) {
		String separator = ": ";
		// Only ": " with a space separates name and value, so "Content-Type:text/xml" is rejected.
		int sep = header.indexOf(separator);
		if (sep==-1 ) {
			throw new IllegalArgumentException("Not a valid HTTP header: "+header);
		}
		String name = header.substring(0, sep);
		String value = header.substring(sep+separator.length());
		return parse(name, value);
	}
	
	/**
	 * For example, "multipart/related; type=\"application/xop+xml\"; boundary=b1" gives __value__
	 * multipart/related, type application/xop+xml and boundary b1. Each part without '='
	 * overwrites __value__.
	 */
	static Map parse(String name, String value) {
		Map m = new HashMap();
		m.put(HEADER_NAME, name);
		MxPattern p = MxPattern.compile("=");
		MxPattern sp = MxPattern.compile(";");
		String[] params = sp.split(value);
		for (int i=0;i<params.length;i++) {
			String[] kv = p.split(params[i]);
			if (kv.length==1) {
				m.put(HEADER_VALUE, kv[0].trim());
			} else {
				// Quotes are stripped only when the value both starts and ends with '"'; the value
				// is never trimmed.
				if (kv[1].length()<2 || kv[1].charAt(0)!='\"' || kv[1].charAt(kv[1].length()-1)!='\"') {
					m.put(kv[0].trim(), kv[1]);
				} else {
					m.put(kv[0].trim(), kv[1].substring(1,kv[1].length()-1));
				}
			}
		}
		return m;
	}
	
	/**
	 * Parameters come out in HashMap order, which is not fixed, and each one is quoted with no
	 * space after the semicolon, e.g. ;type="text/xml".
	 */
	static String generate(Map map) {
		StringBuffer buf = new StringBuffer();
		buf.append(map.get(HEADER_NAME));
		buf.append(": ");
		buf.append(map.get(HEADER_VALUE));
		Iterator i=map.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e=(Map.Entry)i.next();
			if (HEADER_NAME.equals(e.getKey()) || HEADER_VALUE.equals(e.getKey())) {
				continue;
			}
			buf.append(";");
			buf.append(e.getKey());
			buf.append("=\"");
			buf.append(e.getValue());
			buf.append("\"");
		}
		return buf.toString();
	}	
}
