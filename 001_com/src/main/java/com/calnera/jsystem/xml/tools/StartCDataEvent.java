package com.calnera.jsystem.xml.tools;

class StartCDataEvent extends SAXEvent
{
    /**
     * Matches any other start-of-CDATA marker. It is only compared when ignoreCData is false;
     * otherwise _getNextEvent drops it.
     */
    StartCDataEvent(int line, int column)
    {
        super(line, column);
    }

    boolean compare(SAXEvent event, Options options)
    {
        return event.getClass() == getClass();
    }

    String getDescription()
    {
        return "<![CDATA[";
    }
}
