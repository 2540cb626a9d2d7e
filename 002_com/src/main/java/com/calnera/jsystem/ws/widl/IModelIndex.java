package com.calnera.jsystem.ws.widl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * This is a set of indexes used in the model to get various efficient lookups.
 * Some of these quick lookups depend on the settings of preferences
 * 
 *
 */
public interface IModelIndex 
{
	/**
	 * get all the widls that use this target namespace 
	 */
	public List getWidlsFromTargetNamespace(String ns);
	/**
	 * get all the implementations in the entire model vs. one widl file 
	 */
	public Set<IImplementation> getAllServices();
	
	/**
	 * get all the interfaces
	 */
	public Set getAllInterfaces();
	
	/**
	 * get all the representations
	 */
	public Set getAllRepresentations();
	
	/** Get all the types in the model via the qname */
	public Set getAllTypes();
	
	/** Get all the elements in the model vie the qname */
	public Set getAllElements();
	
	/**
	 * get the xsd model objects for a given namespace. 
	 * @param ns
	 */
	public List getSchemasFromTargetNamespace(String ns);
	
	/** Get the qname object using the qname */
	public IType getTypeByQName(QName name);
	
	/** Get the element object using the qname */
	public IElement getElementByQName(QName name);
	
	/** Get the service object using the qname */
	public IImplementation getServiceByQName(QName name);
	
	/** Get the Interface object using the qname */
	public IInterface getInterfaceByQName(QName name);
	
	/** Get the servce object using the service id */
	public IImplementation getServiceById(String serviceid);
	
	/**
	 * get a specific representation for the type
	 */
	public IRepresentation getRepresentationForType(IType type, Class reptype);
	
	/**
	 * get a specific representation for the interface
	 */
	public IRepresentation getRepresentationForInterface(IInterface iface, Class reptype);
	
	/**
	 * get a specific representation for the service
	 */
	public IRepresentation getRepresentationForService(IImplementation service, Class reptype);

	/**
	 * get the representations for the type as a map of plugin id to representation
	 */
	public Map getRepresentationsForType(IType type);
	
	/**
	 * get the representations for the interface as a map of plugin id to representation
	 */
	public Map getRepresentationsForInterface(IInterface type);
	
	/**
	 * get the representations for the services as a map of plugin id to representation
	 */
	public Map getRepresentationsForService(IImplementation service);
	
	
	/**
	 * get all the representations that match this given plugin types 
	 *
	 */
	public Set getRepresentations(Class reptype);	
	
	/**
	 * return true if it's one of the webservice fault or error types
	 */
	public boolean isFaultType(IType type);
	
	/**
	 * get all the derived types of the given type
	 * @param type
	 * @param recurse, true if recurse into sub-derivation
	 */
	public Set getDerivedTypes(IType type, boolean recurse);
	
	/**
	 * get the derived types of a given set
	 */
	public Set getDerivedTypes(Set s, boolean recurse);
	
	/**
	 * get all the services for a given interface.
	 */
	public Set getServices(IInterface iface);
	
	/**
	 * get all the field types for a given bean type
	 */
	public Set getFieldTypes(IBeanType type);
	
	/**
	 * get all the fault types for an interface
	 */
	public Set getFaultTypes(IInterface iface);

	
	/**
	 * get all the fault type references for an interface
	 */
	public Set getFaultTypeRefs(IInterface iface);
	
	/**
	 * get all the parameter types for an interface
	 */
	public Set getParameterTypes(IInterface iface);
	
	/**
	 * get all the parameter types for an interface
	 */
	public Set getParameterTypeRefs(IInterface iface);
	
	
	/**
	 * get all the used types for an interface (from method, fault parameters and fault return types)
	 */
	public Set getUsedTypes(IInterface iface);
	
	/**
	 * get all the fault types for a method
	 */
	public Set getFaultTypes(IMethod method);
	
	/**
	 * get the fault type references for a method
	 * @param method
	 */
	public Set getFaultTypeRefs(IMethod method);
	
	/**
	 * get all the parameter types for an method
	 */
	public Set getParameterTypes(IMethod method);
	
	/**
	 * get all the parameter types for an method
	 */
	public Set getParameterTypeRefs(IMethod method);
	
	/**
	 * get all the used types for a method (method parameter and fault parameter and fault return types)
	 */
	public Set getUsedTypes(IMethod method);
	
	/** 
	 * Recurse the sub-structure of a given type deriving all of the used types.  
	 * @param t
	 * @return a set of IType elements.
	 */
	public Set getUsedTypes(IType t);
	
	
	/**
	 * Get all the referenced decls that are using the given decl and it's children
	 * @param ent
	 */
	public Set getReferencedDecls(ISchemaDecl ent, boolean sourceDecl);
	
	/**
	 * Recurse the sub-strucure of a all the given entities getting all of the referenced
	 * schema decls in one given decl
	 * @param ents
	 * @return a set of types and elements
	 */
	public Set getReferencedDecls(Set ents, boolean sourceDecl);

	/**
	 * get the closure of the declarations for a given interface, failure to get representation
	 * data constitutes and an error.
	 * @param iface
	 */
	public Set getWebServiceDecls(IInterface iface);
	
	/** 
	 * get the xsd schema that has the given entity (thus discarding native)
	 * @param ents
	 */
	public Set getSchemaForDecls(Set ents);
	
	/** 
	 * get the closure of the xsd schemas for the set of declarations
	 * @param ents
	 */
	public Set getSchemaClosure(Set ents);
	
	/** 
	 * get the closure of the widl files for the set of declarations
	 * @param ents
	 */
	public Set getWidlClosure(Set ents);
	
	/**
	 * Get the representation for a given id
	 * @param id
	 * @return  null if the representation doesn't exist.
	 */
	public IRepresentation getRepresentationById(String id);
}
