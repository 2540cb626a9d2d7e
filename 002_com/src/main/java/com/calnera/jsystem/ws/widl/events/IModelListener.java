package com.calnera.jsystem.ws.widl.events;

import java.util.EventListener;

/**
 *
 * Interface that must be implemented by users of the
 * Model interface.
 * 
 */
public interface IModelListener extends EventListener{

    /**
     * This method is called by the model when
     * a model object has been created. The ModelEvent argument passed
     * to this method contains the reference to the model object
     * that has been created.
     * @param modelEvent The ModelEvent.
     */
    void modelObjectCreated(ModelEvent modelEvent);

    /**
     * This method is called by the model when
     * a model object has been removed. The ModelEvent argument passed
     * to this method contains the reference to the removed 
     * model object. This can be used if some processing
     * must be realized when a model object is deleted.
     * @param modelEvent The ModelEvent containing the removed model object.
     */
    void modelObjectRemoved(ModelEvent modelEvent);

    /**
     * This method is called by the model when
     * a model object has been changed. The ModelEvent argument passed
     * to this method contains the reference to the changed 
     * model object.
     * @param modelEvent The ModelEvent containing the changed model object.
     */
    void modelObjectChanged(ModelEvent modelEvent);

}
