package com.calnera.jsystem.xml.tools;

/**
 * A SAX2 event recorded by DiffMain, with the position where it happens.
 */
abstract class SAXEvent
{
    private int _line;
    private int _column;

    SAXEvent(int line, int column)
    {
        _line = line;
        _column = column;
    }

    /**
     * Tells whether this event matches another one under the given options.
     */
    abstract boolean compare(SAXEvent event, Options options);

    /**
     * Describes the event the way it appears in XML source.
     */
    abstract String getDescription();

    public int getLine()
    {
        return _line;
    }

    public int getColumn()
    {
        return _column;
    }
}
