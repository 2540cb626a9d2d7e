/*
 * Generates Java interface source for a web-service interface in the model, and checks that its
 * types have the Java serializers, deserializers, types and holders that generation needs.
 * validate, getValidationDependencies and canGenerateTypedStubs each walk every method's IN
 * parameters, OUT parameters and (except canGenerateTypedStubs) faults, and look up
 * representations keyed by the Model class constants. generate always writes the untyped
 * interface, where each method takes one IMethodData argument. It then may write a second file
 * with the Typed suffix, whose methods take typed arguments and holders. Errors and warnings are
 * added to the caller's problems list rather than thrown.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.INameAware;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.java.IJavaInterface;
import com.calnera.jsystem.ws.widl.parser.Model;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

public class JavaInterface extends JavaRepresentation implements IJavaInterface {
	
	/**
	 * Used as a system property name; when that property equals "true", the untyped interface
	 * declares the fault exceptions and the typed interface is not generated.
	 */
	public static final String LEGACY = "com.calnera.jsystem.ws.compiler.WsCompiler";
    /**
     * Appended to both the class name and the file name of the typed interface, e.g. Foo becomes
     * FooTyped and Foo.java becomes FooTyped.java.
     */
    public static final String TYPED_ITF_SUFFIX = "Typed";

	public JavaInterface(String name, String interface_, boolean standard) {
		super(name, interface_, standard);
    }

    /**
     * Missing deserializers for IN types and missing serializers for OUT types are added only as
     * warnings, because beans and arrays fall back to defaults. Fault types lacking a serializer
     * or a Java type use the two-argument ModelException constructor instead. Parameters and
     * faults whose type reference is null or does not resolve are skipped here.
     */
    public void validate(List problems) {
        super.validate(problems);

        // With no entity, only the class-name check at the end of the method runs.
        IInterface interface_ = (IInterface) getEntity();
        if (interface_ != null) {
            List methods = interface_.getMethods();
            int size = methods.size();
            for (int i = 0; i < size; i++) {
                IMethod method = (IMethod) methods.get(i);
                // Make sure the types in this method have an associated serializer/deserializer
                List params = method.getParameters(IParameter.Direction.IN);
                int psize = params.size();
                IParameter param;
                TypeRef ref;
                IType type;
                for (int j = 0; j < psize; j++) {
                    param = (IParameter) params.get(j);
                    ref = param.getType();
                    if (ref != null) {
                        type = ref.resolve();
                        // IN parameters are read from the request, so their type needs a
                        // deserializer representation.
                        if (type != null && type.getRepresentation(Model.javaDeserializerClass) == null) {
                            // No deserializer associated for this type. Warn the user about it...
                            ModelException exception = null;
                            String msg = null;
                            // The bean test comes before the array test, so a type that is both
                            // gets the bean message.
                            if (type instanceof IBeanType) {
                                msg = "The type " + type.getQName() + " will use the default bean deserializer";
                            }
                            else if (type instanceof IArrayType) {
                                msg = "The type " + type.getQName() + " will use the default array deserializer";
                            }
                            else {
                                msg = "The type " + type.getQName() + " has no deserializer defined";
                            }
                            problems.add(new ModelException(msg, this, null, exception, ModelException.SEVERITY_WARNING));
                        }
                    }
                }
                params = method.getParameters(IParameter.Direction.OUT);
                psize = params.size();
                for (int j = 0; j < psize; j++) {
                    param = (IParameter) params.get(j);
                    ref = param.getType();
                    if (ref != null) {
                        type = ref.resolve();
                        // OUT parameters are written into the response, so their type needs a
                        // serializer representation.
                        if (type != null && type.getRepresentation(Model.javaSerializerClass) == null) {
                            // No serializer associated for this type. Warn the user about it...
                            ModelException exception = null;
                            String msg = null;
                            if (type instanceof IBeanType) {
                                msg = "The type " + type.getQName() + " will use the default bean serializer";
                            }
                            else if (type instanceof IArrayType) {
                                msg = "The type " + type.getQName() + " will use the default array serializer";
                            }
                            else {
                                msg = "The type " + type.getQName() + " has no serializer defined";
                            }
                            problems.add(new ModelException(msg, this, null, exception, ModelException.SEVERITY_WARNING));
                        }
                    }
                }
                // Make sure the faults in this method have an associated serializer/java type
                Set faults = method.getFaults();
                for (Iterator it = faults.iterator(); it.hasNext(); ) {
                    IFault fault = (IFault) it.next();
                    ref = fault.getType();
                    if (ref != null) {
                        type = ref.resolve();
                        if (type != null) {
                            // The two checks are independent, so one fault type can add two
                            // problems.
                            if (type.getRepresentation(Model.javaSerializerClass) == null) {
                                // No serializer associated for this fault type
                                problems.add(new ModelException("The type " + type.getQName() + " has no serializer defined", this));
                            }
                            if (type.getRepresentation(Model.javaTypeClass) == null) {
                                // No java type associated for this fault type
                                problems.add(new ModelException("The type " + type.getQName() + " has no java type defined", this));
                            }
                        }
                    }
                }
            }
        }
        // The pattern accepts dotted identifiers whose segments start with a letter, underscore or
        // dollar sign, followed by those characters or digits. For example "com.x.Foo" passes,
        // while "com.1x" and "Foo." are rejected. A null class name is not checked.
        if (_className != null && !Utils.matches("[_$A-Za-z]([_$A-Za-z]|[0-9])*(\\.[_$A-Za-z]([_$A-Za-z]|[0-9])*)*", _className)) {
            problems.add(new ModelException("Invalid classname " + _className + " for " + toString(), this));
        }
    }

    /**
     * Follows the same walk as validate and adds every serializer, deserializer and fault Java
     * type that validation looks at. Each representation found is added to the set and then asked
     * for its own dependencies, so transitive dependencies end up in the same set.
     */
    public void getValidationDependencies(Set dependencies) {
        super.getValidationDependencies(dependencies);
        IInterface interface_ = (IInterface) getEntity();
        if (interface_ != null) {
            List methods = interface_.getMethods();
            int size = methods.size();
            for (int i = 0; i < size; i++) {
                IMethod method = (IMethod) methods.get(i);
                // Add dependencies on deserializers...
                List params = method.getParameters(IParameter.Direction.IN);
                int psize = params.size();
                IParameter param;
                TypeRef ref;
                IType type;
                JavaDeserializer deserializer;
                for (int j = 0; j < psize; j++) {
                    param = (IParameter) params.get(j);
                    ref = param.getType();
                    if (ref != null) {
                        type = ref.resolve();
                        if (type != null) {
                            deserializer = (JavaDeserializer) type.getRepresentation(Model.javaDeserializerClass);
                            if (deserializer != null) {
                                dependencies.add(deserializer);
                                deserializer.getValidationDependencies(dependencies);
                            }
                        }
                    }
                }
                // Add dependencies on serializers...
                JavaSerializer serializer;
                params = method.getParameters(IParameter.Direction.OUT);
                psize = params.size();
                for (int j = 0; j < psize; j++) {
                    param = (IParameter) params.get(j);
                    ref = param.getType();
                    if (ref != null) {
                        type = ref.resolve();
                        if (type != null) {
                            serializer = (JavaSerializer) type.getRepresentation(Model.javaSerializerClass);
                            if (serializer != null) {
                                dependencies.add(serializer);
                                serializer.getValidationDependencies(dependencies);
                            }
                        }
                    }
                }
                // Add dependencies on serializers and java types for faults...
                Set faults = method.getFaults();
                for (Iterator it = faults.iterator(); it.hasNext(); ) {
                    IFault fault = (IFault) it.next();
                    ref = fault.getType();
                    if (ref != null) {
                        type = ref.resolve();
                        if (type != null) {
                            serializer = (JavaSerializer) type.getRepresentation(Model.javaSerializerClass);
                            if (serializer != null) {
                                dependencies.add(serializer);
                                serializer.getValidationDependencies(dependencies);
                            }
                            // Fault types also contribute their Java type, matching the
                            // javaTypeClass check that validate makes on faults.
                            JavaType javaType = (JavaType) type.getRepresentation(Model.javaTypeClass);
                            if (javaType != null) {
                                dependencies.add(javaType);
                                javaType.getValidationDependencies(dependencies);
                            }
                        }
                    }
                }
                
            }
        }
    }

    /**
     * Returns false at once, with no problem added, when any IN or OUT parameter has no type or an
     * unresolvable one. Otherwise it records one warning per IN type without a Java type and per
     * OUT type without a holder. Faults are not checked. For example, a method whose single IN
     * parameter lacks a Java type adds one "Cannot generate typed interface FooTyped ..." warning
     * and the method returns false.
     */
    @SuppressWarnings("all")
	public boolean canGenerateTypedStubs(List problems) {
		// Warnings are gathered separately so the result reflects only this call's findings, not
		// entries already in the caller's list.
		List tmpProblems = new ArrayList();
		
		IInterface interface_ = (IInterface) getEntity();
        if (interface_ != null) {
            List methods = interface_.getMethods();
            int size = methods.size();
            for (int i = 0; i < size; i++) {
                IMethod method = (IMethod) methods.get(i);

                List params = method.getParameters(IParameter.Direction.IN);
                int psize = params.size();
                IParameter param;
                IType type;
                for (int j = 0; j < psize; j++) {
                	param = (IParameter) params.get(j);
                	type = param.getType() != null ? param.getType().resolve() : null;
                	if (type == null) {
                		// An early return leaves any warnings already in tmpProblems out of the
                		// caller's list.
                		return false;
                	}
                	
                	JavaType javaType = (JavaType) type.getRepresentation(Model.javaTypeClass);
                	if (javaType == null) {
						tmpProblems.add(new ModelException("Cannot generate typed interface " 
								+ Utils.getUnqualifiedName(getClassName()) + TYPED_ITF_SUFFIX
								+ " because java type for " + type.getQName() + " is undefined."
								, this, null, null, ModelException.SEVERITY_WARNING));
                	}
                }

                params = method.getParameters(IParameter.Direction.OUT);
                psize = params.size();
				for (int j = 0; j < psize; j++) {
                	param = (IParameter) params.get(j);
                	type = param.getType() != null ? param.getType().resolve() : null;
                	if (type == null) {
                		return false;
                	}
                	
                	JavaHolder holder = (JavaHolder) type.getRepresentation(Model.javaHolderClass);
                	if (holder == null) {
						tmpProblems.add(new ModelException("Cannot generate typed interface " 
								+ Utils.getUnqualifiedName(getClassName()) + TYPED_ITF_SUFFIX
								+ " because java holder for " + type.getQName() + " is undefined."
								, this, null, null, ModelException.SEVERITY_WARNING));
                	}
                }
            }
        }

        // The collected warnings are handed to the caller's list before the result is computed, so
        // they are reported whether or not generation goes ahead.
        Utils.addAll(problems, tmpProblems);
        return tmpProblems.size() == 0;
    }

    /**
     * Copy constructor used by saveState to take a snapshot of this representation.
     */
    public JavaInterface(JavaInterface delegate) {
        super(delegate);
    }

    public void restoreState(Object state) {
        super.restoreState(state);
    }

    /**
     * The snapshot is a new JavaInterface built from this one; restoreState hands such an object
     * to the superclass.
     */
    public Object saveState() {
        return new JavaInterface(this);
    }

    /**
     * _ref holds the InterfaceRef that setInterface builds, or null.
     */
    public InterfaceRef getInterface() {
        return (InterfaceRef) _ref;
    }

    /**
     * Replaces the reference with a new InterfaceRef owned by this object, or with null for a null
     * name. A model change event fires only when Utils.sameReference does not report the old and
     * new references as the same.
     */
    public void setInterface(QName interface_) {
        InterfaceRef ref = (InterfaceRef) _ref;
        _ref = interface_ == null ? null : new InterfaceRef(interface_, this);
        if (!Utils.sameReference(ref, (InterfaceRef) _ref)) {
            getModel().fireModelObjectChanged(this);
        }
    }

    @SuppressWarnings("all")
	private void generateUntypedInterface(OutputStream out, List problems) {

    	PrintWriter writer = null;
    	try {
    		// The legacy flag is read once and used for the imports, the javadoc and the throws
    		// clauses, so all three agree.
    		boolean useFaults = "true".equals(System.getProperty(LEGACY));
            // A null entity makes the getMethods call below throw, and the catch block records
            // that as a problem.
            IInterface interface_ = (IInterface) getEntity();

            // PrintWriter does not throw IOException on write, so write failures never reach the
            // catch block below; checkError reports them once the class is written.
            writer = new PrintWriter(new OutputStreamWriter(out));
           
            List methods = interface_.getMethods();

            String fullClassName = getClassName();
            String packageName = Utils.getPackageName(fullClassName);
            String classname = Utils.getUnqualifiedName(fullClassName);
            // When the class name yields no package, no package statement is written.
            if (packageName != null) {
                writer.println(MessageFormat.format("package {0};", new Object[] { packageName }));
            }
            writer.println();
            
            // Generate imports
            SortedSet<String> imports = new TreeSet<String>();
            // The TreeSet keeps imports sorted and removes duplicates, so a fault type shared by
            // several methods is imported only once.
            imports.add(IMethodData.class.getName());
            imports.add(XmlDeserializationException.class.getName());
            imports.add(XmlSerializationException.class.getName());

        	if (useFaults) {
        		int nbmethods = methods.size();
        		for (int i = 0; i < nbmethods; i++) {
        			IMethod method = (IMethod) methods.get(i);
        			// The fault representations for each method are collected here only to build
        			// imports; the same lookup is repeated later for the throws clause.
        			Set<JavaType> excReps = JavaUtils.getFaultReps(getIndex(), method);
        			for (JavaType jt : excReps) {
        				imports.add(jt.getClassName());
        			}
        		}
        	}
            JavaUtils.generateImports(writer, imports, packageName);
            
            writer.println("/**");
            if (interface_.getDocumentation() != null) {
                writer.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(interface_.getDocumentation()), ""));
            }
            writer.println(" */");
            // In MessageFormat the quoted '{' is emitted literally, so Foo produces "public
            // interface  Foo {" with the double space kept.
            writer.println(MessageFormat.format("public interface  {0} \'{'",
                    new Object[] { classname }));

            Iterator iter = methods.iterator();
            while (iter.hasNext()) {
                IMethod method = (IMethod) iter.next();
                // Interface methods
                writer.print("    ");
                writer.println("/**");
                if (method.getDocumentation() != null) {
                    writer.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(method.getDocumentation()), "    "));
                }
                // Doc the input parameters
                writer.print(JavaUtils.toJavaMultiLineComment("@param methodData An object representing the parameters passed in the web method call", "    "));
                // Document the exceptions
                writer.print(JavaUtils.toJavaMultiLineComment("@throws XmlDeserializationException If an error occurs during input parameter demarshalling ", "    "));

                writer.print(JavaUtils.toJavaMultiLineComment("@throws XmlSerializationException If an error occurs during output parameter marshalling", "    "));
                
                if (useFaults) {
                    Set faults = method.getFaults();
                    for (Iterator it = faults.iterator(); it.hasNext(); ) {
                        IFault fault = (IFault) it.next();
                        // This expects each fault type to resolve and to have a Java type, which
                        // validate checks for. If one is missing, the exception aborts the whole
                        // output and is reported by the catch block.
                        IType type = fault.getType().resolve();
                        JavaType jt = (JavaType) type.getRepresentation(Model.javaTypeClass);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("@throws ");
                        buffer.append(Utils.getUnqualifiedName(jt.getClassName()));
                        if (fault.getDocumentation() != null) {
                            buffer.append(" ");
                            buffer.append(Utils.normalizeWhiteSpace(fault.getDocumentation()));
                        }
                        writer.print(JavaUtils.toJavaMultiLineComment(buffer.toString(), "    "));
                    }
                }
                
                writer.print("    ");
                writer.println(" */");
                
                

                writer.print("    ");
                // For a method named doIt this prints "public void doIt(IMethodData methodData)
                // throws XmlDeserializationException, XmlSerializationException", with no
                // terminating semicolon yet.
                writer.print(MessageFormat.format("public void {0}(IMethodData methodData) throws XmlDeserializationException, XmlSerializationException",
                		new Object[] { method.getName() }));
                
                if (useFaults) {
                	// Add exceptions (faults)
                	Set<JavaType> excReps = JavaUtils.getFaultReps(getIndex(), method);
                	for (JavaType jt : excReps) {
                		// In legacy mode each fault class follows the two XML exceptions, preceded
                		// by a comma, using its unqualified name since it was imported above.
                		writer.print(", ");
                		String fcn = jt.getClassName();
                		writer.print(Utils.getUnqualifiedName(fcn));
                	}
                }
                writer.println(";");
                
                writer.println();
                
            }
            writer.println("}");
            // checkError flushes the writer and reports whether any earlier write failed.
            if (writer.checkError())
                problems.add(new ModelException("Unable to write " + fullClassName, this));
        } catch (Throwable t) {
            // The problem message is the Throwable's message, which may be null, and the Throwable
            // is attached as the cause.
            problems.add(new ModelException(t.getMessage(), this, null, t));
        }
        finally {
    		// Errors while closing are ignored so that they do not replace a problem already
    		// recorded.
    		if (writer != null)
    			try {
    				writer.close();
    			} catch (Throwable t) {
    			}
    	}
	}

	/**
	 * Writes the interface named with the Typed suffix. Each method lists its IN parameters as
	 * Java types and then its OUT parameters as holders, and declares the fault Java types in its
	 * throws clause. It looks up those representations without null checks, relying on generate
	 * having run canGenerateTypedStubs first; fault types are not covered by that check. Any
	 * Throwable becomes a problem, and the stream is closed through the writer in finally.
	 */
	private void generateTypedInterface(OutputStream out, List problems) {

    	PrintWriter writer = null;
    	try {
            IInterface interface_ = (IInterface) getEntity();

            writer = new PrintWriter(new OutputStreamWriter(out));
           
            List methods = interface_.getMethods();

            String fullClassName = getClassName();
            String packageName = Utils.getPackageName(fullClassName);
            String classname = Utils.getUnqualifiedName(fullClassName);
			
            if (packageName != null) {
                writer.println(MessageFormat.format("package {0};", new Object[] { packageName }));
            }
            writer.println();
            
            SortedSet<String> imports = new TreeSet<String>();

			// Generate imports
            for (Iterator iter = methods.iterator(); iter.hasNext(); ) {
                IMethod method = (IMethod) iter.next();
    			// Add imports...
    			List params = method.getParameters(IParameter.Direction.IN);
    			for (Iterator it = params.iterator(); it.hasNext(); ) {
    				IParameter parameter = (IParameter) it.next();
    				IType type = parameter.getType().resolve();
    				if (JavaUtils.requiresImport(type)) {
    					JavaType jt = (JavaType) type.getRepresentation(Model.javaTypeClass);
    					String fcn = jt.getClassName();
    					// Generic arguments and array brackets are cut off before importing, e.g.
    					// "java.util.List<String>" becomes "java.util.List" and "com.x.Bar[]"
    					// becomes "com.x.Bar".
    					if (fcn.contains("<"))
    						fcn = fcn.substring(0, fcn.indexOf('<'));
    					if (fcn.contains("["))
    						fcn = fcn.substring(0, fcn.indexOf('['));
    					imports.add(fcn);
    				}
    			}
    			params = method.getParameters(IParameter.Direction.OUT);
    			for (Iterator it = params.iterator(); it.hasNext(); ) {
    				IParameter parameter = (IParameter) it.next();
    				IType type = parameter.getType().resolve();
    				// Holder and fault class names are imported as they stand, without the
    				// trimming applied to IN types.
    				JavaHolder jh = (JavaHolder) type.getRepresentation(Model.javaHolderClass);
    				String fcn = jh.getClassName();
    				imports.add(fcn);
    			}
    			Set faults = method.getFaults();
    			for (Iterator it = faults.iterator(); it.hasNext(); ) {
    				IFault fault = (IFault) it.next();
    				IType type = fault.getType().resolve();
    				JavaType jt = (JavaType) type.getRepresentation(Model.javaTypeClass);
    				String fcn = jt.getClassName();
    				imports.add(fcn);
    			}
            }
            JavaUtils.generateImports(writer, imports, packageName);
            
            writer.println("/**");
            if (interface_.getDocumentation() != null) {
                writer.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(interface_.getDocumentation()), ""));
            }
            writer.println(" */");
            // {0}{1} joins the class name and the suffix, so Foo produces "public interface
            // FooTyped {".
            writer.println(MessageFormat.format("public interface  {0}{1} \'{'",
                    new Object[] { classname, TYPED_ITF_SUFFIX }));

            for (Iterator iter = methods.iterator(); iter.hasNext(); ) {
                IMethod method = (IMethod) iter.next();
                // Interface methods
                writer.print("    ");
                writer.println("/**");
                if (method.getDocumentation() != null) {
                    writer.print(JavaUtils.toJavaMultiLineComment(Utils.normalizeWhiteSpace(method.getDocumentation()), "    "));
                }
                
                // IN parameters come before OUT ones, and this single list drives both the @param
                // tags and the signature, so the two stay in the same order.
                List allParams = new ArrayList();
				allParams.addAll(method.getParameters(IParameter.Direction.IN));
				allParams.addAll(method.getParameters(IParameter.Direction.OUT));

				for (Iterator it = allParams.iterator(); it.hasNext();) {
					IParameter param = (IParameter) it.next();
					String name = param.getName();
					String doc = "";
					if (param.getDocumentation() != null)
		                doc = Utils.normalizeWhiteSpace(param.getDocumentation());
                	// A parameter without documentation still gets a tag, as "@param name " with a
                	// trailing space.
                	writer.print(JavaUtils.toJavaMultiLineComment(MessageFormat.format("@param {0} {1}", name, doc), "    "));
				}

				Set faults = method.getFaults();
				for (Iterator it = faults.iterator(); it.hasNext();) {
					IFault fault = (IFault) it.next();
					IType type = fault.getType().resolve();
					JavaType javaType = (JavaType) type.getRepresentation(Model.javaTypeClass);
					String unqualifiedName = Utils.getUnqualifiedName(javaType.getClassName());
					String doc = "";
					if (fault.getDocumentation() != null)
		                doc = Utils.normalizeWhiteSpace(fault.getDocumentation());
					writer.print(JavaUtils.toJavaMultiLineComment(MessageFormat.format("@throws {0} {1}", unqualifiedName, doc), "    "));
				}
                
                writer.print("    ");
                writer.println(" */");

                writer.print("    ");
                writer.print(MessageFormat.format("public void {0}(", new Object[] { method.getName() }));

				// isFirst makes the separator appear only between parameters, never before the
				// first one.
				boolean isFirst = true;
				for (Iterator it = allParams.iterator(); it.hasNext();) {
					IParameter param = (IParameter) it.next();
					IType type = param.getType().resolve();
					JavaRepresentation jt = null;
					// The direction picks the representation: IN parameters use the Java type and
					// OUT parameters use the holder class.
					if (param.getDirection() == IParameter.Direction.IN)
						jt = (JavaType) type.getRepresentation(Model.javaTypeClass);
					if (param.getDirection() == IParameter.Direction.OUT)
						jt = (JavaHolder) type.getRepresentation(Model.javaHolderClass);
					String pfcn = jt.getClassName();
					String unqualifiedName = Utils.getUnqualifiedName(pfcn);
					if (!isFirst)
						writer.print(", ");
					isFirst = false;
					// For an IN parameter x of type com.a.Bar and an OUT parameter y with holder
					// com.a.BarHolder, the signature reads "public void m(Bar x, BarHolder y)".
					writer.print(MessageFormat.format("{0} {1}", unqualifiedName, param.getName()));
				}
				writer.print(")");
                
                // The throws keyword is printed only when the method has at least one fault
                // representation, and commas go only between entries.
                Iterator it = JavaUtils.getFaultReps(getIndex(), method).iterator();
                if (it.hasNext())
                	writer.print(" throws ");
                while (it.hasNext()) {
                	JavaType javaType = (JavaType) it.next();
                	writer.print(Utils.getUnqualifiedName(javaType.getClassName()));
					if (it.hasNext())
						writer.print(", ");
				}
                
                writer.println(";");
                
                writer.println();
            }
            writer.println("}");
            
        } catch (Throwable t) {
            problems.add(new ModelException(t.getMessage(), this, null, t));
        }
        finally {
    		if (writer != null)
    			try {
    				writer.close();
    			} catch (Throwable t) {
    			}
    	}
	}

	/**
	 * The untyped interface is always written first. The typed file follows only when the
	 * widl.generateTypedItf property is not "false", the stream knows its name, legacy mode is
	 * off, canGenerateTypedStubs passes, and the derived file name differs.
	 */
	public void generate(OutputStream out, List problems) {
		generateUntypedInterface(out, problems);
		
		// Check whether we must also generate the typed stub for the server side
    	String typedItfProp = System.getProperty("widl.generateTypedItf", "true"); 
    	// Only the exact value "false" disables typed output; an unset property defaults to
    	// "true".
    	if ("false".equals(typedItfProp))
    		return;
		
		// The typed file's path comes from the stream's name, so streams without a name never get
		// a typed interface.
		if (out instanceof INameAware) {
			// This check runs before the legacy test, so its warnings are reported even when
			// legacy mode skips the typed file.
			boolean canGenerateTypedStubs = canGenerateTypedStubs(problems);
			boolean useFaults = "true".equals(System.getProperty(LEGACY));
			
			String generatedFile = ((INameAware) out).getName();
			// String.replace changes every ".java" in the name, e.g. "src/Foo.java" becomes
			// "src/FooTyped.java". A name without ".java" stays the same, and the equality check
			// below then skips generation so the untyped file is not overwritten.
			String typedFile = generatedFile.replace(".java", TYPED_ITF_SUFFIX + ".java");
			if (!generatedFile.equals(typedFile) && !useFaults && canGenerateTypedStubs) {
				try {
					// The stream opened here is closed by generateTypedInterface through its
					// writer. If opening fails, the stack trace is printed and a problem with no
					// source object is added.
					out = new FileOutputStream(typedFile);
					generateTypedInterface(out, problems);
				} catch (Throwable t) {
					t.printStackTrace();
					problems.add(new ModelException(t.getMessage(), null, null, t));
				}
			}
		}
	}

}
