/*
 * Records a processing instruction. Two instructions match only when both target and data strings
 * are equal, and getDescription rebuilds one as <?target data?> for the report.
 */
package com.calnera.jsystem.xml.tools;

class PiEvent extends SAXEvent
{
    private String _target;
    private String _data;

    PiEvent(String target, String data, int line, int column)
    {
        super(line, column);
        _target = target;
        _data = data;
    }

    boolean compare(SAXEvent event, Options options)
    {
        // The class check comes first, so the casts run only on PiEvent instances.
        return event.getClass() == getClass()
            && _target.equals(((PiEvent)event)._target)
            && _data.equals(((PiEvent)event)._data);
    }

    String getDescription()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("<?");
        buf.append(_target);
        buf.append(" ");
        buf.append(_data);
        buf.append("?>");
        return buf.toString();
    }
}
