/*
 * Binds a grammar's qualified name to a parser class and a schema name, and builds a parser for a
 * given WIDL file on request. The parser constructor is found by reflection and cached. If the
 * class or its WidlFile constructor is missing, the grammar is marked a placeholder, an error goes
 * to the model, and NilParser is used instead. Failures are recorded on the model rather than
 * thrown.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;

import java.lang.reflect.Constructor;

import javax.xml.namespace.QName;

public class Grammar {

    private Model _model;
    private QName _qname;
    private String _classname;
    private String _schemaname;
    private Constructor _ctor;
    private IXsdSchema _schema;
    /**
     * Set to true when loading the configured class fails, and nothing here resets it.
     */
    private boolean _placeHolder;

    Grammar(
            Model model,
            QName qname,
            String classname,
            String schemaname) {
        _model = model;
        _qname = qname;
        _classname = classname;
        _schemaname = schemaname;
    }

    public QName getQName() {
        return _qname;
    }

    public boolean isPlaceHolder() {
        return _placeHolder;
    }

    public String getSchemaname() {
        return _schemaname;
    }

    public RepParserBase getParser(WidlFile file) {
        RepParserBase result = null;
        // The constructor is cached across calls, so the class lookup and its error happen once
        // per grammar; if even the NilParser fallback fails, _ctor stays null and the lookup is
        // retried on the next call.
        if (_ctor == null) {
            try {
                _ctor = Class.forName(_classname).getConstructor(new Class[] { WidlFile.class });
            } catch (Exception ex) {
                // Fall back to a placeholder parser when the grammar class is unavailable
                _placeHolder = true;
                _model.addError(new ModelException("Unable to find class for grammar " + _qname, file, file.getLocator(),
                        ex));
                try {
                    _ctor = NilParser.class.getConstructor(new Class[] { WidlFile.class });
                } catch (Throwable ex2) {
                    _model.addError(new ModelException("Unable to find class for grammar " + _qname, file,
                            file.getLocator(), ex2));
                }
            }
        }
        try {
            // A new parser is built on each call. If no constructor was found or construction
            // throws, the error is recorded and null is returned, so callers must handle a null
            // parser.
            result = (RepParserBase) _ctor.newInstance(new Object[] { file });
        } catch (Throwable ex) {
            _model.addError(new ModelException("Unable to instantiate grammar " + _qname, file, file.getLocator(), ex));
        }
        return result;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Grammar {qname = ");
        sb.append(_qname);
        sb.append("; classname=");
        sb.append(_classname);
        sb.append("; schemaname=");
        sb.append(_schemaname);
        sb.append("}");
        return sb.toString();
    }

}
