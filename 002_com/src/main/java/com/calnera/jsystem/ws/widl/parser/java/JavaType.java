/*
 * Writes the Java source file for one schema type and checks the Java class name configured for
 * it. When the model index marks the type as a fault, the generated class extends Exception and
 * implements IXmlFault. When every type the bean uses has a Java mapping, it also gets private
 * fields with getters and setters. Otherwise the class body holds only a placeholder comment.
 * generate runs canGenerateBean again at each stage with a fresh list, so the warnings that check
 * raises are dropped there. Failures are added to the caller's error list and are not thrown.
 * setType tells the model about every change of the type reference.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.IXmlFault;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.java.IJavaType;
import com.calnera.jsystem.ws.widl.parser.Model;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 * This class implements generating one of the type files
 * of the stubs.
 */
public class JavaType
  extends JavaRepresentation
  implements IJavaType
{
  /**
   * The XML Schema boolean type name. A bean field whose resolved type has this QName gets an "is"
   * getter instead of a "get" getter.
   */
  private static final QName xsBoolean = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "boolean");

  /**
   * Constructor.
   * 
   * @param className
   *          The fully qualified Java classname.
   * @param qname
   *          The xml type Qname of the exported object by this type.
   * @param isTypeRef
   *          Whether the Qname is a type or an element reference.
   */
  public JavaType (String className, String qname, boolean isTypeRef)
  {
    super (className, qname, isTypeRef);
  }

  /**
   * Copy constructor.
   * 
   * @param source
   *          JavaType to copy.
   */
  public JavaType (JavaType source)
  {
    super(source);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calnera.jsystem.ws.widl.parser.java.JavaRepresentation#restoreState(java.lang.Object)
   */
  public void restoreState (Object state)
  {
    super.restoreState(state);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calnera.jsystem.ws.widl.parser.AbstractRepresentation#saveState()
   */
  public Object saveState ()
  {
    // The snapshot is a new JavaType built by the copy constructor, and restoreState passes such a
    // snapshot on to the superclass.
    return new JavaType(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calnera.jsystem.ws.widl.java.IJavaType#getType()
   */
  public TypeRef getType ()
  {
    // setType stores only a TypeRef or null in _ref, so this cast holds for values set through it.
    return (TypeRef) _ref;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calnera.jsystem.ws.widl.java.IJavaType#setType(javax.xml.namespace.QName)
   */
  public void setType (QName typeQname)
  {
    // The old reference is kept so that listeners hear of the change only when Utils.sameReference
    // reports a difference. A null QName clears the reference.
    TypeRef oldType = (TypeRef) _ref;
    if (typeQname == null)
      _ref = null;
    else
      _ref = new TypeRef(typeQname, this);
    if (!Utils.sameReference(oldType, (TypeRef) _ref))
    {
      getModel().fireModelObjectChanged(this);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calnera.jsystem.ws.widl.parser.java.JavaRepresentation#validate(java.util.List)
   */
  public void validate (List errors)
  {
    super.validate(errors);
    if (_className != null)
    {
      // The name must be dot-separated identifiers made of letters, digits, underscore or dollar,
      // each not starting with a digit, with any number of trailing [] pairs. For example,
      // "a.b.Foo[][]" passes, while "1x" and "a..b" are reported. A null class name is not checked
      // here.
      if (!Utils.matches(
       "[_$A-Za-z]([_$A-Za-z]|[0-9])*(\\.[_$A-Za-z]([_$A-Za-z]|[0-9])*)*(\\[\\])*", _className))
        errors.add(new ModelException("Invalid classname " + _className + " for "
        + toString(), this));
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.calnera.jsystem.ws.widl.parser.java.JavaRepresentation#generate(java.io.OutputStream, java.util.List)
   */
  public void generate (OutputStream os, List errors)
  {
    PrintWriter writer = null;
    final String BEAN_ADD_COMMENT = "Add your definition of type ";
    // Array class names get no file of their own: nothing is written and no error is added.
    if (!_className.endsWith("[]"))
    {
      try
      {
        IType type = (IType) getEntity();
        writer = new PrintWriter(new OutputStreamWriter(os));
        // The package statement is written only when a package name is found.
        String packageName = Utils.getPackageName(_className);
        if (packageName != null)
        {
          writer.print("package ");
          writer.print(packageName);
          writer.println(";");
        }
        writer.println();

        // An import block is built only for fault or bean classes. The TreeSet keeps the imports
        // sorted and without duplicates.
        if (getIndex().isFaultType(type) || canGenerateBean(new ArrayList()))
        {

          SortedSet imports = new TreeSet();

          // bean imports
          if (canGenerateBean(new ArrayList()))
          {
            IField[] fields = ((IBeanType) getEntity()).getFields();
            for (int i = 0; i < fields.length; i++)
            {
              // Each field's type is resolved to its model type. requiresImport is true only for
              // mapped classes that are neither primitives nor under java.lang, and the import
              // uses that class's Java name.
              IType fieldType = fields[i].getType().resolve();
              if (JavaUtils.requiresImport(fieldType))
              {
                imports.add(((JavaType) fieldType.getRepresentation(Model.javaTypeClass))
                  .getClassName());
              }
            }
          }

          // fault imports
          if (getIndex().isFaultType(type))
          {
            // The generated fault class implements IXmlFault and returns a QName, so both are
            // imported. generateImports later drops names in the current package or in java.lang.
            imports.add(IXmlFault.class.getName());
            imports.add(QName.class.getName());
          }

          JavaUtils.generateImports(writer, imports, packageName);
        }

        // class declaration
        writer.print("public class ");
        // The class is declared by its simple name, matching the package statement written above.
        writer.print(Utils.getUnqualifiedName(_className));
        if (getIndex().isFaultType(type))
          writer.print(" extends Exception implements IXmlFault ");
        writer.println(" {");

        // bean fields declaration
        if (canGenerateBean(new ArrayList()))
        {
          IField[] fields = ((IBeanType) type).getFields();
          for (int i = 0; i < fields.length; i++)
          {
            String fieldName = fields[i].getName();
            // Field types use simple names and rely on the imports written earlier. The JavaType
            // cast relies on canGenerateBean having found a Java mapping for each used type.
            String fieldClassName = Utils
              .getUnqualifiedName(((JavaType) fields[i].getType().resolve().getRepresentation(
               Model.javaTypeClass)).getClassName());
            writer.print("    ");
            writer.print("private ");
            writer.print(fieldClassName);
            writer.print(" ");
            writer.print(fieldName);
            writer.println(";");
          }

          writer.println();
        }

        // default constructor
        writer.print("    ");
        writer.print("public ");
        writer.print(Utils.getUnqualifiedName(_className));
        writer.println("() {");
        writer.print("    ");
        writer.println("}");

        // fault methods
        if (getIndex().isFaultType(type))
        {
          // getSoapCode
          writer.print("    ");
          // The generated getSoapCode always returns the SERVER code.
          writer.println("public SoapCode getSoapCode() {");
          writer.print("    ");
          writer.print("    ");
          writer.print("    ");
          writer.println("return IXmlFault.SoapCode.SERVER;");
          writer.print("    ");
          writer.println("}");
          // getTypeName
          writer.print("    ");
          writer.println("public QName getTypeName() {");
          writer.print("    ");
          writer.print("    ");
          // The generated getTypeName rebuilds this type's QName from its namespace URI and local
          // part, written as string literals.
          writer.print("return new QName(\"");
          writer.print(type.getQName().getNamespaceURI());
          writer.print("\", \"");
          writer.print(type.getQName().getLocalPart());
          writer.println("\");");
          writer.print("    ");
          writer.println("}");
        }

        writer.println();

        // bean getters setters
        if (canGenerateBean(new ArrayList()))
        {
          // bean fields getters
          IField[] fields = ((IBeanType) type).getFields();
          for (int i = 0; i < fields.length; i++)
          {
            String fieldName = fields[i].getName();
            IType fieldType = fields[i].getType().resolve();
            String fieldClassName = Utils
              .getUnqualifiedName(((JavaType) fieldType.getRepresentation(Model.javaTypeClass))
               .getClassName());
            // getter
            writer.print("    ");
            writer.print("public ");
            writer.print(fieldClassName);
            writer.print(" ");
            // Accessor names capitalize the first letter of the field name. For example, field
            // "active" of xs:boolean gives "isActive", while field "name" gives "getName".
            String getterName = fieldType.getQName().equals(xsBoolean) ? "is" : "get";
            getterName += Character.toUpperCase(fieldName.charAt(0))
              + ((fieldName.length() > 0) ? fieldName.substring(1) : "");
            writer.print(getterName);
            writer.println("() {");
            writer.print("    ");
            writer.print("    ");
            writer.print("return ");
            writer.print(fieldName);
            writer.println(";");
            writer.print("    ");
            writer.println("}");
            // setter
            writer.print("    ");
            writer.print("public ");
            writer.print("void ");
            // For field "name" of class String this writes "public void setName(String name)",
            // whose body assigns this.name.
            String setterName = "set" + Character.toUpperCase(fieldName.charAt(0))
              + ((fieldName.length() > 0) ? fieldName.substring(1) : "");
            writer.print(setterName);
            writer.print("(");
            writer.print(fieldClassName);
            writer.print(" ");
            writer.print(fieldName);
            writer.println(") {");
            writer.print("    ");
            writer.print("    ");
            writer.print("this.");
            writer.print(fieldName);
            writer.print(" = ");
            writer.print(fieldName);
            writer.println(";");
            writer.print("    ");
            writer.println("}");
          }
        }
        else
        {
          // Types that cannot be full beans get only a placeholder comment built from the type's
          // QName. For example, type "{urn:x}Order" gives "// Add your definition of type
          // {urn:x}Order here."
          writer.print("    ");
          writer.print("// ");
          writer.print(BEAN_ADD_COMMENT);
          writer.print(type.getQName());
          writer.println(" here.");
        }

        writer.println("}");
        // Closing here flushes the text to the stream. The close in finally then covers the paths
        // where an exception skipped this line.
        writer.close();
      }
      catch (Throwable t)
      {
        // Any failure, such as a ClassCastException when a mapping is missing, is printed and
        // recorded as a ModelException that carries the cause, so generation never throws.
        t.printStackTrace();
        errors.add(new ModelException(t.getMessage(), this, null, t));
      }
      finally
      {
        if (writer != null)
        {
          try
          {
            // Errors while closing are ignored, so they cannot hide the error already recorded.
            writer.close();
          }
          catch (Throwable t)
          {
          }
        }
      }
    }
  }

  /**
   * Checks whether a given type can be fully represented as a Java Bean.
   * <p>
   * The type must be a <code>IBeanType</code> and also all of its used types
   * must be mapped.
   * 
   * @param errors
   *          The model errors will be added to this list.
   * @return <code>true</code> if type is a valid bean type, and can be fully
   *         represented as a Java bean.
   */
  public boolean canGenerateBean (List errors)
  {
    // A null list is replaced by a local one, so the caller learns only the boolean result.
    if (errors == null)
      errors = new ArrayList();
    IType type = (IType) getEntity();
    if (type != null)
    {
      IModelIndex index = getIndex();
      if (type instanceof IBeanType)
      {
        // Every type the index reports as used by this bean must have a Java representation. Each
        // one that lacks it adds a warning-severity ModelException.
        Set usedTypes = index.getUsedTypes(type);
        Iterator iter = usedTypes.iterator();
        while (iter.hasNext())
        {
          IType usedType = (IType) iter.next();
          if (usedType.getRepresentation(Model.javaTypeClass) == null)
            errors.add(new ModelException("bean " + type.getQName()
             + " cannot be fully generated because java type for " + usedType.getQName()
             + " is undefined.", this, null, null, ModelException.SEVERITY_WARNING));
        }

        // check if errors were added.
        return errors.size() == 0;
      }
    }

    // A missing entity or a type that is not an IBeanType gives false without adding any warning.
    return false;
  }
}
