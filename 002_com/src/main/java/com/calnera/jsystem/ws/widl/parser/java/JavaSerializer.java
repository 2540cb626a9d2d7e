/*
 * Java representation of a serializer class tied to a type. It holds a TypeRef to the type being
 * serialized, checks the class name against a Java qualified-name pattern, and can write a
 * skeleton IXmlSerializer source file. saveState returns a copy, which the inherited restoreState
 * reads back.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.java.IJavaSerializer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class JavaSerializer extends JavaRepresentation implements IJavaSerializer {

	public JavaSerializer(String id, String className, boolean generated) {
		super(id, className, generated);
	}
	
	public JavaSerializer(JavaSerializer copy) {
		super(copy);
	}
	
	public void restoreState(Object state) {
		super.restoreState(state);
	}

	/**
	 * The snapshot is a full copy made with the copy constructor, whose fields
	 * JavaRepresentation.restoreState copies back.
	 */
	public Object saveState() {
		return new JavaSerializer(this);
	}
	
	public TypeRef getType() {
		return (TypeRef) _ref;
	}
	
	/**
	 * A null QName clears the reference. A change event fires only when Utils.sameReference
	 * reports that the old and new references differ.
	 */
	public void setType(QName type) {
		TypeRef oldRef = (TypeRef) _ref;
		_ref = type == null? null: new TypeRef(type, this);
		if (! Utils.sameReference(oldRef, (TypeRef) _ref))
			getModel().fireModelObjectChanged(this);
	}
	
	public void validate(List errors) {
		super.validate(errors);
		if (_className != null) {
			// Checked only when non-null, since the base validate already reports a missing name.
			// For example, com.acme.Foo1 matches, while 1Foo or com..Foo do not.
			if (! Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*(\\.[_$A-Za-z]([_$A-Za-z]|[0-9])*)*", _className))
				errors.add(new ModelException("Invalid classname " + _className + " for " + this.toString(), this));
		}
	}
	
	/**
	 * Writes source code for a class implementing IXmlSerializer, with an empty serialize method
	 * whose comment names the type's QName. Any failure, such as a null or non-IType entity, is
	 * added to errors and not thrown.
	 */
	public void generate(OutputStream stream, List errors) {
		PrintWriter writer = null;
		try {
			IType type = (IType) getEntity();
			writer = new PrintWriter(new OutputStreamWriter(stream));
			String fullClassName = getClassName();
			String pkgName = Utils.getPackageName(fullClassName);
			// When getPackageName returns null, no package statement is written.
			if (pkgName != null) {
				writer.print("package ");
				writer.print(pkgName);
				writer.println(";");
			}
			writer.println();
			// The TreeSet keeps the imports in alphabetical order and drops duplicates.
			SortedSet imports = new TreeSet();
			imports.add(IXmlSerializer.class.getName());
			imports.add(XmlSerializationException.class.getName());
			imports.add("java.io.Writer");
			imports.add("java.util.Map");
			JavaUtils.generateImports(writer, imports, pkgName);
			writer.print("public class ");
			writer.print(Utils.getUnqualifiedName(fullClassName));
			writer.println(" implements IXmlSerializer {");
			writer.print(TAB);
			writer.println("public void serialize(Object obj, String elementName, Map namespaceToPrefix, Writer iStream) throws XmlSerializationException {");
			writer.print(TAB);
			writer.print(TAB);
			writer.print("// Add your code to produce ");
			writer.print(type.getQName());
			writer.println(" here.");
			writer.print(TAB);
			writer.println("}");
			writer.println("}");
			// Closing the PrintWriter also closes the caller's stream, so the stream cannot be
			// used after generate returns.
			writer.close();
		}
		catch (Throwable x) {
			errors.add(new ModelException(x.getMessage(), this, null, x));
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (Throwable ignored) {
					// Ignore
				}
			}
		}
	}
}
