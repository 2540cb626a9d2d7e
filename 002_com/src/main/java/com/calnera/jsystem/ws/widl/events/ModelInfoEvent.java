package com.calnera.jsystem.ws.widl.events;

import com.calnera.jsystem.ws.widl.IModelObject;

/**
 *
 * Extension of ModelEvent class which contains
 * an additional message.
 * 
 */
public class ModelInfoEvent extends ModelEvent {
    
    /**
     * The message of this event.
     */
    String _message;

    /**
     * Construtor for ModelInfoEvent.
     * @param modelObject The IModelObject instance that
     * triggerd the event.
     * @param message Message of this event.
     */
    public ModelInfoEvent(IModelObject modelObject, String message) {
        // Same source handling as ModelEvent; only the message is added.
        super(modelObject);
        // The message is stored as given and may be null.
        _message = message;
    }

    /**
     * Method to build a human redeable string representation
     * of this instance.
     * @return Human redeable string representation of this instance.
     */
    public String toString() {
        // A null message is printed as "null".
        StringBuffer result = new StringBuffer();
        result.append("ModelInfoEvent { source = ");
        result.append(source);
        result.append(" ; message = ");
        result.append(_message);
        result.append("}");
        return result.toString();
    }
    
    /**
     * Get the message of this event.
     * @return The message.
     */
    public String getMessage() {
        return _message;
    }
}
