/*
 * Names another WIDL file and finds it on demand through the model of the WIDL file that holds the
 * reference. The lookup runs on every call, so validation reports an undefined name, and
 * dependency collection walks into the target file and onward from there.
 */
package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.parser.WidlFile;

import java.util.List;
import java.util.Set;

public class WidlFileRef
    implements IReference
{
    private String _ref;
    private IModelObject _from;

    public WidlFileRef(String ref, IModelObject from) {
        _ref = ref;
        _from = from;
    }

    public IModelObject getSource() {
        return _from;
    }

    public String getName() {
        return _ref;
    }

    public IWidlFile resolve() {
        // The source must be a WidlFile; any other source makes this cast fail.
        IWidlFile resolved = ((WidlFile)_from).getModel().findWidlByName(_ref);
        return resolved;
    }

    public void getValidationDependencies(Set dependencies) {
        IWidlFile resolved = resolve();
        // Skipping files already in the set keeps mutual references between files from recursing
        // forever.
        if (resolved != null && !dependencies.contains(resolved)) {
            dependencies.add(resolved);
            resolved.getValidationDependencies(dependencies);
        }
    }

    public IWidlFile getWidlFile() {
        return _from.getWidlFile();
    }

    public IXsdSchema getSchema() {
        return null;
    }

    public void validate(List exceptions) {
        IWidlFile resolved = resolve();
        if (resolved == null) {
            // The error is attached to this reference rather than to its source, unlike TypeRef.
            exceptions.add(new ModelException("Undefined widl reference:" + _ref, this));
        }
    }
    
    public boolean isValid() {
        return resolve() != null;
    }

    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("WidlFileRef(");
        sb.append(_ref);
        sb.append(")");
        return sb.toString();
    }

    public boolean sameReference(IReference ref) {
        // Matches on the file name alone, ignoring the source.
        return ref instanceof WidlFileRef && _ref.equals(((WidlFileRef)ref)._ref);
    }

    public Object saveState() {
        throw new UnsupportedOperationException();
    }
    
    public void restoreState(Object state) {
        throw new UnsupportedOperationException();
    }

}
