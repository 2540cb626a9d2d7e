package com.calnera.jsystem.xml.tools;

/**
 * An XML comment SAX2 event.
 */
class CommentEvent extends SAXEvent
{
    /** The comment */
    private String _data;

    /**
     * Creates a new comment event.
     * @param data The comment
     * @param line The line where the event happens
     * @param column The column where the event happens
     */
    CommentEvent(String data, int line, int column)
    {
        super(line, column);
        _data = data;
    }

    /** {@inheritDoc} */
    @Override
    boolean compare(SAXEvent e, Options opt)
    {
        // Equal only for the same exact class with identical comment text. Line and column are
        // ignored.
        return e.getClass() == getClass() &&
            _data.equals(((CommentEvent) e)._data);
    }
    
    /** {@inheritDoc} */
    @Override
    String getDescription()
    {
        // Renders the event the way the comment appears in XML source.
        StringBuffer sb = new StringBuffer();
        sb.append("<!--");
        sb.append(_data);
        sb.append("-->");
        return sb.toString();
    }
}
