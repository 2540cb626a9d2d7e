/*
 * Names an XSD schema, referenced either from a WIDL file or from another schema, and finds it on
 * demand in the shared model. The kind of source decides how the name is read: from a WIDL file it
 * is used as given, while from a schema it is taken relative to that schema's name unless it names
 * the base type schema or the same schema. getSchema and getWidlFile report which kind of source
 * holds the reference.
 */
package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.parser.Model;

import java.util.List;
import java.util.Set;

public class XsdSchemaRef
    implements IReference
{
    private String _ref;
    private IModelObject _from;

    public XsdSchemaRef(String ref, IModelObject from) {
        _ref = ref;
        _from = from;
    }
    
    public IModelObject getSource() {
        return _from;
    }

    public String getName() {
        return _ref;
    }

    /**
     * At most one of schema and widl is non-null; a source that is neither a schema nor a WIDL
     * file leaves both null, and the lookup below cannot run.
     */
    public IXsdSchema resolve() {
        IXsdSchema schema = getSchema();
        IWidlFile widl = getWidlFile();
        
        Model m;
        String name = null;

        if (schema != null) {
            m = (Model)(schema.getModel());
            // Any other reference goes through Utils.relativePath against the calling schema's
            // name, so the same raw text can find different schemas depending on which schema
            // contains it.
            if (m.getBaseTypeSchema().getName().equals(_ref) || schema.getName().equals(_ref)) {
                // 1) the schema is referencing the base type schema
                // 2) the schema is referencing itself
                // In both cases, the expected schema name is the raw reference (_ref)
                name = _ref;
            } else {
                // Compute a path specific to the caller of this method (the calling schema).
                name = Utils.relativePath(schema.getName(), _ref);
            }

        } else {
            // From a WIDL file the raw name is looked up directly; widl is non-null here only when
            // the source is a WIDL file.
            m = (Model)(widl.getModel());
            name = _ref;
        }

        IXsdSchema resolved = m.findSchemaByName(name);
        return resolved;
    }

    public void getValidationDependencies(Set dependencies) {
        IXsdSchema resolved = resolve();
        
        // The contains check stops the recursion when schemas reference each other.
        if (resolved != null && !dependencies.contains(resolved)) {
            dependencies.add(resolved);
            resolved.getValidationDependencies(dependencies);
        }
    }

    public IWidlFile getWidlFile() {
        // Non-null only when the source is itself a WIDL file, which is what resolve relies on to
        // choose the raw-name path.
        return (_from instanceof IWidlFile) ? (IWidlFile)_from : null;
    }

    public IXsdSchema getSchema() {
        return (_from instanceof IXsdSchema) ? (IXsdSchema)_from : null;
    }

    public void validate(List exceptions) {
        IXsdSchema resolved = resolve();
        if (resolved == null) {
            exceptions.add(new ModelException("Undefined schema reference:" + _ref, this));
        }
    }
    
    public boolean isValid() {
        return resolve() != null;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("XsdSchemaRef(");
        sb.append(_ref);
        sb.append(")");
        return sb.toString();
    }
    
    public boolean sameReference(IReference ref) {
        return ref instanceof XsdSchemaRef && _ref.equals(((XsdSchemaRef)ref)._ref);
    }

    public Object saveState() {
        throw new UnsupportedOperationException();
    }
    
    public void restoreState(Object state) {
        throw new UnsupportedOperationException();
    }
}
