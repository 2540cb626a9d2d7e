/*
 * Typesafe enumeration with exactly two shared instances, public and private, each pairing a name
 * with an integer; fromString maps text back to them, and equality, hashing and ordering all use
 * the name.
 */
package com.calnera.jsystem.ws.widl;

public final class Scope implements Comparable {

    public static final Scope PUBLIC = new Scope("public", 0);
    public static final Scope PRIVATE = new Scope("private", 1);

    // fields
    private String _name;
    private int _intValue;

    private Scope(String name, int intValue) {
        _name = name;
        _intValue = intValue;
    }

    /**
     * Matches the names exactly and case-sensitively; any other string, including null, yields
     * null.
     */
    public static Scope fromString(String s) {
        if (PUBLIC.getName().equals(s)) {
            return PUBLIC;
        }
        if (PRIVATE.getName().equals(s)) {
            return PRIVATE;
        }
        return null;
    }

    public String getName() {
        return _name;
    }

    /**
     * Integer value of this enumeration item.
     * @return The integer
     */
    public int getIntValue() {
        return _intValue;
    }

    public boolean equals(Object obj) {
        if (obj instanceof Scope) {
            return _name.equals(((Scope)obj)._name);
        }
        return false;
    }

    public int hashCode() {
        return _name.hashCode();
    }

    public String toString() {
        return _name;
    }

    /**
     * Orders by name rather than by integer value, so "private" sorts before "public"; a non-Scope
     * argument throws ClassCastException.
     */
    public int compareTo(Object o) {
        Scope other = (Scope) o;
        return getName().compareTo(other.getName());
    }

}
