/*
 * Shared base for model objects that belong to either a WIDL file or an XSD schema, holding the
 * documentation and those two owners. getModel reaches the shared model through whichever owner is
 * set, and setDocumentation uses it to announce changes. Subclasses take snapshots with the copy
 * constructor and apply them through restoreState.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IEntity;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;

public abstract class Entity
    implements IEntity, Comparable
{
    protected String _documentation;
    protected IWidlFile _widl;
    protected IXsdSchema _schema;

    Entity(IWidlFile widl) {
        _widl = widl;
    }

    Entity(IXsdSchema schema) {
        _schema = schema;
    }
    
    Entity(Entity other) {
        _documentation = other._documentation;
        _widl = other._widl;
        _schema = other._schema;
    }

    public Object saveState() {
        throw new UnsupportedOperationException();
    }

    public void restoreState(Object state) {
        // setDocumentation runs before the owners are copied, so any change event goes to the
        // model of the current owners.
        Entity copy = (Entity)state;
        setDocumentation(copy._documentation);
        _widl = copy._widl;
        _schema = copy._schema;
    }


    public String getDocumentation() {
        return _documentation;
    }

    public void setDocumentation(String documentation) {
        // A value that Utils.equals considers unchanged fires no event.
        if (Utils.equals(_documentation, documentation)) {
            return;
        }
        _documentation = documentation;
        // Needs a WIDL file or schema owner, because getModel returns null when neither is set.
        getModel().fireModelObjectChanged(this);
    }
    
    // Comparable 
    public int compareTo(Object obj) {
        Entity other = (Entity)obj;
        // Ordering follows the toString text, so entities sort by their printed form, such as
        // "Field(name, ...)".
        return toString().compareTo(other.toString());
    }

    public IXsdSchema getSchema() {
        return _schema;
    }

    public IWidlFile getWidlFile() {
        return _widl;
    }
    
    public Model getModel() {
        // The WIDL owner takes precedence when both owners are set.
        if (_widl != null) {
            return (Model)_widl.getModel();
        }
        if (_schema != null) {
            return (Model)_schema.getModel();
        }
        return null;
    }
}
