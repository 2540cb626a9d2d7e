package com.calnera.jsystem.ws.impl;

/**
 * An interface that is implemented by service calls that need
 * the HttpServiceRequest parameter.
 */
public interface IRequestAware
{
    /**
     * Set the request that was used to invoke the method.
     *
     * @param value The request.
     */
    void setRequest(Object value);
}
