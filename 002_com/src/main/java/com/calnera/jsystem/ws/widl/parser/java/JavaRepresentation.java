/*
 * Base class for the Java representations: on top of Representation's id, it holds a target class
 * name and a generated flag. Each setter fires a model change only when the value really differs.
 * restoreState reapplies a saved copy through those setters, and validate and toString both treat
 * a null or empty class name as missing.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IGeneratedRep;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.java.IJavaRepresentation;
import com.calnera.jsystem.ws.widl.parser.Representation;

import java.util.List;

public abstract class JavaRepresentation extends Representation implements IJavaRepresentation, IGeneratedRep {

	public JavaRepresentation(String id, String className, boolean generated) {
		super(id);
		_className = className;
		_generated = generated;
	}

	public JavaRepresentation(JavaRepresentation copy) {
		super(copy);
		_className = copy._className;
		_generated = copy._generated;
	}

	/**
	 * state must be a JavaRepresentation, such as the copy a subclass's saveState returns. Because
	 * restoring goes through the setters, change events fire only for fields that differ.
	 */
	public void restoreState(Object state) {
		super.restoreState(state);
		JavaRepresentation snapshot = (JavaRepresentation) state;
		setClassName(snapshot._className);
		setGenerated(snapshot._generated);
	}

	public String getClassName() {
		return _className;
	}
	
	/**
	 * Compares with Utils.equals first, so setting the current name again fires no event.
	 */
	public void setClassName(String className) {
		if (! Utils.equals(_className, className)) {
			_className = className;
			getModel().fireModelObjectChanged(this);
		}
	}
	
	public boolean isGenerated() {
		return _generated;
	}
	
	public void setGenerated(boolean generated) {
		if (_generated != generated) {
			_generated = generated;
			getModel().fireModelObjectChanged(this);
		}
	}

	public void validate(List<ModelException> errors) {
		super.validate(errors);
		if (_className == null || _className.length() == 0)
			errors.add(new ModelException("No class defined for " + this.toString(), this));
	}

	/**
	 * When the class name is null or empty, the entity name is shown instead, so the text stays
	 * informative for the validate error message.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(Utils.getUnqualifiedName(getClass().getName()));
		sb.append("(");
		if (_className != null && _className.length() > 0)
			sb.append(_className);
		else
			sb.append(getEntityName());
		sb.append(")");
		return sb.toString();
	}

	protected String _className;
	protected boolean _generated;
	/**
	 * Indentation unit that subclasses use in the source code they generate.
	 */
	public static final String TAB = "    ";
}
