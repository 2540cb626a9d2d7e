/*
 * Common base for representations, each of which pairs an id with a reference to a type, an
 * interface or an implementation in a WIDL file's model. getEntity and getEntityName resolve that
 * reference according to its concrete kind. validate reports a representation whose reference was
 * never set. Instances are ordered by id. Subclasses supply saveState, while restoreState here
 * copies back only the id, the reference and the file.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.widl.IEntity;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IReference;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ImplementationRef;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;

import java.util.List;
import java.util.Set;

public abstract class Representation implements IRepresentation, Comparable {

    protected String _id;

    protected IReference _ref;

    protected IWidlFile _widl;

    /**
     * Shared by every subclass in the process; newRepId reads and then increments it.
     */
    private static int _generatedRepSeq;

    protected Representation(String id) {
        _id = id;
    }

    protected Representation(Representation other) {
        _id = other._id;
        _ref = other._ref;
        _widl = other._widl;
    }

    public Object saveState() {
        throw new UnsupportedOperationException(); // Overriding class should
                                                    // handle it
    }

    /**
     * The state must be a Representation; its reference and file objects are shared with it, not
     * copied.
     */
    public void restoreState(Object state) {
        Representation other = (Representation) state;
        _id = other._id;
        _ref = other._ref;
        _widl = other._widl;
    }

    /**
     * Needs the WIDL file to be set and its model to be this package's Model, or the call or the
     * cast fails.
     */
    public Model getModel() {
        return (Model) _widl.getModel();
    }

    public IReference getEntityRef() {
        return _ref;
    }

    /**
     * Resolves only the three known reference kinds; any other kind of reference, or none at all,
     * yields null.
     */
    public IEntity getEntity() {
        if (_ref instanceof TypeRef)
            return ((TypeRef) _ref).resolve();
        else if (_ref instanceof InterfaceRef)
            return ((InterfaceRef) _ref).resolve();
        else if (_ref instanceof ImplementationRef)
            return ((ImplementationRef) _ref).resolve();
        else
            return null;
    }

    /**
     * Returns an empty string, not null, when there is no reference, the kind is not known, or
     * resolution finds nothing; otherwise it returns the resolved entity's QName as a string.
     */
    public String getEntityName() {
        String qname = "";
        if (_ref instanceof TypeRef) {
            IType type = ((TypeRef) _ref).resolve();
            qname = type != null ? type.getQName().toString() : "";
        } else if (_ref instanceof InterfaceRef) {
            IInterface iface = ((InterfaceRef) _ref).resolve();
            qname = iface != null ? iface.getQName().toString() : "";
        } else if (_ref instanceof ImplementationRef) {
            IImplementation impl = ((ImplementationRef) _ref).resolve();
            qname = impl != null ? impl.getQName().toString() : "";
        }
        return qname;
    }

    public IModelIndex getIndex() {
        return _widl.getModel().getIndex();
    }

    public void setEntity(IReference ref) {
        _ref = ref;
    }

    public String getId() {
        return _id;
    }

    public int compareTo(Object other) {
        // Plain string comparison of ids, so "generatedRep10" sorts before "generatedRep2"; other
        // must be a Representation.
        return _id.compareTo(((Representation) other)._id);
    }

    public IWidlFile getWidlFile() {
        return _widl;
    }

    public void setWidlFile(IWidlFile file) {
        _widl = file;
    }

    public IXsdSchema getSchema() {
        return null;
    }

    /**
     * Returns a new, sequentially numbered representation id that you can
     * use in generating representations.
     */
    public static String newRepId() {
        // Post-increment: the first call yields "generatedRep0" and the next yields
        // "generatedRep1".
        return "generatedRep" + _generatedRepSeq++;
    }

    public void validate(List<ModelException> errors) {
        if (_ref == null)
            errors.add(new ModelException("The representation " + toString()
                + " has no defined entity", this));
    }

    public void getValidationDependencies(Set<IModelObject> refs) {
        // Adds the reference and, through it, everything it depends on.
        if (_ref != null) {
            refs.add(_ref);
            _ref.getValidationDependencies(refs);
        }
    }

}
