package com.calnera.jsystem.xml.tools;

/**
 * A SAX2 characters event.
 */
class CharactersEvent extends SAXEvent
{
    /** The data contained in the characters block */
    private String _data;
    
    /**
     * Creates a new characters event.
     * @param data The data contained in the characters block
     * @param line The line where the event happens
     * @param column The column where the event happens
     */
    CharactersEvent(String data, int line, int column)
    {
        super(line, column);
        _data = data;
    }
    
    /** {@inheritDoc} */
    @Override
    boolean compare(SAXEvent e, Options opt)
    {
        // An exact class match is required, so a subclass never compares equal. The Options
        // argument is not consulted; only the text is compared, and position is ignored.
        return e.getClass() == getClass() &&
            _data.equals(((CharactersEvent) e)._data);
    }

    /** {@inheritDoc} */
    @Override
    String getDescription()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\"");
        sb.append(_data);
        sb.append("\"");
        return sb.toString();
    }
    
    /**
     * Returns the characters data from this event.
     * @return a string object
     */
    public String getData()
    {
        return _data;
    }
    
    /**
     * Tests if the data is run entirely of white spaces
     * 
     * @return <code>true</code> if so
     */
    public boolean isWhiteSpace()
    {
        // An empty string returns true.
        for (int i = 0; i < _data.length(); i++)
        {
            if (!Character.isWhitespace(_data.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }
}
