/*
 * Mutable comparison flags, set in the DiffMain constructor and read while skipping and comparing
 * events.
 */
package com.calnera.jsystem.xml.tools;

class Options
{
    boolean ignoreNsAttributes;
    boolean ignorePrefix;
    boolean ignoreWhiteSpace;
    boolean ignoreCData;
    boolean ignoreComments;
}
