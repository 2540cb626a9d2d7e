package com.calnera.jsystem.ws.widl.events;

/**
 *
 * An IModelListener interface implementation
 * that simply discards the ModelEvent received
 * as parameter.
 * 
 */
public class ModelListenerAdapter
	implements IModelListener
{
	/**
	 * Empty bodies, so subclasses override only the callbacks they need.
	 */
	public void modelObjectChanged(ModelEvent javaEvent) {
	}

	public void modelObjectCreated(ModelEvent javaEvent) {
	}

	public void modelObjectRemoved(ModelEvent javaEvent) {
	}

}
