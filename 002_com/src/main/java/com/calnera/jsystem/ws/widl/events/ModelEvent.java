package com.calnera.jsystem.ws.widl.events;

import com.calnera.jsystem.ws.widl.IModelObject;

import java.util.EventObject;

/**
 *
 * A ModelEvent represents
 * an event that happened to an object of the model.
 * 
 */
public class ModelEvent extends EventObject {

    /**
     * Constructor for ModelEvent.
     * @param modelObject The IModelObject instance that
     * triggerd the event.
     */
    public ModelEvent(IModelObject modelObject) {
        // The model object becomes the EventObject source, which must not be null.
        super(modelObject);
    }

    /**
     * Method to return the IModelObject that triggered
     * the event.
     * @return The IModelObject instance.
     */
    public IModelObject getModelObject() {
        // The cast holds because the only constructor accepts an IModelObject.
        return (IModelObject) getSource();
    }

    /**
     * Method to build a human redeable string representation
     * of this instance.
     * @return Human redeable string representation of this instance.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("ModelEvent { source = ");
        // The source is EventObject's protected field, holding the model object.
        result.append(source);
        result.append("}");
        return result.toString();
    }

}
