package com.calnera.jsystem.ws.widl;

import com.calnera.jsystem.ws.widl.java.IJavaDeserializer;
import com.calnera.jsystem.ws.widl.java.IJavaHolder;
import com.calnera.jsystem.ws.widl.java.IJavaImplementation;
import com.calnera.jsystem.ws.widl.java.IJavaInterface;
import com.calnera.jsystem.ws.widl.java.IJavaSerializer;
import com.calnera.jsystem.ws.widl.java.IJavaType;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.xml.sax.Locator;

/**
 * Widl Files ARE the web service lb model
 *
 */
public interface IWidlFile extends IModelObject
{
	/**
	 * The model this file belongs to. Widl and schema lookups across files go through it.
	 */
	public IModel getModel();
	
	/**
	 * load the widl file
	 */
	public void load();

	/**
	 * Writes this widl file to the given stream. Failures are reported as ModelException, not as
	 * raw stream errors, so callers handle a single exception type for both model and output
	 * problems.
	 */
	public void save(OutputStream out)  throws ModelException;
	
	/**
	 * Get the plugin resource
	 */
	public IResource getResource();
	
	/**
	 * Get the name of the widl model
	 */
	public String getName();
	
	/**
	 * Set the name of the widl model
	 */
	public void setName(String name);
	
	/**
	 * Get the target namespace for all the declartions in this file (Types, Elements,
	 * Parameter Groups and Structure Groups)
	 */
	public String getTargetNamespace();

	/**
	 * Set the target namespace for this file
	 */
	public void setTargetNamespace(String tns);
	
	/**
	 * Get the list of interfaces in this widl model
	 */
	public List getInterfaces();
	
	/**
	 * Get a list of interfaces imported from imported WIDL files
	 */
	public Set getImportedInterfaces();

	/**
	 * Add an interface with a given name, returning the object (which
	 * must be propogated.) The URI must be added to the Model BEFORE 
	 * invoking, otherwise this will fail test cases since it does not
	 * correctly add knowledge of file and other uri.
	 */
	public IInterface addInterface(String interfaceName) throws ModelException;
	
	/**
	 * Remove an interface from the Interface List. All references from the model to
	 * this removed package (such as structures, parameters, and fields) must have
	 * previously been removed. The model becomes dirty now.
	 */
	public void removeInterface(IInterface entity);
	
	/** Get the implementations in this widl model */
	public List getImplementations();
	
	/**
	 * Get a list of implementations imported from imported WIDL files
	 */
	public Set getImportedImplementations();

	
	/**
	 * Add a Implementation with a given type, returning the object (which
	 * must be propogated.) The URI must be added to the Model BEFORE 
	 * invoking, otherwise this will fail test cases since it does not
	 * correctly add knowledge of file and other uri. Will add a 2-way pointer
	 * in the implementation to the interface. If the implementation is associated
	 * with another interface, it is removed from that interface.
	 */
	public IImplementation addImplementation(String serviceref);
	
	/**
	 * Remove a service from the model. This removes dirties the model
	 * and adds all entities that are explicitly referenced to the dirty
	 * list.
	 */
	public void removeImplementation(IImplementation entity);
	
	/**
	 * Get the list of representation objects.
	 */
	public Set getRepresentations();
	
	/**
	 * Get the list of imported schemas
	 */
	public List getImportedSchemas();
	
	/**
	 * Get a list of imported types from imported XSDs
	 */
	public Set getImportedTypes();
	
	/**
	 * Add an imported schema. Do nothing is that schema is already imported
	 */
	public void addImportedSchema(XsdSchemaRef elem);
	
	/**
	 * Remove the imported schema from the imported schemas. Do nothing if the schema
	 * is not imported by this widl file.
	 */
	public void removeImportedSchema(XsdSchemaRef ref);
	
	/**
	 * Get the imported widl files in this widl file.
	 */
	public List getImportedWidls();
	
	/**
	 * Add an imported widl file. Do nothing if the widl file
	 * is already imported.
	 */
	public void addImportedWidl(WidlFileRef elem);
	
	/**
	 * Remove the imported widl file. Do nothing if the widl file
	 * is not in the import list.
	 */
	public void removeImportedWidl(WidlFileRef ref);
	
	/**
	 * Add the java Inteface for the widl code generation, one time only.
	 */
	public IJavaInterface addJavaInterface();
	
	/**
	 * Remove the java interface from the list of java interfaces.
	 */
	public void removeJavaInterface(IJavaInterface iface);
	
	/**
	 * get all the java interface for the model.  
	 */
	public List getJavaInterfaces();
	
	/**
	 * Add the java Implementation for the widl code generation, one time only.
	 */
	public IJavaImplementation addJavaImplementation();
	
	/**
	 * Remove the java implementation from the list of java implementations.
	 */
	public void removeJavaImplementation(IJavaImplementation impl);
	
	/**
	 * get all the java implementation for the model.  
	 */
	public List getJavaImplementations();
	
	/**
	 * Add the java type for the widl code generation, one time only.
	 */
	public IJavaType addJavaType();
	
	/**
	 * Remove the java type from the list of java types
	 */
	public void removeJavaType(IJavaType impl);
	
	/**
	 * get all the java types for the model.  
	 */
	public List getJavaTypes();
	
	/**
	 * Add the java holder for the widl code generation, one time only.
	 */
	public IJavaHolder addJavaHolder();
	
	/**
	 * Remove the java holder from the list of java holders
	 */
	public void removeJavaHolder(IJavaHolder impl);
	
	/**
	 * get all the java holders for the model.  
	 */
	public List getJavaHolders();
	
	/**
	 * Add the java serializer for the widl code generation, one time only.
	 */
	public IJavaSerializer addJavaSerializer();
	
	/**
	 * Remove the java serializer from the list of java serializers
	 */
	public void removeJavaSerializer(IJavaSerializer impl);
	
	/**
	 * get all the java serializers for the model.  
	 */
	public List getJavaSerializers();	
	
	
	/**
	 * Add the java deserializer for the widl code generation, one time only.
	 */
	public IJavaDeserializer addJavaDeserializer();
	
	/**
	 * Remove the java deserializer from the list of java deserializers
	 */
	public void removeJavaDeserializer(IJavaDeserializer impl);
	
	/**
	 * get all the java deserializers for the model.  
	 */
	public List getJavaDeserializers();	
	
	/**
	 * get the locator if one is available. A locator will be returned for all elements
	 * loaded since the widl was loaded. For an element that did not correctly unmarshall, a
	 * null result is returned
	 * @param elem
	 * @return an optional locator
	 */
	public Locator getLocator(IModelObject elem);
}
