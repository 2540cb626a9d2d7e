package com.calnera.jsystem.ws.widl;

import javax.xml.namespace.QName;

/**
 * A parameter for a method. This includes as a pseudo parameter the return value.
 * 
 *
 */

public interface IParameter extends IEntity
{
    /**
     * Parameter direction. Only the IN and OUT instances exist because the constructor is private.
     */
    public static class Direction implements Comparable {
        
        /**
         * The int values 0 and 1 are carried along but are not used by equals, hashCode or
         * compareTo.
         */
        public static final Direction IN = new Direction("in", 0);
        public static final Direction OUT = new Direction("out", 1);
        
        private String _name;
        private int _intValue;
        
        private Direction(String name, int intValue) {
            _name = name;
            _intValue = intValue;
        }
        
        public String getName() { return _name; }
        public int getIntValue() { return _intValue; }
        
        /**
         * Equality and hashCode use the name only, so they stay consistent with each other.
         */
        public boolean equals(Object other) {
            if (other instanceof Direction)
                return _name.equals(((Direction)other)._name);
            return false;
        }        
        public int hashCode() { return _name.hashCode(); }
        public String toString() { return _name; }
        /**
         * Ordering is alphabetical by name, which puts "in" before "out". Passing a non-Direction
         * throws ClassCastException.
         */
        public int compareTo(Object other) {
            Direction otherDir = (Direction)other;
            return getName().compareTo(otherDir.getName());
        }
    }
	
	/**
	 * Get the parameter name
	 */
	public String getName();
	/**
	 * Renames the parameter.
	 */
	public void setName(String name);
	/**
	 * Get the type for the parameter.
	 */
	public TypeRef getType();
	/**
	 * Sets the parameter type from its qualified name; getType returns the resulting reference.
	 */
	public void setType(QName tRef);
	
	/**
	 * See if a parameter is a return or a normal parameter
	 */
	public Direction getDirection();
	/**
	 * Switches between input and output, the return value counting as output.
	 */
	public void setDirection(Direction dir);
	
	/**
	 * Flag of nillable. This is non-optional.
	 */
	public boolean isNillable();
	/**
	 * Sets whether the parameter may be nil.
	 */
	public void setNillable(boolean nillable);  
	
	/**
	 * get the method this parameter is part of
	 */
	public IMethod getMethod();
}
