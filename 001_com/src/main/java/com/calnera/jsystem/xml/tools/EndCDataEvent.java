/*
 * Marks the end of a CDATA section; it matches any other end-of-CDATA event, whatever its
 * position.
 */
package com.calnera.jsystem.xml.tools;

class EndCDataEvent extends SAXEvent
{
    EndCDataEvent(int line, int column)
    {
        super(line, column);
    }

    boolean compare(SAXEvent event, Options options)
    {
        return event.getClass() == getClass();
    }

    String getDescription()
    {
        return "]]>";
    }
}
