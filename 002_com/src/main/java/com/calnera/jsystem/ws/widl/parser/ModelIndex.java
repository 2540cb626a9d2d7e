/*
 * Builds lookup indexes over a Model's WIDL files and XSD schemas and answers queries on them: it
 * finds schemas, WIDLs, elements, types, interfaces, services and representations by namespace,
 * QName or id, and it computes sets of related types such as subtypes, fault and parameter types,
 * referenced declarations and import closures. Each index is built from the model's contents the
 * first time a query needs it and is then kept in a field, so later calls read the cached map or
 * set and do not see changes made to the model afterwards. The per-entity lookups all rest on the
 * getAll* unions, which gather members from every WIDL file or every schema. Queries that walk
 * graphs use an ArrayList as an explicit stack instead of recursion.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.ElementRef;
import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IElement;
import com.calnera.jsystem.ws.widl.IEntity;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IReference;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.ISchemaDecl;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.WidlFileRef;
import com.calnera.jsystem.ws.widl.XsdSchemaRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class ModelIndex implements IModelIndex {
   /**
    * Nothing is computed here; each index field stays null until the method that needs it first
    * runs.
    */
   protected ModelIndex(Model model) {
      _model = model;
   }

   /**
    * Groups all schemas by target namespace on the first call. It returns null, not an empty list,
    * for a namespace that has no schemas. Schemas whose target namespace is null are grouped under
    * the null key, which HashMap accepts.
    */
   public List getSchemasFromTargetNamespace(String targetNamespace) {
      if (_targetNamespaceToSchemas == null) {
         _targetNamespaceToSchemas = new HashMap();
         Iterator iter = _model.getXsdSchemas().iterator();
         while (iter.hasNext()) {
            IXsdSchema schema = (IXsdSchema)iter.next();
            String ns = schema.getTargetNamespace();
            List schemas = (List)_targetNamespaceToSchemas.get(ns);
            if (schemas == null) {
               schemas = new ArrayList();
               _targetNamespaceToSchemas.put(ns, schemas);
            }
            schemas.add(schema);
         }
      }

      return (List)_targetNamespaceToSchemas.get(targetNamespace);
   }

   /**
    * Uses the same grouping as getSchemasFromTargetNamespace, applied to WIDL files; an unknown
    * namespace yields null.
    */
   public List getWidlsFromTargetNamespace(String targetNamespace) {
      if (_targetNamespaceToWidls == null) {
         _targetNamespaceToWidls = new HashMap();
         Iterator iter = _model.getWidlFiles().iterator();
         while (iter.hasNext()) {
            IWidlFile widl = (IWidlFile)iter.next();
            String ns = widl.getTargetNamespace();
            List widls = (List)_targetNamespaceToWidls.get(ns);
            if (widls == null) {
               widls = new ArrayList();
               _targetNamespaceToWidls.put(ns, widls);
            }
            widls.add(widl);
         }
      }

      return (List)_targetNamespaceToWidls.get(targetNamespace);
   }

   /**
    * Indexes every element from getAllElements by QName. If two elements share a QName, the later
    * put wins, and which one comes later depends on the iteration order of a HashSet. A QName that
    * is not present returns null.
    */
   public IElement getElementByQName(QName qname) {
      if (_qnameToElement == null) {
         _qnameToElement = new HashMap();
         Iterator iter = getAllElements().iterator();
         while (iter.hasNext()) {
            IElement element = (IElement)iter.next();
            _qnameToElement.put(element.getQName(), element);
         }
      }

      return (IElement)_qnameToElement.get(qname);
   }

   /**
    * Builds the type lookup the same way as getElementByQName, but over getAllTypes, so only types
    * declared in XSD schemas can be found.
    */
   public IType getTypeByQName(QName qname) {
      if (_qnameToType == null) {
         _qnameToType = new HashMap();
         Iterator iter = getAllTypes().iterator();
         while (iter.hasNext()) {
            IType type = (IType)iter.next();
            _qnameToType.put(type.getQName(), type);
         }
      }

      return (IType)_qnameToType.get(qname);
   }

   /**
    * Indexes the interfaces gathered from all WIDL files by QName; a duplicate QName keeps
    * whichever interface was put last.
    */
   public IInterface getInterfaceByQName(QName qname) {
      if (_qnameToInterface == null) {
         _qnameToInterface = new HashMap();
         Iterator iter = getAllInterfaces().iterator();
         while (iter.hasNext()) {
            IInterface iface = (IInterface)iter.next();
            _qnameToInterface.put(iface.getQName(), iface);
         }
      }

      return (IInterface)_qnameToInterface.get(qname);
   }

   /**
    * Indexes the implementations of all WIDL files by QName, built the same way as the interface
    * lookup.
    */
   public IImplementation getServiceByQName(QName qname) {
      if (_qnameToService == null) {
         _qnameToService = new HashMap();
         Iterator iter = getAllServices().iterator();
         while (iter.hasNext()) {
            IImplementation service = (IImplementation)iter.next();
            _qnameToService.put(service.getQName(), service);
         }
      }

      return (IImplementation)_qnameToService.get(qname);
   }

   /**
    * Keys the index by getServiceid rather than QName; services with equal ids overwrite each
    * other, as duplicate QNames do.
    */
   public IImplementation getServiceById(String id) {
      if (_idToService == null) {
         _idToService = new HashMap();
         Iterator iter = getAllServices().iterator();
         while (iter.hasNext()) {
            IImplementation service = (IImplementation)iter.next();
            _idToService.put(service.getServiceid(), service);
         }
      }

      return (IImplementation)_idToService.get(id);
   }

   /**
    * This method is not cached and scans every representation on each call. isAssignableFrom also
    * matches subclasses, so passing a base class returns instances of that class and of all its
    * subclasses. getRepresentationForInterface, by contrast, matches the exact class only.
    */
   public Set getRepresentations(Class clazz) {
      Set reps = new HashSet();
      Iterator iter = getAllRepresentations().iterator();
      while (iter.hasNext()) {
         IRepresentation rep = (IRepresentation)iter.next();
         Class repClass = rep.getClass();
         if (clazz.isAssignableFrom(repClass)) {
            reps.add(rep);
         }
      }
      return reps;
   }

   /**
    * Indexes all representations by getId; an unknown id returns null.
    */
   public IRepresentation getRepresentationById(String id) {
      if (_idToRep == null) {
         _idToRep = new HashMap();
         Iterator iter = getAllRepresentations().iterator();
         while (iter.hasNext()) {
            IRepresentation rep = (IRepresentation)iter.next();
            _idToRep.put(rep.getId(), rep);
         }
      }

      return (IRepresentation)_idToRep.get(id);
   }

   /**
    * Looks up the list keyed exactly by repClass, so representations of a subclass are not found
    * under its superclass. When several representations match, the first in the list is returned,
    * and the list order follows the iteration of getAllRepresentations, which is a HashSet.
    */
   public IRepresentation getRepresentationForInterface(IInterface iface, Class repClass) {
      Map reps = getRepresentationsForInterface(iface);
      if (reps != null) {
         List list = (List)reps.get(repClass);
         if (list != null) {
            return (IRepresentation)list.get(0);
         }
      }
      return null;
   }

   /**
    * On the first call this builds a two-level index: interface, then representation runtime
    * class, then the representations of that class. Representations whose entity is not an
    * interface are ignored here. For a known interface the cached inner map itself is returned, so
    * changes to it persist into later calls. An unknown interface gets a new empty map that is not
    * stored.
    */
   public Map getRepresentationsForInterface(IInterface iface) {
      if (_interfaceToReps == null) {
         _interfaceToReps = new HashMap();
         Iterator iter = getAllRepresentations().iterator();
         while (iter.hasNext()) {
            IRepresentation rep = (IRepresentation)iter.next();
            IEntity entity = rep.getEntity();
            if (entity instanceof IInterface) {
               IInterface ifc = (IInterface)entity;
               if (ifc == null)
                  continue;

               Map map = (Map)_interfaceToReps.get(ifc);
               if (map == null) {
                  map = new HashMap();
                  _interfaceToReps.put(ifc, map);
               }

               // Keyed by getClass(), the concrete runtime class, not by any interface that class
               // implements.
               List list = (List)map.get(rep.getClass());
               if (list == null) {
                  list = new ArrayList();
                  map.put(rep.getClass(), list);
               }

               list.add(rep);
            }
         }
      }

      Map map = (Map)_interfaceToReps.get(iface);
      if (map == null) {
         map = new HashMap();
      }
      return map;
   }

   /**
    * Works like getRepresentationForInterface: exact class match and first entry of the list, over
    * the service index.
    */
   public IRepresentation getRepresentationForService(IImplementation service, Class repClass) {
      Map reps = getRepresentationsForService(service);
      if (reps != null) {
         List list = (List)reps.get(repClass);
         if (list != null) {
            return (IRepresentation)list.get(0);
         }
      }
      return null;
   }

   /**
    * Builds the same two-level index as getRepresentationsForInterface, but only for
    * representations whose entity is an IImplementation.
    */
   public Map getRepresentationsForService(IImplementation service) {
      if (_serviceToReps == null) {
         _serviceToReps = new HashMap();
         Iterator iter = getAllRepresentations().iterator();
         while (iter.hasNext()) {
            IRepresentation rep = (IRepresentation)iter.next();
            IEntity entity = rep.getEntity();
            if (entity instanceof IImplementation) {
               IImplementation srv = (IImplementation)entity;
               if (srv == null)
                  continue;

               Map map = (Map)_serviceToReps.get(srv);
               if (map == null) {
                  map = new HashMap();
                  _serviceToReps.put(srv, map);
               }

               List list = (List)map.get(rep.getClass());
               if (list == null) {
                  list = new ArrayList();
                  map.put(rep.getClass(), list);
               }

               list.add(rep);
            }
         }
      }

      Map map = (Map)_serviceToReps.get(service);
      if (map == null) {
         map = new HashMap();
      }
      return map;
   }

   /**
    * Works like getRepresentationForInterface, over the type index.
    */
   public IRepresentation getRepresentationForType(IType type, Class repClass) {
      Map reps = getRepresentationsForType(type);
      if (reps != null) {
         List list = (List)reps.get(repClass);
         if (list != null) {
            return (IRepresentation)list.get(0);
         }
      }
      return null;
   }

   /**
    * Builds the same two-level index as for interfaces, but only for representations whose entity
    * is an IType.
    */
   public Map getRepresentationsForType(IType type) {
      if (_typeToReps == null) {
         _typeToReps = new HashMap();
         Iterator iter = getAllRepresentations().iterator();
         while (iter.hasNext()) {
            IRepresentation rep = (IRepresentation)iter.next();
            IEntity entity = rep.getEntity();
            if (entity instanceof IType) {
               IType tpe = (IType)entity;
               if (tpe == null)
                  continue;

               Map map = (Map)_typeToReps.get(tpe);
               if (map == null) {
                  map = new HashMap();
                  _typeToReps.put(tpe, map);
               }

               List list = (List)map.get(rep.getClass());
               if (list == null) {
                  list = new ArrayList();
                  map.put(rep.getClass(), list);
               }

               list.add(rep);
            }
         }
      }

      Map map = (Map)_typeToReps.get(type);
      if (map == null) {
         map = new HashMap();
      }
      return map;
   }

   /**
    * The first call indexes each type under its resolved parent, which maps a parent to its direct
    * subtypes; types whose parent ref is absent or does not resolve are left out. Non-recursive
    * mode returns only the direct subtypes, without the type itself, and hands back the cached set
    * when there is one. Recursive mode returns the type plus every descendant. Example: if B
    * extends A and C extends B, getDerivedTypes(A, false) is {B} and getDerivedTypes(A, true) is
    * {A, B, C}.
    */
   public Set getDerivedTypes(IType type, boolean recursive) {
      if (_typeToDerivedTypes == null) {
         _typeToDerivedTypes = new HashMap();
         Iterator iter = getAllTypes().iterator();
         while (iter.hasNext()) {
            IType tpe = (IType)iter.next();
            TypeRef parent = tpe.getParentType();
            if (parent != null) {
               IType ptpe = parent.resolve();
               if (ptpe != null) {
                  Set derived = (Set)_typeToDerivedTypes.get(ptpe);
                  if (derived == null) {
                     derived = new HashSet();
                     _typeToDerivedTypes.put(ptpe, derived);
                  }
                  derived.add(tpe);
               }
            }
         }
      }

      Set derived = null;
      if (recursive) {
         derived = new HashSet();
         // Seeding the result with the type itself makes the recursive result always contain it.
         derived.add(type);
         // Holds the types whose subtypes are still to be collected; popping from the end avoids
         // shifting the list.
         List avoidRecursion = new ArrayList();
         Utils.addAll(avoidRecursion, getDerivedTypes(type, false));

         while (avoidRecursion.size() > 0) {
            IType tpe = (IType)avoidRecursion.remove(avoidRecursion.size() -1);
            derived.add(tpe);
            Utils.addAll(avoidRecursion, getDerivedTypes(tpe, false));
         }
      }
      else {
         derived = (Set)_typeToDerivedTypes.get(type);
      }
      // Covers a type with no subtypes in non-recursive mode, so callers never get null.
      if (derived == null) {
         derived = new HashSet();
      }
      return derived;
   }

   /**
    * Collects the fault types of all interfaces once. The null check comes after this build, so
    * even isFaultType(null) fills the cache before returning false.
    */
   public boolean isFaultType(IType type) {
      if (_faults == null) {
         _faults = new HashSet();
         Iterator iter = getAllInterfaces().iterator();
         while (iter.hasNext()) {
            IInterface ifc = (IInterface)iter.next();
            _faults.addAll(getFaultTypes(ifc));
         }
      }
      
      if (type == null)
         return false;
      
      return _faults.contains(type);
   }

   /**
    * Groups services by the interface their reference resolves to, and skips services whose
    * interface does not resolve. An unknown interface gets a new empty set; a known one gets the
    * cached set itself.
    */
   public Set getServices(IInterface iface) {
      if (_interfaceToService == null) {
         _interfaceToService = new HashMap();
         Iterator iter = getAllServices().iterator();
         while (iter.hasNext()) {
            IImplementation svc = (IImplementation)iter.next();
            IInterface ifc = svc.getInterface().resolve();
            if (ifc == null)
               continue;
            Set impls = (Set)_interfaceToService.get(ifc);
            if (impls == null) {
               impls = new HashSet();
               _interfaceToService.put(ifc, impls);
            }
            impls.add(svc);
         }
      }
      Set impls = (Set) _interfaceToService.get(iface);
      if (impls == null) {
         impls = new HashSet();
      }
      return impls;
   }

   /**
    * Returns the union of interfaces over all WIDL files. The returned set is the cache itself, so
    * anything a caller adds to it changes what later index builds see.
    */
   public Set getAllInterfaces() {
      if (_allInterfaces == null) {
         _allInterfaces = new HashSet();
         Iterator iter = _model.getWidlFiles().iterator();
         while (iter.hasNext()) {
            IWidlFile widl = (IWidlFile)iter.next();
            Utils.addAll(_allInterfaces, widl.getInterfaces());
         }
      }
      return _allInterfaces;
   }

   /**
    * Returns the union of representations over all WIDL files, cached and returned directly like
    * getAllInterfaces.
    */
   public Set getAllRepresentations() {
      if (_allRepresentations == null) {
         _allRepresentations = new HashSet();
         Iterator iter = _model.getWidlFiles().iterator();
         while (iter.hasNext()) {
            IWidlFile widl = (IWidlFile)iter.next();
            Utils.addAll(_allRepresentations, widl.getRepresentations());
         }
      }
      return _allRepresentations;
   }

   /**
    * Returns the union of implementations over all WIDL files, cached and returned directly.
    */
   public Set getAllServices() {
      if (_allServices == null) {
         _allServices = new HashSet();
         Iterator iter = _model.getWidlFiles().iterator();
         while (iter.hasNext()) {
            IWidlFile widl = (IWidlFile)iter.next();
            Utils.addAll(_allServices, widl.getImplementations());
         }
      }
      return _allServices;
   }

   /**
    * Takes types from the XSD schemas, not from the WIDL files; the union is cached and returned
    * directly.
    */
   public Set getAllTypes() {
      if (_allTypes == null) {
         _allTypes = new HashSet();
         Iterator iter = _model.getXsdSchemas().iterator();
         while (iter.hasNext()) {
            IXsdSchema schema = (IXsdSchema)iter.next();
            Utils.addAll(_allTypes, schema.getTypes());
         }
      }
      return _allTypes;
   }

   /**
    * Takes elements from the XSD schemas; the union is cached and returned directly.
    */
   public Set getAllElements() {
      if (_allElements == null) {
         _allElements = new HashSet();
         Iterator iter = _model.getXsdSchemas().iterator();
         while (iter.hasNext()) {
            IXsdSchema schema = (IXsdSchema)iter.next();
            Utils.addAll(_allElements, schema.getElements());
         }
      }
      return _allElements;
   }

   /**
    * Returns the resolved fault types across all of the interface's methods. Faults whose type ref
    * is null or does not resolve add nothing.
    */
   public Set getFaultTypes(IInterface iface) {
      HashSet faultTypes = new HashSet();
      List methods = iface.getMethods();
      for (int i = 0, li = methods.size(); i < li; i++) {
         IMethod method = (IMethod)methods.get(i);
         Utils.addAll(faultTypes, getFaultTypes(method));
      }
      return faultTypes;
   }

   /**
    * Builds the same union from the TypeRef objects, so unresolved references are kept; duplicates
    * collapse only as far as TypeRef equality allows.
    */
   public Set getFaultTypeRefs(IInterface iface) {
      HashSet faultTypes = new HashSet();
      List methods = iface.getMethods();
      for (int i = 0, li = methods.size(); i < li; i++) {
         IMethod method = (IMethod)methods.get(i);
         Utils.addAll(faultTypes, getFaultTypeRefs(method));
      }
      return faultTypes;
   }

   /**
    * Returns the resolved IN and OUT parameter types across all methods, dropping refs that do not
    * resolve.
    */
   public Set getParameterTypes(IInterface iface) {
      HashSet parameterTypes = new HashSet();
      List methods = iface.getMethods();
      for (int i = 0, li = methods.size(); i < li; i++) {
         IMethod method = (IMethod)methods.get(i);
         Utils.addAll(parameterTypes, getParameterTypes(method));
      }
      return parameterTypes;
   }

   /**
    * Returns the parameter TypeRefs across all methods, keeping refs that do not resolve.
    */
   public Set getParameterTypeRefs(IInterface iface) {
      HashSet parameterTypes = new HashSet();
      List methods = iface.getMethods();
      for (int i = 0, li = methods.size(); i < li; i++) {
         IMethod method = (IMethod)methods.get(i);
         Utils.addAll(parameterTypes, getParameterTypeRefs(method));
      }
      return parameterTypes;
   }

   /**
    * Returns only the direct field types of the bean; fields whose type does not resolve are
    * skipped.
    */
   public Set getFieldTypes(IBeanType tpe) {
      Set types = new HashSet();
      IField fields[] = tpe.getFields();
      for (int i = 0; i < fields.length; i++) {
         IType ftpe = fields[i].getType().resolve();
         if (ftpe != null) {
            types.add(ftpe);
         }
      }
      return types;
   }

   /**
    * Computes the transitive closure of the types reachable from tpe through bean fields and array
    * element types, including tpe itself. Removing the already seen types before pushing means
    * each type is expanded at most once, so cyclic bean references still end. Example: for a bean
    * Order with an Item-array field, where Item has a string field, the walk yields Order, the
    * array type, Item and the string type.
    */
   public Set getUsedTypes(IType tpe) {
      Set set = new HashSet();
      List lst = new ArrayList();
      set.add(tpe);
      lst.add(tpe);
      while (lst.size() > 0) {
         IType currentType = (IType)lst.remove(lst.size() -1);
         if (currentType instanceof IBeanType) {
            Set fields = getFieldTypes((IBeanType)currentType);
            // Drops the types already visited, so only new ones are recorded and pushed.
            fields.removeAll(set);
            set.addAll(fields);
            Utils.addAll(lst, fields);
         }
         else if (currentType instanceof IArrayType) {
            IArrayType arrayType = (IArrayType)currentType;
            // For an array, only the element type of its field is followed; an element type that
            // does not resolve ends that branch.
            IType elementType = arrayType.getField().getType().resolve();
            if ((elementType != null) && !set.contains(elementType)) {
               set.add(elementType);
               lst.add(elementType);
            }
         }
         else {
            set.add(currentType);
         }
      }
      return set;
   }

   /**
    * Returns the direct parameter and fault types only; it does not follow bean fields the way
    * getUsedTypes(IType) does.
    */
   public Set getUsedTypes(IInterface iface) {
      HashSet usedTypes = new HashSet();
      Utils.addAll(usedTypes, getParameterTypes(iface));
      Utils.addAll(usedTypes, getFaultTypes(iface));
      return usedTypes;
   }

   /**
    * Resolves each ref from getFaultTypeRefs and drops the ones that do not resolve.
    */
   public Set getFaultTypes(IMethod method) {
      Set faultTypes = new HashSet();
      Iterator iter = getFaultTypeRefs(method).iterator();
      while (iter.hasNext()) {
         TypeRef typeRef = (TypeRef)iter.next();
         IType tpe = typeRef.resolve();
         if (tpe != null) {
            faultTypes.add(tpe);
         }
      }
      return faultTypes;
   }

   /**
    * Collects the type refs of the method's faults; faults with no type ref are skipped.
    */
   public Set getFaultTypeRefs(IMethod method) {
      Set faultTypes = new HashSet();
      Iterator iter = method.getFaults().iterator();
      while (iter.hasNext()) {
         IFault fault = (IFault)iter.next();
         TypeRef typeRef = fault.getType();
         if (typeRef != null) {
            faultTypes.add(typeRef);
         }
      }
      return faultTypes;
   }

   /**
    * Resolves each ref from getParameterTypeRefs and drops the ones that do not resolve.
    */
   public Set getParameterTypes(IMethod method) {
      Set parameterTypes = new HashSet();
      Iterator iter = getParameterTypeRefs(method).iterator();
      while (iter.hasNext()) {
         TypeRef typeRef = (TypeRef)iter.next();
         IType tpe = typeRef.resolve();
         if (tpe != null) {
            parameterTypes.add(tpe);
         }
      }
      return parameterTypes;
   }

   /**
    * Gathers the refs of IN parameters and then OUT parameters; only these two directions are
    * queried. Parameters with no type ref are skipped, and equal refs collapse in the set.
    */
   public Set getParameterTypeRefs(IMethod method) {
      Set parameterTypes = new HashSet();
      List inParams = method.getParameters(IParameter.Direction.IN);
      for (int i = 0, li = inParams.size(); i < li; i++) {
         IParameter parameter = (IParameter)inParams.get(i);
         TypeRef typeRef = parameter.getType();
         if (typeRef != null) {
            parameterTypes.add(typeRef);
         }
      }

      List outParams = method.getParameters(IParameter.Direction.OUT);
      for (int i = 0, li = outParams.size(); i < li; i++) {
         IParameter parameter = (IParameter)outParams.get(i);
         TypeRef typeRef = parameter.getType();
         if (typeRef != null) {
            parameterTypes.add(typeRef);
         }
      }

      return parameterTypes;
   }

   /**
    * Returns the direct parameter and fault types of one method, without following fields.
    */
   public Set getUsedTypes(IMethod method) {
      HashSet usedTypes = new HashSet();
      Utils.addAll(usedTypes, getParameterTypes(method));
      Utils.addAll(usedTypes, getFaultTypes(method));
      return usedTypes;
   }

   /**
    * Returns the union of getDerivedTypes over each type. With recursive true each input type is
    * itself part of the result; with false only the subtypes are.
    */
   public Set getDerivedTypes(Set types, boolean recursive) {
      HashSet derived = new HashSet();
      Iterator iter = types.iterator();
      while (iter.hasNext()) {
         IType tpe = (IType)iter.next();
         Utils.addAll(derived, getDerivedTypes(tpe, recursive));
      }
      return derived;
   }

   /**
    * Starting from decl, collects the types and elements it references; decl itself is always in
    * the result. With recursive false only direct references are added, because nothing new is
    * pushed. With true the walk continues through every resolved reference. A reference that is
    * not a TypeRef is treated as an ElementRef, so a reference of any other kind fails the cast.
    * References that do not resolve are skipped, and the seen check stops cycles.
    */
   public Set getReferencedDecls(ISchemaDecl decl, boolean recursive) {
      Set set = new HashSet();
      List lst = new ArrayList();
      lst.add(decl);
      set.add(decl);
      while (lst.size() > 0) {
         ISchemaDecl currentType = (ISchemaDecl)lst.remove(lst.size()-1);
         Set references = currentType.getReferences();
         Iterator iter = references.iterator();
         while (iter.hasNext()) {
            IReference reference = (IReference)iter.next();
            if (reference instanceof TypeRef) {
               IType tpe = ((TypeRef)reference).resolve();
               if ((tpe != null) && !set.contains(tpe)) {
                  set.add(tpe);
                  if (recursive) {
                     lst.add(tpe);
                  }
               }
            }
            else {
               IElement element = ((ElementRef)reference).resolve();
               if ((element != null) && !set.contains(element)) {
                  set.add(element);
                  if (recursive) {
                     lst.add(element);
                  }
               }
            }
         }
      }
      return set;
   }

   /**
    * Returns the union of getReferencedDecls over each member; every member of the set must be an
    * ISchemaDecl.
    */
   public Set getReferencedDecls(Set types, boolean recursive) {
      HashSet derived = new HashSet();
      Iterator iter = types.iterator();
      while (iter.hasNext()) {
         ISchemaDecl decl = (ISchemaDecl)iter.next();
         Utils.addAll(derived, getReferencedDecls(decl, recursive));
      }
      return derived;
   }

   /**
    * Starts from the interface's resolved parameter types and grows the set until it is stable.
    * Each round takes the recursive reference closure, then adds all subtypes of the types in it,
    * keeping non-type declarations such as elements. Example: parameter A references B, and C
    * extends B and references D. Round one gives {A, B} and then {A, B, C}; round two gives {A, B,
    * C, D} both times and stops. Fault types are added afterwards and are not expanded.
    */
   public Set getWebServiceDecls(IInterface ifc) {
      Set parameterTypes = getParameterTypes(ifc);
      Set referencedDecls = null;

      // Expand with referenced and derived declarations until nothing new is found
      while (true) {
         referencedDecls = getReferencedDecls(parameterTypes, true);
         Set others = new HashSet();
         Set types = new HashSet();
         Iterator iter = referencedDecls.iterator();
         while (iter.hasNext()) {
            // Every declaration in the closure must be a SchemaDecl for this cast to succeed.
            SchemaDecl decl = (SchemaDecl)iter.next();
            if (decl instanceof IType) {
               types.add(decl);
            }
            else {
               others.add(decl);
            }
         }

         parameterTypes = getDerivedTypes(types, true);
         Utils.addAll(parameterTypes, others);
         // Both steps keep their inputs, so the set only grows, and with a finite model this
         // equality is eventually reached.
         if (referencedDecls.equals(parameterTypes))
            break;
      }

      Utils.addAll(parameterTypes, getFaultTypes(ifc));
      return parameterTypes;
   }

   /**
    * Maps each declaration to its owning schema; several declarations from one schema give a
    * single entry. Every member must be a SchemaDecl.
    */
   public Set getSchemaForDecls(Set decls) {
      Set schemas = new HashSet();
      Iterator iter = decls.iterator();
      while (iter.hasNext()) {
         SchemaDecl decl = (SchemaDecl)iter.next();
         schemas.add(decl.getSchema());
      }
      return schemas;
   }

   /**
    * Computes the transitive closure over imports and includes. The input may mix IXsdSchema
    * objects and XsdSchemaRef values; refs are resolved when popped, and ones that do not resolve
    * are dropped. The visited check stops cycles: if A imports B and B includes A, the result is
    * {A, B}.
    */
   public Set getSchemaClosure(Set schemas) {
      Set set = new HashSet();
      List lst = new ArrayList();
      Utils.addAll(lst, schemas);
      while (lst.size() > 0) {
         IXsdSchema schema = null;
         Object obj = lst.remove(lst.size()-1);
         
         if (obj instanceof XsdSchemaRef) {
           schema = ((XsdSchemaRef)obj).resolve();
         }
         else {
           schema = (IXsdSchema)obj;
         }
         
         // Skipping schemas that were already added keeps each schema expanded once.
         if ((schema == null) || set.contains(schema)) {
            continue;
         }

         set.add(schema);

         Iterator iter = schema.getImportedSchemas().iterator();
         while (iter.hasNext()) {
            XsdSchemaRef impRef = (XsdSchemaRef)iter.next();
            IXsdSchema imported = impRef.resolve();
            if (imported != null) {
               lst.add(imported);
            }
         }

         iter = schema.getIncludedSchemas().iterator();
         while (iter.hasNext()) {
            XsdSchemaRef incRef = (XsdSchemaRef)iter.next();
            IXsdSchema included = incRef.resolve();
            if (included != null) {
               lst.add(included);
            }
         }
      }
      return set;
   }

   /**
    * Walks WIDL files the same way getSchemaClosure walks schemas, following imports only; the
    * input may mix IWidlFile and WidlFileRef values.
    */
   public Set getWidlClosure(Set widls) {
      Set set = new HashSet();
      List lst = new ArrayList();
      Utils.addAll(lst, widls);
      while (lst.size() > 0) {
         IWidlFile widl = null;
         Object obj = lst.remove(lst.size()-1);
         
         if (obj instanceof WidlFileRef) {
           widl = ((WidlFileRef)obj).resolve();
         }
         else {
           widl = (IWidlFile)obj;
         }
         
         if ((widl == null) || set.contains(widl)) {
            continue;
         }

         set.add(widl);

         Iterator iter = widl.getImportedWidls().iterator();
         while (iter.hasNext()) {
            WidlFileRef sref = (WidlFileRef)iter.next();
            IWidlFile imported = sref.resolve();
            if (imported != null) {
               lst.add(imported);
            }
         }
      }
      return set;
   }

   /**
    * The source of all WIDL files and XSD schemas the indexes are built from.
    */
   protected Model _model;
   /**
    * The lookup caches below are built lazily; null means not built yet.
    */
   protected Map _qnameToType;
   protected Map _qnameToElement;
   protected Map _qnameToService;
   protected Map _idToService;
   protected Map _idToRep;
   protected Map _qnameToInterface;
   protected Map _targetNamespaceToSchemas;
   protected Map _nameToSchemas;
   protected Map _targetNamespaceToWidls;
   protected Map _nameToWidls;
   /**
    * Maps an entity to a map from representation runtime class to the list of representations of
    * that class; the two fields that follow use the same shape.
    */
   protected Map _typeToReps;
   protected Map _interfaceToReps;
   protected Map _serviceToReps;
   /**
    * Holds the resolved fault types of every interface, filled by isFaultType.
    */
   protected Set _faults;
   /**
    * Maps a resolved parent type to its direct subtypes.
    */
   protected Map _typeToDerivedTypes;
   protected Map _interfaceToService;
   protected Set _allServices;
   protected Set _allInterfaces;
   protected Set _allRepresentations;
   protected Set _allTypes;
   protected Set _allElements;
}
