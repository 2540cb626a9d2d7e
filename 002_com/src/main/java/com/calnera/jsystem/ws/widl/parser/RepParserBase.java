/*
 * Base SAX handler for representation parsers, holding the WidlFile being read; save does nothing
 * unless a subclass overrides it.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.xml.IWriter;

import java.util.List;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;

public abstract class RepParserBase extends DefaultHandler {

    protected WidlFile _widl;

    public RepParserBase(WidlFile widl) {
        _widl = widl;
    }

    public void save(Map entities, IWriter w, List errors) throws Throwable {

    }

}
