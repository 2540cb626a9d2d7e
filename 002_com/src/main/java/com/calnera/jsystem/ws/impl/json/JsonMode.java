/*
 * Fixed set of token kinds. Each is a single shared instance compared by identity, and toString
 * returns its one-letter tag.
 */
package com.calnera.jsystem.ws.impl.json;

/**
 * Type of token.
 */
public final class JsonMode {

	public static final JsonMode OBJECT_DEFINITION = new JsonMode("O");

	public static final JsonMode ARRAY_DEFINITION = new JsonMode("A");

	public static final JsonMode NS_DEFINITION = new JsonMode("N");

	public static final JsonMode ATTRIBUTE_DEFINITION = new JsonMode("P");

	public static final JsonMode TEXT_DEFINITION = new JsonMode("T");

	private String _name;

	private JsonMode(String name) {
		_name = name;
	}

	public String toString() {
		return _name;
	}
}
