/*
 * A Java representation of a schema type that stands for a holder class: a mutable box with one
 * private value field of the type's Java class, a no-argument constructor, getValue and setValue.
 * It relies on the same type also having a JavaType representation, which validate checks for and
 * generate reads the held class name from. setType replaces the TypeRef and notifies the model
 * only on a change. saveState copies through the copy constructor, and restoreState defers to the
 * base class.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.java.IJavaHolder;
import com.calnera.jsystem.ws.widl.parser.Model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class JavaHolder extends JavaRepresentation implements IJavaHolder {

    public JavaHolder(String id, String className, boolean nillable) {
        super(id, className, nillable);
    }

    public JavaHolder(JavaHolder other) {
        super(other);
    }

    public void validate(List errors) {
        super.validate(errors);
        // The missing-JavaType check runs only when the reference resolves; an unset reference is
        // reported by the base validate.
        IType type = (IType) getEntity();
        if (type != null)
            if (type.getRepresentation(getModel().javaTypeClass) == null)
                errors.add(new ModelException("The holder "+toString()+" has no associated Java type to hold", this));
        // Same dotted-name rule as the deserializer: "a.b.IntHolder" passes, while "a.b-c" or
        // "a..b" is reported.
        if (_className != null
            && !Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*(\\.[_$A-Za-z]([_$A-Za-z]|[0-9])*)*", _className))
            errors.add(new ModelException(
                "Invalid classname " + _className + " for "+toString(), this));
    }

    public void restoreState(Object state) {
        super.restoreState(state);
    }

    public Object saveState() {
        return new JavaHolder(this);
    }

    public TypeRef getType() {
        return (TypeRef) _ref;
    }

    public void setType(QName type) {
        TypeRef oldTypeRef = (TypeRef) _ref;
        _ref = type == null ? null : new TypeRef(type, this);
        if (!Utils.sameReference(oldTypeRef, (TypeRef) _ref))
            getModel().fireModelObjectChanged(this);
    }

    public void generate(OutputStream o, List errors) {
        PrintWriter p = null;
        try {
            // Reads the held class from the type's JavaType representation; with no such
            // representation, or no resolved type, the failure is caught below and added to
            // errors.
            JavaType jt = (JavaType) ((IType)getEntity()).getRepresentation(
                Model.javaTypeClass);

            p = new PrintWriter(new OutputStreamWriter(o));

            String hn = jt.getClassName();
            // hn keeps any array brackets, since it is used as the type of the field, the getter
            // and the setter.
            hn = Utils.getUnqualifiedName(hn);

            // The holder's own package comes from its class name, not from the held type's.
            String pkg = Utils.getPackageName(_className);

            // package
            if (pkg != null) {
                p.print("package ");
                p.print(pkg);
                p.println(";");
            }

            p.println();

            // imports
            SortedSet imports = new TreeSet();
            String impt = jt.getClassName(); // strip array brackets from the import
            // Cuts at the first "[]", so "x.y.Item[][]" is imported as "x.y.Item".
            int b = impt.indexOf("[]");
            if (b != -1)
                impt = impt.substring(0, b);
            imports.add(impt);
            JavaUtils.generateImports(p, imports, pkg);

            // class declaration
            p.print("public class ");
            p.print(Utils.getUnqualifiedName(_className));
            p.println(" {");
            p.print("    ");
            p.print("private ");
            p.print(hn);
            p.println(" _value;");

            p.println("");

            // constructor
            p.print("    ");
            p.print("public ");
            p.print(Utils.getUnqualifiedName(_className));
            p.println("() {");
            p.print("    ");
            p.println("}");

            p.println("");

            // getValue() method
            p.print("    ");
            p.print("public ");
            p.print(hn);
            p.println(" getValue() {");
            p.print("    ");
            p.print("    ");
            p.println("return _value;");
            p.print("    ");
            p.println("}");

            p.println("");

            // setValue(hn) method
            p.print("    ");
            p.print("public void setValue(");
            p.print(hn);
            p.println("  value) {");
            p.print("    ");
            p.print("    ");
            p.println("_value = value;");
            p.print("    ");
            p.println("}");

            p.println("}");

        } catch (Throwable t) {
            // Failures become ModelExceptions in errors; part of the class may already have been
            // written to the stream.
            errors.add(new ModelException(t.getMessage(), this, null, t));

        } finally {
            // Closing the writer closes the caller's stream too.
            if (p != null)
                try {
                    p.close();
                } catch (Throwable ignore) {
                }
        }
    }

}
