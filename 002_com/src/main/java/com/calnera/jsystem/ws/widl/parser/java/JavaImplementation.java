/*
 * Represents a WIDL implementation as a Java class within the readable model, and checks and
 * generates that class. Validation requires that the bound interface resolves to a Java interface
 * and that the class name is a dotted Java identifier. The same Java interface is reported as a
 * validation dependency. generate() uses that interface to decide between two shapes of skeleton
 * source: an untyped class that takes an IMethodData per method, or a typed stub. It writes the
 * skeleton to a stream and collects every problem into the caller's error list instead of
 * throwing.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.ImplementationRef;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.java.IJavaImplementation;
import com.calnera.jsystem.ws.widl.parser.Model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * Java implementation in the WIDL readable model
 */
public class JavaImplementation extends JavaRepresentation implements IJavaImplementation {
    /**
     * System-properties key whose value is expected to be a Map from an implementation's service
     * id to a class name; generate() makes each method body delegate to a new instance of that
     * class.
     */
    public static final String REDIRECTIONS = "com.calnera.jsystem.ws.compiler.WsCompiler.redirections";

    public JavaImplementation(String name, String qualifier, boolean root) {
        super(name, qualifier, root);
    }

    /**
     * Adds to the inherited checks; it only appends to errors and never throws for model problems.
     */
    public void validate(List<ModelException> errors) {
        super.validate(errors);
        IImplementation d = (IImplementation) getEntity();
        // A missing entity, interface reference or unresolved interface is not reported here; only
        // a resolved interface that lacks a Java representation produces an error.
        if (d != null) {
            InterfaceRef ref = d.getInterface();
            if (ref != null) {
                IInterface resolved = ref.resolve();
                if (resolved != null && resolved.getRepresentation(Model.javaInterfaceClass) == null)
                    errors.add(new ModelException("The interface " + resolved.getQName() + " has no java interface defined", this));
            }
        }
        // Accepts dot-separated segments that each start with a letter, underscore or dollar sign
        // and continue with those or digits, so "a.b1" passes while "1a", "a..b" and "a." fail; a
        // null class name skips the check.
        if (_className != null && !Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*(\\.[_$A-Za-z]([_$A-Za-z]|[0-9])*)*", _className))
            errors.add(new ModelException("Invalid classname " + _className + " for " + toString(), this));
    }

    /**
     * Collects the model objects whose validity this one depends on, so they can be rechecked when
     * this object is validated.
     */
    public void getValidationDependencies(Set<IModelObject> referenced) {
        super.getValidationDependencies(referenced);
        IImplementation i = (IImplementation) getEntity();
        if (i != null) {
            InterfaceRef iref = i.getInterface();
            if (iref != null) {
                IInterface resolved = iref.resolve();
                if (resolved != null) {
                    // The Java interface is added, and then its own dependencies are gathered
                    // recursively into the same set, so the result is transitive.
                    JavaInterface iReps = (JavaInterface) resolved.getRepresentation(Model.javaInterfaceClass);
                    if (iReps != null) {
                        referenced.add(iReps);
                        iReps.getValidationDependencies(referenced);
                    }
                }
            }
        }
    }

    /**
     * Copy constructor used by saveState() to take a snapshot of the inherited state.
     */
    public JavaImplementation(JavaImplementation source) {
        super(source);
    }

    /**
     * Restoring is handled by the base class; o is expected to be the snapshot produced by
     * saveState().
     */
    public void restoreState(Object o) {
        super.restoreState(o);
    }

    public Object saveState() {
        // make a copy so that subsequent changes to this are not reflected in the returned object
        return new JavaImplementation(this);
    }

    /**
     * The inherited _ref holds an ImplementationRef for this class; it is set only through
     * setImplementation().
     */
    public ImplementationRef getImplementation() {
        return (ImplementationRef) _ref;
    }

    /**
     * A null name clears the reference; otherwise a fresh ImplementationRef owned by this object
     * replaces the previous one.
     */
    public void setImplementation(QName implName) {
        ImplementationRef previous = (ImplementationRef) _ref;
        _ref = implName == null ? null : new ImplementationRef(implName, this);
        // Listeners are notified only when Utils.sameReference judges the old and new references
        // different, so re-setting an equivalent reference fires no event.
        if (!Utils.sameReference(previous, (ImplementationRef) _ref))
            getModel().fireModelObjectChanged(this);
    }

    /**
     * Writes the skeleton source of the implementation class to output; failures are appended to
     * errors as ModelExceptions, and the stream is closed at the end.
     */
    public void generate(OutputStream output, List errors) {
        PrintWriter pw = null;
        try {
            IImplementation implementation = (IImplementation) getEntity();
            // Requires an entity with a resolvable interface; a null anywhere in this chain
            // throws, and the exception is recorded by the catch block below.
            IInterface i = implementation.getInterface().resolve();
            JavaInterface javaInterface = (JavaInterface) i.getRepresentation(Model.javaInterfaceClass);
            pw = new PrintWriter(new OutputStreamWriter(output));
            List methods = i.getMethods();
            String className = getClassName();
            // When Utils.getPackageName returns null for the class name, no package line is
            // emitted.
            String packageName = Utils.getPackageName(className);
            if (packageName != null) {
                pw.print("package ");
                pw.print(packageName);
                pw.println(";");
            }
            pw.println();
            // imports
            SortedSet imports = new TreeSet();
            // A fresh list is passed in, so any reasons canGenerateTypedStubs records are
            // discarded and only its boolean answer chooses the shape of the output.
            boolean generatingTypedStub = javaInterface.canGenerateTypedStubs(new ArrayList());
            // The untyped shape needs the Java interface it implements plus the IMethodData and
            // XML exception types used in every signature.
            if (!generatingTypedStub) {
                imports.add(javaInterface.getClassName());
                imports.add(IMethodData.class.getName());
                imports.add(XmlDeserializationException.class.getName());
                imports.add(XmlSerializationException.class.getName());
            }
            // Both shapes name the fault classes in their throws clauses.
            for (int j = 0, count = methods.size(); j < count; j++) {
                IMethod m = (IMethod) methods.get(j);
                // getFaultReps returns a set of Java fault types, so a fault type that several
                // methods share appears only once here.
                Set reps = JavaUtils.getFaultReps(getIndex(), m);
                for (Iterator it = reps.iterator(); it.hasNext();) {
                    JavaType faultRep = (JavaType) it.next();
                    imports.add(faultRep.getClassName());
                }
            }
            // Typed stubs name parameter types directly: IN parameters import their Java type only
            // when JavaUtils.requiresImport says so, while OUT parameters always import their
            // holder class.
            if (generatingTypedStub) {
                for (int j = 0, count = methods.size(); j < count; j++) {
                    IMethod m = (IMethod) methods.get(j);
                    List inParameters = m.getParameters(IParameter.Direction.IN);
                    for (int k = 0, count2 = inParameters.size(); k < count2; k++) {
                        IParameter p = (IParameter) inParameters.get(k);
                        IType parameterType = p.getType().resolve();
                        if (JavaUtils.requiresImport(parameterType))
                            imports.add(((JavaType) parameterType.getRepresentation(Model.javaTypeClass)).getClassName());
                    }
                    List outParameters = m.getParameters(IParameter.Direction.OUT);
                    for (int k = 0, count2 = outParameters.size(); k < count2; k++) {
                        IParameter p = (IParameter) outParameters.get(k);
                        IType parameterType = p.getType().resolve();
                        imports.add(((JavaHolder) parameterType.getRepresentation(Model.javaHolderClass)).getClassName());
                    }
                }
            }
            // Emits the collected imports; the package name is passed so the helper can take the
            // class's own package into account.
            JavaUtils.generateImports(pw, imports, packageName);

            // class declaration
            pw.println("/*");
            // The class header comment is opened with a plain block-comment marker and holds the
            // implementation's documentation, with its whitespace normalized, when there is any.
            if (implementation.getDocumentation() != null)
                pw.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(implementation.getDocumentation()), ""));
            pw.println(" */");
            pw.print("public class ");
            pw.print(Utils.getUnqualifiedName(className));
            // Only the untyped shape declares that it implements the Java interface; a typed stub
            // is a standalone class.
            if (!generatingTypedStub) {
                pw.print(" implements ");
                pw.print(Utils.getUnqualifiedName(javaInterface.getClassName()));
            }
            pw.println(" {");
            // Every generated class gets an explicit public no-argument constructor with an empty
            // body.
            pw.print("    ");
            pw.print("public ");
            pw.print(Utils.getUnqualifiedName(className));
            pw.println("() {");
            pw.print("    ");
            pw.println("}");

            // System properties are read as a raw map, so the stored value can be a Map object
            // instead of a string; when it is absent or has no entry for this service id,
            // redirection stays null.
            Map redirections = (Map) System.getProperties().get(REDIRECTIONS);
            String redirection = redirections != null ? (String) redirections.get(implementation.getServiceid()) : null;

            // methods
            for (int j = 0, count = methods.size(); j < count; j++) {
                IMethod m = (IMethod) methods.get(j);
                // Untyped form: a single IMethodData argument, documented with fixed @param and
                // @throws lines before the per-fault lines.
                if (!generatingTypedStub) {
                    // int version
                    pw.println();
                    pw.print("    ");
                    pw.println("/*");
                    if (m.getDocumentation() != null)
                        pw.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(m.getDocumentation()), "    "));
                    pw.print(JavaUtils.toJavaMultiLineComment("@param methodData An object representing the parameters passed in the web method call", "    "));
                    pw.print(JavaUtils.toJavaMultiLineComment("@throws XmlDeserializationException If an error occurs during input parameter demarshalling ", "    "));
                    pw.print(JavaUtils.toJavaMultiLineComment("@throws XmlSerializationException If an error occurs during output parameter marshalling", "    "));
                    // Fault tags come from m.getFaults() in declaration order, each resolved to
                    // its Java type and followed by the fault's documentation if present.
                    for (Iterator it = m.getFaults().iterator(); it.hasNext();) {
                        IFault fault = (IFault) it.next();
                        JavaType faultRep = (JavaType) fault.getType().resolve().getRepresentation(Model.javaTypeClass);
                        StringBuffer faultTxt = new StringBuffer();
                        faultTxt.append("@throws ");
                        faultTxt.append(Utils.getUnqualifiedName(faultRep.getClassName()));
                        if (fault.getDocumentation() != null) {
                            faultTxt.append(" ");
                            faultTxt.append(Utils.normalizeWhiteSpace(fault.getDocumentation()));
                        }
                        pw.print(JavaUtils.toJavaMultiLineComment(faultTxt.toString(), "    "));
                    }
                    pw.print("    ");
                    pw.println(" */");
                    pw.print("    ");
                    pw.print("public void ");
                    pw.print(m.getName());
                    // The two XML exceptions are always declared, so each fault class from the set
                    // is appended with a leading comma.
                    pw.print("(IMethodData methodData) throws XmlDeserializationException, XmlSerializationException");
                    Set faultReps = JavaUtils.getFaultReps(getIndex(), m);
                    for (Iterator it = faultReps.iterator(); it.hasNext();) {
                        pw.print(", ");
                        JavaType faultRep = (JavaType) it.next();
                        pw.print(Utils.getUnqualifiedName(faultRep.getClassName()));
                    }
                    pw.println(" {");
                } else {
                    // typed method
                    List inParameters = m.getParameters(IParameter.Direction.IN);
                    List outParameters = m.getParameters(IParameter.Direction.OUT);
                    pw.println();
                    pw.print("    ");
                    pw.println("/*");
                    if (m.getDocumentation() != null)
                        pw.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(m.getDocumentation()), "    "));
                    List parameters = new ArrayList();
                    Utils.addAll(parameters, inParameters);
                    Utils.addAll(parameters, outParameters);
                    for (int k = 0, count2 = parameters.size(); k < count2; k++) {
                        IParameter p = (IParameter) parameters.get(k);
                        StringBuffer buf = new StringBuffer();
                        buf.append("@param ");
                        buf.append(p.getName());
                        if (p.getDocumentation() != null) {
                            buf.append(" ");
                            buf.append(Utils.normalizeWhiteSpace(p.getDocumentation()));
                        }
                        pw.print(JavaUtils.toJavaMultiLineComment(buf.toString(), "    "));
                    }
                    for (Iterator it = m.getFaults().iterator(); it.hasNext();) {
                        IFault fault = (IFault) it.next();
                        JavaType faultRep = (JavaType) fault.getType().resolve().getRepresentation(Model.javaTypeClass);
                        StringBuffer faultTxt = new StringBuffer();
                        faultTxt.append("@throws ");
                        faultTxt.append(Utils.getUnqualifiedName(faultRep.getClassName()));
                        if (fault.getDocumentation() != null) {
                            faultTxt.append(" ");
                            faultTxt.append(Utils.normalizeWhiteSpace(fault.getDocumentation()));
                        }
                        pw.print(JavaUtils.toJavaMultiLineComment(faultTxt.toString(), "    "));
                    }
                    pw.print("    ");
                    pw.println(" */");
                    pw.print("    ");
                    pw.print("public void ");
                    pw.print(m.getName());
                    pw.println("(");
                    pw.print("    ");
                    pw.print("    ");
                    // The first flag puts a separator before every parameter after the first,
                    // whether it is IN or OUT; for IN x of type p.Foo and OUT y with holder
                    // p.BarHolder the list reads "Foo x, BarHolder y".
                    boolean first = true;
                    for (int k = 0, count2 = inParameters.size(); k < count2; k++) {
                        IParameter p = (IParameter) inParameters.get(k);
                        IType paramType = p.getType().resolve();
                        JavaType javaType = (JavaType) paramType.getRepresentation(Model.javaTypeClass);
                        String shortName = Utils.getUnqualifiedName(javaType.getClassName());
                        if (!first)
                            pw.print(", ");
                        first = false;
                        pw.print(shortName);
                        pw.print(" ");
                        pw.print(p.getName());
                    }
                    for (int k = 0, count2 = outParameters.size(); k < count2; k++) {
                        IParameter p = (IParameter) outParameters.get(k);
                        IType paramType = p.getType().resolve();
                        // OUT parameters are declared with their holder class, which the called
                        // code fills in, not with the plain Java type.
                        JavaHolder holder = (JavaHolder) paramType.getRepresentation(Model.javaHolderClass);
                        String shortName = Utils.getUnqualifiedName(holder.getClassName());
                        if (!first)
                            pw.print(", ");
                        first = false;
                        pw.print(shortName);
                        pw.print(" ");
                        pw.print(p.getName());
                    }
                    pw.print(")");
                    Set faultReps = JavaUtils.getFaultReps(getIndex(), m);
                    Iterator it = faultReps.iterator();
                    // The throws keyword is written only when the method has at least one fault
                    // type, and commas go between names only.
                    if (it.hasNext())
                        pw.print(" throws ");
                    while (it.hasNext()) {
                        JavaType faultRep = (JavaType)it.next();
                        pw.print(Utils.getUnqualifiedName(faultRep.getClassName()));
                        if (it.hasNext())
                            pw.print(", ");
                    }
                    pw.println(" {");
                }
                pw.print("    ");
                pw.print("    ");
                // Without a redirection the body is a placeholder comment; with one, each method
                // creates a new instance of the redirected class and calls the method of the same
                // name on it.
                if (redirection == null)
                    pw.println("// Insert your implementation code here");
                else {
                    pw.print("new ");
                    pw.print(redirection);
                    pw.print("().");
                    pw.print(m.getName());
                    pw.print("(");
                    if (!generatingTypedStub)
                        pw.print("methodData");
                    else {
                        // Typed stubs forward each parameter by name, IN parameters then OUT ones,
                        // the order of the generated signature. Untyped stubs forward the single
                        // methodData argument.
                        List parameters = new ArrayList(m.getParameters(IParameter.Direction.IN));
                        Utils.addAll(parameters, m.getParameters(IParameter.Direction.OUT));
                        for (int k = 0, count2 = parameters.size(); k < count2; k++) {
                            if (k > 0)
                                pw.print(", ");
                            IParameter parameter = (IParameter) parameters.get(k);
                            pw.print(parameter.getName());
                        }
                    }
                    pw.print(");");
                }
                pw.print("    ");
                pw.println("}");
            }
            pw.println("}");
            // PrintWriter keeps write failures to itself; checkError reports them.
            if (pw.checkError())
                errors.add(new ModelException("Unable to write " + className, this));
        } catch (Throwable t) {
            // Any throwable, including a runtime failure from missing model pieces, becomes a
            // ModelException that keeps the cause, so generate() itself does not throw.
            errors.add(new ModelException(t.getMessage(), this, null, t));
        } finally {
            // Closing the PrintWriter also closes the caller's output stream; an exception from
            // close is ignored, because the checkError call above has already reported any write
            // failure.
            if (pw != null) {
                try {
                    pw.close();
                } catch (Throwable t) {
                }
            }
        }
    }

}
