package com.calnera.jsystem.ws.widl.java;

import com.calnera.jsystem.ws.widl.IRepresentation;

/**
 * Common contract for Java class representations: a fully qualified class name and a generated
 * flag.
 */
public interface IJavaRepresentation extends IRepresentation {

    public String getClassName();

    /**
     * Set the PATH name of the Java class repesenting the FQN name of this object
     * @param aFullName FQN name of generated Java class, like "a.b.c.Id"
     */
    public void setClassName(String aFullName);

    public boolean isGenerated();

    public void setGenerated(boolean value);
}
