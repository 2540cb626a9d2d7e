/*
 * A Java representation of a schema type that stands for a class turning XML into objects, and
 * that writes a skeleton source file for that class. The inherited reference is used as a TypeRef
 * and set through setType, which notifies the model only when the reference changes. validate adds
 * a class-name check to the base checks. generate prints a class implementing IXmlDeserializer
 * whose deserialize method holds a placeholder comment and returns null.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.java.IJavaDeserializer;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class JavaDeserializer extends JavaRepresentation implements
    IJavaDeserializer {

    public JavaDeserializer(String id, String className, boolean nillable) {
        super(id, className, nillable);
    }

    public JavaDeserializer(JavaDeserializer other) {
        super(other);
    }

    public void restoreState(Object state) {
        super.restoreState(state);
    }

    public Object saveState() {
        // Snapshot through the copy constructor; restoreState hands the copy back to the base
        // class.
        return new JavaDeserializer(this);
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

    public void validate(List errors) {
        super.validate(errors);
        // Accepts dotted Java-style names such as "a.b.MyReader", while "a..MyReader" or
        // "1pkg.MyReader" is reported; a null class name skips the check.
        if (_className != null
            && !Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*(\\.[_$A-Za-z]([_$A-Za-z]|[0-9])*)*", _className))
            errors.add(new ModelException(
                "Invalid classname " + _className + " for "+toString(), this));
    }

    public void generate(OutputStream o, List errors) {
        PrintWriter p = null;
        try {
            // Expects the reference to resolve to a type; if it does not, type is null, getQName
            // below throws, and the catch records the error.
            IType type = (IType) getEntity();

            p = new PrintWriter(new OutputStreamWriter(o));

            String cls = getClassName();
            // When getPackageName returns null, no package line is written.
            String pkg = Utils.getPackageName(cls);

            // package
            if (pkg != null) {
                p.print("package ");
                p.print(pkg);
                p.println(";");
            }

            p.println();

            // imports
            SortedSet imports = new TreeSet();
            // A TreeSet keeps the imports sorted and unique before JavaUtils writes them, along
            // with the package being generated.
            imports.add(IXmlDeserializer.class.getName());
            imports.add(XmlDeserializationException.class.getName());
            imports.add("java.io.Reader");
            JavaUtils.generateImports(p, imports, pkg);

            // class declaration
            p.print("public class ");
            p.print(Utils.getUnqualifiedName(cls));
            p.println(" implements IXmlDeserializer {");

            // deserialize() method
            p.print("    ");
            p
                .println("public Object deserialize(Reader stream) throws XmlDeserializationException {");

            p.print("    ");
            p.print("    ");
            p.print("// Add your code to consume ");
            p.print(type.getQName());
            p.println(" here.");

            p.print("    ");
            p.print("    ");
            p.println("return null;");

            p.print("    ");
            p.println("}");
            p.println("}");

        } catch (Throwable t) {
            // Any failure is recorded as a ModelException instead of propagating; whatever was
            // printed before the failure stays in the stream.
            errors.add(new ModelException(t.getMessage(), this, null, t));

        } finally {
            // Closing the PrintWriter also closes the caller's OutputStream.
            if (p != null)
                try {
                    p.close();
                } catch (Throwable ignore) {
                }
        }
    }

}
