/*
 * Predicate that decides whether a given object is accepted.
 */
package com.calnera.jsystem.ws.utils;

public interface IFilter
{
    public boolean accept(Object object);
}
