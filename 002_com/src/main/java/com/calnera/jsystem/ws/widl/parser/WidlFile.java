/*
 * Holds one WIDL description file in the model, with its implementations, interfaces,
 * representations, and its imports of XSD schemas and other WIDL files. load clears every list,
 * finds the resource by name and parses it with the inner EventHandler. The handler builds
 * entities through the add methods with model events muted, records each one's source position,
 * and loads newly met imports into the model during the parse. Lookups such as findType,
 * findInterface and findImplementation search this file first and then recurse through resolvable
 * imported WIDL files. save writes the structure back as XML, saveState and restoreState support
 * undo, and validate reports the stored load errors plus duplicate imports and bad file names.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.impl.PrefixMap;
import com.calnera.jsystem.ws.utils.IFilter;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IEntity;
import com.calnera.jsystem.ws.widl.IFault;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.Scope;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.WidlFileRef;
import com.calnera.jsystem.ws.widl.XsdSchemaRef;
import com.calnera.jsystem.ws.widl.java.IJavaDeserializer;
import com.calnera.jsystem.ws.widl.java.IJavaHolder;
import com.calnera.jsystem.ws.widl.java.IJavaImplementation;
import com.calnera.jsystem.ws.widl.java.IJavaInterface;
import com.calnera.jsystem.ws.widl.java.IJavaSerializer;
import com.calnera.jsystem.ws.widl.java.IJavaType;
import com.calnera.jsystem.xml.IWriter;
import com.calnera.jsystem.xml.SAXReader;
import com.calnera.jsystem.xml.ValidationType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * All list fields are raw; the casts in each method fix their element types. The entity lists hold
 * implementations, interfaces and representations, _importedSchemas holds XsdSchemaRef and
 * _importedWidls holds WidlFileRef.
 */
public class WidlFile implements IWidlFile
{

  /** The trace monitor */
  protected CATIMonitor _monitor = CATMonitorManager.get("webservices");

  //__________________________________________________________________________________
  //
  // Constants
  //__________________________________________________________________________________

  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  /**
   * The parser matches each start and end tag by building a QName from its namespace URI and local
   * name and comparing it with these constants. A tag in any other namespace falls through every
   * branch unless a representation parser is active.
   */
  private static final QName EL_ENTITIES = new QName("urn:com:lanvebex:widl", "entities");
  private static final QName EL_SCHEMA_IMPORT = new QName("urn:com:lanvebex:widl", "schemaImport");
  private static final QName EL_DOCUMENTATION = new QName("urn:com:lanvebex:widl", "documentation");
  private static final QName EL_INTERFACE = new QName("urn:com:lanvebex:widl", "interface");
  private static final QName EL_METHOD = new QName("urn:com:lanvebex:widl", "method");
  private static final QName EL_PARAM = new QName("urn:com:lanvebex:widl", "param");
  private static final QName EL_FAULT = new QName("urn:com:lanvebex:widl", "fault");
  private static final QName EL_IMPLEMENTATION = new QName("urn:com:lanvebex:widl", "implementation");
  private static final QName EL_IMPORT = new QName("urn:com:lanvebex:widl", "import");
  public static final QName EL_REPRESENTATION = new QName("urn:com:lanvebex:widl", "representation");
  private static final QName EL_PACKAGING = new QName("urn:com:lanvebex:widl", "packaging");
  private static final QName EL_DESCRIPTION = new QName("urn:com:lanvebex:widl", "description");
  /**
   * save writes these plural wrapper elements, but the handler has no branch for them, so on load
   * only their children take effect.
   */
  private static final QName EL_INTERFACES = new QName("urn:com:lanvebex:widl", "interfaces");
  private static final QName EL_IMPLEMENTATIONS = new QName("urn:com:lanvebex:widl", "implementations");
  private static final QName EL_REPRESENTATIONS = new QName("urn:com:lanvebex:widl", "representations");
  private static final QName EL_SCHEMA_IMPORTS = new QName("urn:com:lanvebex:widl", "schemaImports");
  private static final QName EL_IMPORTS = new QName("urn:com:lanvebex:widl", "imports");
   
  /**
   * Attribute names without a namespace, read with Attributes.getValue by qualified name; only the
   * representation's xsi:type is read by namespace URI.
   */
  private static final String AT_NAME = "name";
  private static final String AT_TARGET_NAMESPACE = "targetNamespace";
  private static final String AT_TYPE = "type";
  private static final String AT_DIRECTION = "direction";
  private static final String AT_LOCATION = "location";
  private static final String AT_IMPLEMENTS = "implements";
  private static final String AT_SERVICEID = "serviceid";
  private static final String AT_NILLABLE = "nillable";
  private static final String AT_DEPRECATED = "deprecated";
  private static final String AT_SCOPE = "scope";

  //__________________________________________________________________________________
  //
  // Attributes
  //__________________________________________________________________________________

  private Model _model;
  /**
   * Resource name used to look the file up through the model's resource loader, and the base
   * against which WIDL import locations are made relative.
   */
  private String _name;
  /**
   * Set only by load; it is null before load or when the loader has no such file, and toString
   * then shows the name instead.
   */
  private IResource _resource;
  /**
   * Parsing the entities element overwrites this with that element's attribute, which is null when
   * the attribute is absent; namespace comparisons in the find methods then never match.
   */
  private String _targetNamespace;
  private List _implementations;
  private List _interfaces;
  private List _representations;
  /**
   * getImplementations and getInterfaces hand out copies, but getImportedSchemas and
   * getImportedWidls return these live lists.
   */
  private List _importedSchemas;
  private List _importedWidls;
  /**
   * Replaced by each new EventHandler, so it holds the bindings from the last parse; getReference
   * needs it and would fail before any load has created a handler.
   */
  private PrefixMap _prefixMap;
  /**
   * Maps each model object to a snapshot of the parser position taken when it was created, so
   * problems found later can point at its source line.
   */
  private Map _modelObjectToLocator;
  /**
   * Errors from the last load, cleared when the next load starts and copied into the result of
   * validate.
   */
  private List _errors;
  /**
   * The parser's live locator; its values move as SAX advances, which is why keepLocation copies
   * it instead of storing it.
   */
  private Locator _locator;

  //__________________________________________________________________________________
  //
  // Construction
  //__________________________________________________________________________________

  public WidlFile(Model model, String name)
  {
    _model = model;
    _name = name;
    _implementations = new ArrayList();
    _interfaces = new ArrayList();
    _representations = new ArrayList();
    _importedSchemas = new ArrayList();
    _importedWidls = new ArrayList();
    _modelObjectToLocator = new HashMap();
    _errors = new ArrayList();
    // Default target namespace for a file built in memory; load replaces it with the value from
    // the entities element.
    _targetNamespace = "urn:foo:bar";
  }

  //__________________________________________________________________________________
  //
  // Cloning and State Restoration
  //__________________________________________________________________________________

  public WidlFile(WidlFile clone)
  {
    // Shallow copy used as a memento: each list and map is new but shares its elements with the
    // source, and the prefix map and locator are shared outright.
    _model = clone._model;
    // Goes through setName, so the model is told of a change whenever Utils.equals finds the
    // still-null name different from the source's.
    setName(clone._name);
    _resource = clone._resource;
    _implementations = new ArrayList(clone._implementations);
    _interfaces = new ArrayList(clone._interfaces);
    _representations = new ArrayList(clone._representations);
    _importedSchemas = new ArrayList(clone._importedSchemas);
    _importedWidls = new ArrayList(clone._importedWidls);
    _modelObjectToLocator = new HashMap(clone._modelObjectToLocator);
    _errors = new ArrayList(clone._errors);
    _targetNamespace = clone._targetNamespace;
    _prefixMap = clone._prefixMap;
    _locator = clone._locator;
  }

  public void restoreState(Object memento)
  {
    // The memento must be a WidlFile made by saveState; any other object throws
    // ClassCastException.
    WidlFile other = (WidlFile) memento;
    _model = other._model;
    setName(other._name);
    _resource = other._resource;

    // Each entity list keeps its old contents so the model's generateEvents can compare them with
    // the restored copy and tell listeners of the difference.
    List oldList = _implementations;
    _implementations = new ArrayList(other._implementations);
    _model.generateEvents(oldList, _implementations);

    oldList = _interfaces;
    _interfaces = new ArrayList(other._interfaces);
    _model.generateEvents(oldList, _interfaces);

    oldList = _representations;
    _representations = new ArrayList(other._representations);
    _model.generateEvents(oldList, _representations);

    // The import lists hold refs rather than entities, so a difference found by List.equals fires
    // one change event on this file.
    boolean sameList = _importedSchemas.equals(other._importedSchemas);
    _importedSchemas = new ArrayList(other._importedSchemas);
    if (!sameList)
      _model.fireModelObjectChanged(this);

    sameList = _importedWidls.equals(other._importedWidls);
    _importedWidls = new ArrayList(other._importedWidls);
    if (!sameList)
      _model.fireModelObjectChanged(this);

    _modelObjectToLocator = new HashMap(other._modelObjectToLocator);
    _errors = new ArrayList(other._errors);
    // setTargetNamespace fires a change only when the restored value differs.
    setTargetNamespace(other._targetNamespace);
    _prefixMap = other._prefixMap;
    _locator = other._locator;
  }

  /**
   * Returns a shallow copy; restoreState later copies its contents back in.
   */
  public Object saveState()
  {
    return new WidlFile(this);
  }

  //__________________________________________________________________________________
  //
  // Public methods
  //__________________________________________________________________________________

  public IXsdSchema getSchema()
  {
    // For IWidlFile objects, always return null
    return null;
  }

  public IWidlFile getWidlFile()
  {
    return this;
  }

  public IResource getResource()
  {
    return _resource;
  }

  public String getName()
  {
    return _name;
  }

  /**
   * Fires a model change only when the name differs, so setting the same name again is silent.
   */
  public void setName(String name)
  {
    if (!Utils.equals(this._name, name))
    {
      _name = name;
      _model.fireModelObjectChanged(this);
    }
  }

  public String getTargetNamespace()
  {
    return _targetNamespace;
  }

  public void setTargetNamespace(String targetNamespace)
  {
    if (!Utils.equals(this._targetNamespace, targetNamespace))
    {
      _targetNamespace = targetNamespace;
      _model.fireModelObjectChanged(this);
    }
  }

  /**
   * Returns a copy, so changing the result does not change this file; use addImplementation and
   * removeImplementation to change it.
   */
  public List getImplementations()
  {
    return new ArrayList(_implementations);
  }

  /**
   * Collects this file's implementations and then, recursively, those of each resolvable imported
   * WIDL. The HashSet drops an object reached by more than one import path, and refs that do not
   * resolve are skipped.
   */
  public Set getImportedImplementations()
  {
    HashSet result = new HashSet();
    Utils.addAll(result, _implementations);
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
        Utils.addAll(result, resolved.getImportedImplementations());
    }
    return result;
  }

  /**
   * Linear search on exact name that returns the first match or null; a null name throws
   * NullPointerException.
   */
  public IImplementation getImplementationByName(String name)
  {
    int count = _implementations.size();
    for (int i=0; i < count; i++)
    {
      IImplementation impl = (IImplementation)_implementations.get(i);
      if (name.equals(impl.getName()))
      {
        return impl;
      }
    }
    return null;
  }

  /**
   * Looks in this file only when the namespace equals its target namespace, then asks each
   * resolvable import in order, depth first, and the first hit wins. Example: with this file at
   * urn:b, a request for {urn:a}Impl skips the local list and goes straight to the imports.
   */
  public IImplementation findImplementation(QName implName)
  {
    IImplementation result = null;
    
    if (implName.getNamespaceURI().equals(_targetNamespace))
    {
      result = getImplementationByName(implName.getLocalPart());
      if (result != null)
        return result;
    }
    
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
      {
        result = resolved.findImplementation(implName);
        if (result != null)
          return result;
      }
    }

    return result;
  }

  /**
   * Fires a created event at once; the parser mutes events around this call and fires its own
   * event once the implementation is filled in.
   */
  public IImplementation addImplementation(String name)
  {
    IImplementation impl = new Implementation(this, name);
    _implementations.add(impl);
    _model.fireModelObjectCreated(impl);
    return impl;
  }

  /**
   * Fires a removed event only when the object was actually in the list.
   */
  public void removeImplementation(IImplementation implementation)
  {
    if (_implementations.remove(implementation))
      _model.fireModelObjectRemoved(implementation);
  }

  public List getInterfaces()
  {
    return new ArrayList(_interfaces);
  }

  /**
   * Same recursive collection as getImportedImplementations, for interfaces.
   */
  public Set getImportedInterfaces()
  {
    HashSet result = new HashSet();
    Utils.addAll(result, _interfaces);
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
        Utils.addAll(result, resolved.getImportedInterfaces());
    }
    return result;
  }

  /**
   * Returns the first interface whose name equals the argument, or null; a null name throws
   * NullPointerException.
   */
  public IInterface getInterfaceByName(String name)
  {
    int count = _interfaces.size();
    for (int i=0; i < count; i++)
    {
      IInterface iface = (IInterface)_interfaces.get(i);
      if (name.equals(iface.getName()))
      {
        return iface;
      }
    }
    return null;
  }

  /**
   * Same search order as findImplementation: the local list only for a matching namespace, then
   * the imported WIDL files in order.
   */
  public IInterface findInterface(QName ifaceName)
  {
    IInterface result = null;
    
    // Check interfaces in this file
    if (ifaceName.getNamespaceURI().equals(_targetNamespace))
    {
      result = getInterfaceByName(ifaceName.getLocalPart());
      if (result != null)
        return result;
    }

    // Check imported widl files
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
      {
        result = resolved.findInterface(ifaceName);
        if (result != null)
          return result;
      }
    }

    return result;
  }

  /**
   * New interfaces start PUBLIC; when parsing, the scope read from the file replaces this
   * afterwards.
   */
  public IInterface addInterface(String name)
  {
    IInterface iface = new Interface(this, name, Scope.PUBLIC);
    _interfaces.add(iface);
    _model.fireModelObjectCreated(iface);
    return iface;
  }

  public void removeInterface(IInterface iface)
  {
    if (_interfaces.remove(iface))
      _model.fireModelObjectRemoved(iface);
  }

  /**
   * Matches on the representation id, not a name, and returns the first match or null.
   */
  public IRepresentation getRepresentationById(String repId)
  {
    int count = _representations.size();
    for (int i=0; i < count; i++)
    {
      IRepresentation rep = (IRepresentation)_representations.get(i);
      if (repId.equals(rep.getId()))
      {
        return rep;
      }
    }
    return null;
  }

  /**
   * Unlike findInterface there is no namespace check: the id is looked up locally first, then in
   * each resolvable import in order.
   */
  public IRepresentation findRepresentation(String repId)
  {
    IRepresentation result = getRepresentationById(repId);
    if (result != null)
      return result;
    
    // Check imported widl files
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
      {
        result = resolved.findRepresentation(repId);
        if (result != null)
          return result;
      }
    }

    return result;
  }

  /**
   * Returns a HashSet copy, so unlike the List getters the order is lost.
   */
  public Set getRepresentations()
  {
    return new HashSet(_representations);
  }

  public Set getImportedRepresentations()
  {
    HashSet result = new HashSet();
    Utils.addAll(result, _representations);
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
        Utils.addAll(result, resolved.getImportedRepresentations());
    }
    return result;
  }

  /**
   * The argument must be a Representation, since it is cast to record this file as its owner; the
   * created event fires before it is appended to the list.
   */
  public void addRepresentation(IRepresentation rep)
  {
    ((Representation)rep).setWidlFile(this);
    _model.fireModelObjectCreated(rep);
    _representations.add(rep);
  }

  /**
   * Ownership is cleared and the removed event sent only when the representation was in this file.
   */
  public void removeRepresentation(IRepresentation rep)
  {
    if (_representations.remove(rep))
    {
      ((Representation)rep).setWidlFile(null);
      _model.fireModelObjectRemoved(rep);
    }
  }

  /**
   * Returns the live list, so callers that change it change this file without any model event.
   */
  public List getImportedSchemas()
  {
    return _importedSchemas;
  }

  /**
   * Search order is the model's base type schema, then each resolvable imported schema in order,
   * then each imported WIDL recursively; the first match wins, so a base type hides an imported
   * type with the same QName.
   */
  public IType findType(QName typeName)
  {
    IType result = null;
    // Check the base schema
    XsdSchema baseSchema = (XsdSchema)_model.getBaseTypeSchema();
    result = baseSchema.getTypeByQName(typeName);
    if (result != null)
      return result;
    
    // Check imported schemas
    int size = _importedSchemas.size();
    for (int i = 0; i < size; i++)
    {
      XsdSchemaRef ref = (XsdSchemaRef)_importedSchemas.get(i);
      XsdSchema schema = (XsdSchema)ref.resolve();
      if (schema != null)
      {
        result = schema.getTypeByQName(typeName);
        if (result != null)
          return result;
      }
    }
    
    // Check imported widl files
    size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile widlFile = (WidlFile)ref.resolve();
      if (widlFile != null)
      {
        result = widlFile.findType(typeName);
        if (result != null)
          return result;
      }
    }
    
    return null;
  }

  /**
   * Unions the base schema's types, those of every resolvable imported schema and, recursively,
   * those of every imported WIDL.
   */
  public Set getImportedTypes()
  {
    HashSet result = new HashSet();

    Utils.addAll(result, _model.getBaseTypeSchema().getTypes());

    int size = _importedSchemas.size();
    for (int i = 0; i < size; i++)
    {
      XsdSchemaRef ref = (XsdSchemaRef)_importedSchemas.get(i);
      XsdSchema resolved = (XsdSchema)ref.resolve();
      if (resolved != null)
        Utils.addAll(result, resolved.getTypes());
    }

    size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      WidlFile resolved = (WidlFile)ref.resolve();
      if (resolved != null)
        Utils.addAll(result, resolved.getImportedTypes());
    }

    return result;
  }

  /**
   * Unlike addImportedWidl, neither this nor removeImportedSchema fires a model event.
   */
  public void addImportedSchema(XsdSchemaRef ref)
  {
    _importedSchemas.add(ref);
  }

  public void removeImportedSchema(XsdSchemaRef ref)
  {
    _importedSchemas.remove(ref);
  }

  public List getImportedWidls()
  {
    return _importedWidls;
  }

  /**
   * Fires a change on this file after the list is updated, and so does removeImportedWidl.
   */
  public void addImportedWidl(WidlFileRef ref)
  {
    _importedWidls.add(ref);
    _model.fireModelObjectChanged(this);
  }

  public void removeImportedWidl(WidlFileRef ref)
  {
    _importedWidls.remove(ref);
    _model.fireModelObjectChanged(this);
  }

  public Locator getLocator()
  {
    return _locator;
  }

  public IModel getModel()
  {
    return _model;
  }

  /**
   * Only meaningful during a parse, as it copies the current parser position; the LocatorImpl copy
   * fixes line and column so later parsing does not move them. Calling it again for the same
   * object replaces the earlier position.
   */
  public void keepLocation(IModelObject obj)
  {
    _modelObjectToLocator.put(obj, new LocatorImpl(_locator));
  }

  public Locator getLocator(IModelObject obj)
  {
    return (Locator)_modelObjectToLocator.get(obj);
  }

  /**
   * Errors gathered here reach callers only through validate.
   */
  public void addError(ModelException me)
  {
    _errors.add(me);
  }

  /**
   * Appends to the caller's list rather than replacing it: first the stored load errors, then a
   * warning for each import name seen again. Example: imports a.widl, b.widl, a.widl give one
   * warning, for the third. Null refs and refs without a name are skipped.
   */
  public void validate(List result)
  {
    Utils.addAll(result, _errors);
    
    Set names = new HashSet();
    int size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i); 
      if (ref != null)
      {
        String name = ref.getName();
        if (name != null)
        {
          if (names.contains(name))
            result.add(new ModelException("Duplicate WIDL import: " + name, ref, null, null, ModelException.SEVERITY_WARNING));
          else
            names.add(name);
        }
      }
    }
    
    // Schema imports use their own fresh set, so a WIDL import and a schema import with the same
    // name are not reported.
    names = new HashSet();
    size = _importedSchemas.size();
    for (int i = 0; i < size; i++)
    {
      XsdSchemaRef ref = (XsdSchemaRef)_importedSchemas.get(i); 
      if (ref != null)
      {
        String name = ref.getName();
        if (name != null)
        {
          if (names.contains(name))
            result.add(new ModelException("Duplicate schema import: " + name, ref, null, null, ModelException.SEVERITY_WARNING));
          else
            names.add(name);
        }
      }
    }
    
    // The name must be one or more '/'-separated segments free of < > | " \ / : * ? and must end
    // in .widl; "dir/a.widl" passes and "dir:a.widl" fails. The name "<generated>" is exempt.
    if (!Utils.matches("([^<>\\|\"\\\\/\\:\\*\\?])+(/([^<>\\|\"\\\\/\\:\\*\\?])+)*\\.widl", _name) && !"<generated>".equals(_name))
      result.add(new ModelException("Invalid file name: " + _name, this));
  }

  /**
   * Adds each owned implementation, interface, representation and import ref to the set, then asks
   * each for its own dependencies. The set keeps out repeats, but each object's call still runs.
   */
  public void getValidationDependencies(Set result)
  {
    int size = _implementations.size();
    for (int i = 0; i < size; i++)
    {
      IImplementation impl = (IImplementation)_implementations.get(i);
      result.add(impl);
      impl.getValidationDependencies(result);
    }

    size = _interfaces.size();
    for (int i = 0; i < size; i++)
    {
      IInterface iface = (IInterface)_interfaces.get(i);
      result.add(iface);
      iface.getValidationDependencies(result);
    }

    size = _representations.size();
    for (int i = 0; i < size; i++)
    {
      IRepresentation rep = (IRepresentation)_representations.get(i);
      result.add(rep);
      rep.getValidationDependencies(result);
    }

    size = _importedWidls.size();
    for (int i = 0; i < size; i++)
    {
      WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
      result.add(ref);
      ref.getValidationDependencies(result);
    }
    
    size = _importedSchemas.size();
    for (int i = 0; i < size; i++)
    {
      XsdSchemaRef ref = (XsdSchemaRef)_importedSchemas.get(i);
      result.add(ref);
      ref.getValidationDependencies(result);
    }
  }
  
  /**
   * Clears every list first, so a reload rebuilds the file from its source. Imports met during the
   * parse are added to the model and loaded before this parse finishes.
   */
  public void load()
  {
    _implementations.clear();
    _interfaces.clear();
    _representations.clear();
    _importedSchemas.clear();
    _importedWidls.clear();
    _modelObjectToLocator.clear();
    _errors.clear();

    // A missing resource records an error and leaves the file empty instead of throwing.
    _resource = _model.getResourceLoader().getWidlFileResourceByName(_name);
    if (_resource != null)
    {
      // The URL is traced only when the monitor traces at level 2.
      if (_monitor.isTracing(2))
        _monitor.traceText("Loading " + _resource.getURL());

      InputStream is = null;
      try
      {
        // The handler's constructor replaces _prefixMap, so each load starts with no inherited
        // prefix bindings.
        EventHandler hdlr = new EventHandler();
        SAXReader reader = new SAXReader();
        reader.setContentHandler(hdlr);
        reader.setErrorHandler(hdlr);
        reader.setEntityResolver(Utils.getEntityResolver(_model));
        // Namespace processing makes startElement receive URIs and local names, which the EL_
        // constants are matched against.
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        // Validates against the model's grammar schemas; validation errors go to
        // EventHandler.error and are stored while parsing goes on.
        reader.preloadSchemas(_model.getGrammarSchemas());
        reader.setValidationType(ValidationType.XSD);
        is = _resource.getURL().openStream();
        InputSource src = new InputSource(is);
        // The system id lets relative references in the document resolve against the file's own
        // URL.
        src.setSystemId(_resource.getURL().toExternalForm());
        reader.parse(src);
      }
      catch (Throwable t)
      {
        // Any failure, runtime errors included, is printed and stored with the last parser
        // position; entities parsed before it remain in the lists.
        System.out.println(Utils.toString(t));
        addError(new ModelException(t.getMessage(), this, _locator, t));
      }
      finally
      {
        // The stream is closed even when parsing fails, and a failure to close is stored as one
        // more error.
        if (is != null)
        {
          try
          {
            is.close();
          }
          catch (IOException ioe)
          {
            System.out.println(Utils.toString(ioe));
            addError(new ModelException(ioe.getMessage(), this, _locator, ioe));
          }
        }
      }
    }
    else
    {
      _errors.add(new ModelException("Unable to load widl " + _name, this));
    }
  }

  //__________________________________________________________________________________
  //
  // SAX Parsing
  //__________________________________________________________________________________

  class EventHandler extends DefaultHandler
  {
    /**
     * Each parse gets a fresh prefix map, so bindings from an earlier load do not carry over.
     */
    public EventHandler()
    {
      _prefixMap = new PrefixMap();
    }

    /**
     * Recoverable errors such as schema-validation failures are recorded and parsing continues
     * because nothing is rethrown. Fatal errors keep DefaultHandler's behaviour of throwing, which
     * ends in the catch of load.
     */
    public void error(SAXParseException sx)
    throws SAXException
    {
      addError(new ModelException(sx.getMessage(), WidlFile.this, _locator));
    }

    /**
     * SAX gives the locator before parsing begins; storing it in the outer field lets keepLocation
     * and the error messages read the current position.
     */
    public void setDocumentLocator(Locator locator)
    {
      _locator = locator;
    }

    /**
     * Keeps the scoped prefix bindings current so getReference resolves names against the bindings
     * in force at each element.
     */
    public void startPrefixMapping(String prefix, String uri)
    throws SAXException
    {
      _prefixMap.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix)
    throws SAXException
    {
      _prefixMap.endPrefixMapping(prefix);
    }

    /**
     * Dispatches on the element's QName. While a representation parser is active, every start tag,
     * WIDL elements included, goes to it instead.
     */
    public void startElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
    {
      _depth++;

      if (_repParser != null)
      {
        _repParser.startElement(uri, localName, qName, attrs);
      }
      else if ((new QName(uri, localName)).equals(EL_ENTITIES))
      {
        // A missing attribute yields null, after which no QName namespace matches this file.
        _targetNamespace = attrs.getValue(AT_TARGET_NAMESPACE);
      }
      else if ((new QName(uri, localName)).equals(EL_IMPLEMENTATION))
      {
        // Events are muted while the implementation is built, so listeners get one created event
        // for the finished object rather than several partial changes.
        _model.disableEvents();
        String name = attrs.getValue(AT_NAME);
        String serviceid = attrs.getValue(AT_SERVICEID);
        IImplementation impl = addImplementation(name);
        impl.setServiceid(serviceid);
        keepLocation(impl);

        // The implements value is a prefixed name resolved through the current bindings. An
        // unknown prefix gives null and an error, leaving the implementation without an interface.
        QName ifaceRef = getReference(attrs.getValue(AT_IMPLEMENTS));
        if (ifaceRef == null)
        {
          addError(new ModelException("Unable to resolve interface reference " + attrs.getValue(AT_IMPLEMENTS) +
          " because the prefix in undefined", impl, _locator));
        }
        else
        {
          impl.setInterface(ifaceRef);
          keepLocation(impl.getInterface());
        }
        _model.enableEvents();
        _model.fireModelObjectCreated(impl);
        // _entity is the target of any documentation element that follows.
        _entity = impl;
      }
      else if ((new QName(uri, localName)).equals(EL_INTERFACE))
      {
        _model.disableEvents();
        // A missing deprecated attribute means false; Boolean.valueOf gives true only for "true"
        // in any letter case.
        boolean isDeprecated = 
          attrs.getValue(AT_DEPRECATED) != null ? 
            Boolean.valueOf(attrs.getValue(AT_DEPRECATED)).booleanValue() : false;
        
        _interf = addInterface(attrs.getValue(AT_NAME));
        _interf.setDeprecated(isDeprecated);
        
        // A null result from Scope.fromString makes the interface PRIVATE, replacing the PUBLIC
        // set by addInterface, and save always writes the scope so it reloads as it was.
        String scopeStr = attrs.getValue(AT_SCOPE);
        Scope scope = Scope.fromString(scopeStr);
        if (scope == null) {
          scope = Scope.PRIVATE;
        }
        _interf.setScope(scope);
        
        keepLocation(_interf);
        _model.enableEvents();
        _model.fireModelObjectCreated(_interf);
        _entity = _interf;
      }
      else if ((new QName(uri, localName)).equals(EL_METHOD))
      {
        _model.disableEvents();
        String name = attrs.getValue(AT_NAME);
        // set deprecated to false as default in case not set
        boolean deprecated = attrs.getValue(AT_DEPRECATED) != null ? 
          Boolean.valueOf(attrs.getValue(AT_DEPRECATED)).booleanValue() : false;
        // Depends on an enclosing interface element having set _interf; without one, _interf is
        // null here and this call throws.
        _method = _interf.addMethod(name);
        _method.setDeprecated(deprecated);
        keepLocation(_method);
        _model.enableEvents();
        _model.fireModelObjectCreated(_method);
        _entity = _method;
      }
      else if ((new QName(uri, localName)).equals(EL_PARAM))
      {
        _model.disableEvents();
        // Any direction other than the name of IN, including a missing attribute, makes the
        // parameter OUT.
        boolean nillable = attrs.getValue(AT_NILLABLE) != null ? Boolean.valueOf(attrs.getValue(AT_NILLABLE)).booleanValue() : false;
        IParameter.Direction dir = IParameter.Direction.IN.getName().equals(attrs.getValue(AT_DIRECTION)) ?
        IParameter.Direction.IN : IParameter.Direction.OUT;

        QName typeRef = getReference(attrs.getValue(AT_TYPE));
        if (typeRef == null)
        {
          // An unresolvable type only records an error; the parameter is still created and given
          // the null QName below.
          addError(new ModelException("Unable to resolve type reference " + attrs.getValue(AT_TYPE) + " because the prefix in undefined",
            _method, _locator));
        }
        // The position passed is the current parameter count, so parameters keep document order:
        // the first gets 0, the second 1.
        IParameter param = _method.addParameter(attrs.getValue(AT_NAME), _method.getParameters().size());
        param.setType(typeRef);
        keepLocation(param.getType());
        param.setDirection(dir);
        param.setNillable(nillable);
        keepLocation(param);
        _model.enableEvents();
        _model.fireModelObjectCreated(param);
        _entity = param;
      }
      else if ((new QName(uri, localName)).equals(EL_FAULT))
      {
        _model.disableEvents();
        QName typeRef = getReference(attrs.getValue(AT_TYPE));
        if (typeRef == null)
        {
          addError(new ModelException("Unable to resolve type reference " + attrs.getValue(AT_TYPE) + " because the prefix in undefined", _method, _locator));
        }
        // Faults attach to the current method, so a fault element also needs an enclosing method.
        IFault fault = _method.addFault();
        fault.setType(typeRef);
        keepLocation(fault.getType());
        keepLocation(fault);
        _model.enableEvents();
        _model.fireModelObjectCreated(fault);
        _entity = fault;
      }
      else if ((new QName(uri, localName)).equals(EL_DOCUMENTATION))
      {
        // A new buffer starts collecting text; the matching end tag hands it to the entity created
        // most recently.
        _buffer = new StringBuffer();
      }
      else if ((new QName(uri, localName)).equals(EL_PACKAGING))
      {
        // The whole packaging element is handed to the grammar parser the model chooses for this
        // element name, until its end tag.
        _repParser = _model.getParserForElement(new QName(uri, localName), WidlFile.this);
      }
      else if ((new QName(uri, localName)).equals(EL_IMPORT))
      {
        // The location is made relative to this file's name, and that resulting path is both the
        // ref's name and the key for finding the file in the model.
        String fileName = Utils.relativePath(_name, attrs.getValue(AT_LOCATION));
        WidlFileRef ref = new WidlFileRef(fileName, WidlFile.this);
        keepLocation(ref);
        _importedWidls.add(ref);
        // An import not yet in the model but found by the loader is added and loaded immediately,
        // inside this parse; a file already in the model is not reloaded.
        if ((_model.findWidlByName(fileName) == null) && (_model.getResourceLoader().getWidlFileResourceByName(fileName) != null))
          _model.addWidlFile(fileName).load();
      }
      else if ((new QName(uri, localName)).equals(EL_SCHEMA_IMPORT))
      {
        // Schema locations are used as written, without being made relative to this file.
        String systemId = attrs.getValue(AT_LOCATION);
        XsdSchemaRef ref = new XsdSchemaRef(systemId, WidlFile.this);
        keepLocation(ref);
        _importedSchemas.add(ref);
        if (_model.findSchemaByName(systemId) == null && _model.getResourceLoader().getXsdSchemaResourceByName(systemId) != null)
          _model.addXsdSchema(systemId).load();
      }
      else if ((new QName(uri, localName)).equals(EL_REPRESENTATION))
      {
        // The grammar is chosen by the element's xsi:type, read by namespace URI and resolved
        // through the current prefix bindings.
        QName typeName = getReference(attrs.getValue(XSI, "type"));
        if (typeName == null)
        {
          addError(new ModelException("Unable to resolve representation reference " + attrs.getValue(XSI, "type") + " because the prefix in undefined",
            WidlFile.this, _locator));
        }
        // When the type cannot be resolved, the error is recorded and getParserForElement is still
        // called, with null.
        _repParser = _model.getParserForElement(typeName, WidlFile.this);
      }
    }

    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
      _depth--;

      // The end of the representation or packaging element itself goes to the branches below,
      // which end the grammar parser's turn.
      if (_repParser != null && !(new QName(uri, localName)).equals(EL_REPRESENTATION)
          && !(new QName(uri, localName)).equals(EL_PACKAGING))
      {
        _repParser.endElement(uri, localName, qName);
      }
      else if ((new QName(uri, localName)).equals(EL_INTERFACE))
      {
        // Clearing the open interface ends its scope, so later method elements cannot attach to
        // it.
        _interf = null;
      }
      else if ((new QName(uri, localName)).equals(EL_METHOD))
      {
        _method = null;
      }
      else if ((new QName(uri, localName)).equals(EL_DOCUMENTATION))
      {
        // The text goes to the entity started most recently, whatever element encloses the
        // documentation.
        _entity.setDocumentation(_buffer.toString());
        _buffer = null;
      }
      else if ((new QName(uri, localName)).equals(EL_PACKAGING))
      {
        // Ends the grammar parser's turn; the next start tag is matched against the WIDL elements
        // again.
        _repParser = null;
      }
      else if ((new QName(uri, localName)).equals(EL_REPRESENTATION))
      {
        _repParser = null;
      }
    }

    /**
     * Text goes to the active grammar parser first. Otherwise it is kept only inside
     * documentation, and other text such as indentation is dropped. SAX may split one run of text
     * over several calls, which append in turn.
     */
    public void characters(char[] chars, int start, int length)
    throws SAXException
    {
      if (_repParser != null)
        _repParser.characters(chars, start, length);
      else if (_buffer != null)
        _buffer.append(chars, start, length);
    }

    /**
     * Parse state for the current nesting: the open interface and method, the entity that receives
     * documentation, the documentation buffer and the active grammar parser.
     */
    private IInterface _interf;
    private IMethod _method;
    private IEntity _entity;
    private StringBuffer _buffer;
    private int _depth;
    private RepParserBase _repParser;
  }

  /**
   * Splits a prefixed name on ':' and maps the prefix through the current bindings. Example:
   * "xsd:string" with xsd bound gives that URI with local part string, and "Foo" uses the default
   * namespace. An unbound prefix, or a value with more than one colon, gives null.
   */
  public QName getReference(String value)
  {
    QName result = null;

    String[] parts = Utils.arraySplit(value, ":");
    switch (parts.length)
    {
      case 1 : // No prefix, use the default namespace
        result = new QName(_prefixMap.getUriForPrefix(""), parts[0]);
        break;
      case 2 :
        String uri = _prefixMap.getUriForPrefix(parts[0]);
        if (uri != null)
          result = new QName(uri, parts[1]);
        break;
    }

    return result;
  }

  //__________________________________________________________________________________
  //
  // Saving
  //__________________________________________________________________________________

  public String toString()
  {
    // Shows the resource URL once loaded and the name otherwise; a resource without a URL leaves
    // the parentheses empty.
    StringBuffer buf = new StringBuffer();
    buf.append("WidlFile(");
    if (_resource != null)
    {
      URL url = _resource.getURL();
      if (url != null)
        buf.append(url.toExternalForm());
    }
    else
    {
      buf.append(_name);
    }
    buf.append(")");
    return buf.toString();
  }
  
  /**
   * Writes description, then entities containing schema imports, WIDL imports, interfaces,
   * implementations and representations; each wrapper appears only when its list is non-empty. Any
   * failure is rethrown as ModelException.
   */
  public void save(OutputStream out) throws ModelException
  {
    try
    {
      IWriter writer = Utils.createXmlWriter(out);
      
      writer.writeStartDocument(false);
  
      writer.writeStartElement(EL_DESCRIPTION.getLocalPart(), EL_DESCRIPTION.getNamespaceURI(), "widl");
      
      // Maps namespace URI to prefix. The TreeMap orders the declarations by URI, so repeated
      // saves give the same output. It starts with the fixed prefixes, each imported schema's
      // namespace and the target namespace are passed to Utils.getPrefixForUri with it, and type
      // references below are written through it.
      Map prefixMap = new TreeMap();
      prefixMap.put(Namespace.NS_SCHEMA.getNamespaceURI(), Namespace.NS_SCHEMA.getLocalPart());
      prefixMap.put(Namespace.NS_XSI.getNamespaceURI(), Namespace.NS_XSI.getLocalPart());
      prefixMap.put("urn:com:lanvebex:widl", "widl");
      int size = _importedSchemas.size();
      for (int i = 0; i < size; i++)
      {
        XsdSchemaRef ref = (XsdSchemaRef)_importedSchemas.get(i);
        XsdSchema resolved = (XsdSchema)ref.resolve();
        if (resolved != null)
          Utils.getPrefixForUri(prefixMap, resolved.getTargetNamespace());
      }
      Utils.getPrefixForUri(prefixMap, getTargetNamespace());
      Iterator iterator = prefixMap.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry)iterator.next();
        String uri = (String)entry.getKey();
        String prefix = (String)entry.getValue();
        // Each entry becomes an attribute named by its prefix in the NS_NS namespace, declaring
        // that prefix on the root element for the whole document.
        writer.writeAttribute(prefix, uri, Namespace.NS_NS.getNamespaceURI());
      }
  
      writer.writeStartElement(EL_ENTITIES.getLocalPart(), EL_ENTITIES.getNamespaceURI());
    
      writer.writeAttribute(AT_TARGET_NAMESPACE, Utils.stringValue(getTargetNamespace()));
      
      if (_importedSchemas.size() > 0)
      {
        writer.writeStartElement(EL_SCHEMA_IMPORTS.getLocalPart(), EL_SCHEMA_IMPORTS.getNamespaceURI());
        iterator = _importedSchemas.iterator();
        while (iterator.hasNext())
        {
          XsdSchemaRef ref = (XsdSchemaRef)iterator.next();
          XsdSchema resolved = (XsdSchema)ref.resolve();
          // Unresolvable schema refs are left out of the saved file, and the location written is
          // the resolved schema's name; WIDL imports below are written from the ref name whether
          // or not they resolve.
          if (resolved != null)
          {
            writer.writeStartElement(EL_SCHEMA_IMPORT.getLocalPart(), EL_SCHEMA_IMPORT.getNamespaceURI());
            writer.writeAttribute(AT_LOCATION, resolved.getName());
            writer.writeEndElement();
          }
        }
        writer.writeEndElement();
      }
      
      if (_importedWidls.size() > 0)
      {
        writer.writeStartElement(EL_IMPORTS.getLocalPart(), EL_IMPORTS.getNamespaceURI());
        // size is reused here and in the method loop; each use reads its own list's size first.
        size = _importedWidls.size();
        for (int i = 0; i < size; i++)
        {
          WidlFileRef ref = (WidlFileRef)_importedWidls.get(i);
          writer.writeStartElement(EL_IMPORT.getLocalPart(), EL_IMPORT.getNamespaceURI());
          writer.writeAttribute(AT_LOCATION, ref.getName());
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }
      
      if (_interfaces.size() > 0)
      {
        writer.writeStartElement(EL_INTERFACES.getLocalPart(), EL_INTERFACES.getNamespaceURI());
        iterator = _interfaces.iterator();
        while (iterator.hasNext())
        {
          IInterface iface = (IInterface)iterator.next();
          writer.writeStartElement(EL_INTERFACE.getLocalPart(), EL_INTERFACE.getNamespaceURI());
          writer.writeAttribute(AT_NAME, Utils.stringValue(iface.getName()));
          // Scope is always written, because a missing scope loads as PRIVATE.
          writer.writeAttribute(AT_SCOPE, iface.getScope().getName());
          
          writeDocumentation(writer, iface);
          
          List list = iface.getMethods();
          size = list.size();
          for (int i=0; i < size; i++)
          {
            IMethod method = (IMethod)list.get(i);
            writer.writeStartElement(EL_METHOD.getLocalPart(), EL_METHOD.getNamespaceURI());
            writer.writeAttribute(AT_NAME, Utils.stringValue(method.getName()));
            
            writeDocumentation(writer, method);
            
            List paramList = method.getParameters();
            int paramCount = paramList.size();
            for (int j=0; j < paramCount; j++)
            {
              IParameter param = (IParameter)paramList.get(j);
              writer.writeStartElement(EL_PARAM.getLocalPart(), EL_PARAM.getNamespaceURI());
              writer.writeAttribute(AT_NAME, Utils.stringValue(param.getName()));
              if (param.getDirection() != null)
                writer.writeAttribute(AT_DIRECTION, param.getDirection().getName());
              TypeRef type = param.getType();
              if (type != null)
              {
                QName qName = type.getQName();
                // A namespace without a prefix in the map is written as a bare local name, which
                // getReference reads back in the default namespace.
                String prefix = (String)prefixMap.get(qName.getNamespaceURI());
                writer.writeAttribute(AT_TYPE, prefix != null ? prefix + ':' + qName.getLocalPart() : qName.getLocalPart());
              }

              writeDocumentation(writer, param);
              
              writer.writeEndElement();
            }

            // getFaults is copied into an ArrayList so it can be walked by index like the
            // parameters.
            List faultList = new ArrayList(method.getFaults());
            int faultCount = faultList.size();
            for (int j=0; j < faultCount; j++)
            {
              IFault fault = (IFault)faultList.get(j);
              writer.writeStartElement(EL_FAULT.getLocalPart(), EL_FAULT.getNamespaceURI());
              TypeRef type = fault.getType();
              if (type != null)
              {
                QName qName = type.getQName();
                String prefix = (String)prefixMap.get(qName.getNamespaceURI());
                writer.writeAttribute(AT_TYPE, prefix != null ? prefix + ':' + qName.getLocalPart() : qName.getLocalPart());
              }
              writeDocumentation(writer, fault);
              
              writer.writeEndElement();
            }
            writer.writeEndElement();
          }
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }

      if (_implementations.size() > 0)
      {
        writer.writeStartElement(EL_IMPLEMENTATIONS.getLocalPart(), EL_IMPLEMENTATIONS.getNamespaceURI());
        Iterator impls = _implementations.iterator();
        while (impls.hasNext())
        {
          IImplementation impl = (IImplementation)impls.next();
          writer.writeStartElement(EL_IMPLEMENTATION.getLocalPart(), EL_IMPLEMENTATION.getNamespaceURI());
          writer.writeAttribute(AT_NAME, Utils.stringValue(impl.getName()));
          // The service id is always written, through Utils.stringValue, even when the
          // implementation has none.
          writer.writeAttribute(AT_SERVICEID, Utils.stringValue(impl.getServiceid()));
          InterfaceRef intfName = impl.getInterface();
          if (intfName != null)
          {
            QName qName = intfName.getQName();
            String prefix = (String)prefixMap.get(qName.getNamespaceURI());
            writer.writeAttribute(AT_IMPLEMENTS, prefix != null ? prefix + ':' + qName.getLocalPart() : qName.getLocalPart());
          }

          writeDocumentation(writer, impl);
          
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }
      
      if (_representations.size() > 0)
      {
        writer.writeStartElement(EL_REPRESENTATIONS.getLocalPart(), EL_REPRESENTATIONS.getNamespaceURI());
        // Each grammar the model knows is asked to write representations, and every parser
        // receives the full list.
        iterator = _model.getGrammarQNames().iterator();
        while (iterator.hasNext())
        {
          QName qName = (QName)iterator.next();
          RepParserBase parser = _model.getParserForElement(qName, this);
          parser.save(prefixMap, writer, _representations);
        }
        writer.writeEndElement();
      }
  
      // Closes entities; the next call closes the description root.
      writer.writeEndElement();
  
      writer.writeEndElement();
      
      writer.writeEndDocument();
    
    }
    catch (Throwable t)
    {
      // new LocatorImpl() carries no position, since a save failure is not tied to a place in the
      // source.
      throw new ModelException(t.getMessage(), this, new LocatorImpl(), t);
    }
  }
  
  /**
   * Null or empty documentation writes no element at all.
   */
  private void writeDocumentation(IWriter writer, IEntity entity) throws Throwable
  {
    String documentation = entity.getDocumentation();
    if (documentation != null && documentation.length() > 0) {
      writer.writeStartElement(EL_DOCUMENTATION.getLocalPart(), EL_DOCUMENTATION.getNamespaceURI());
      writer.writeCharacters(documentation);
      writer.writeEndElement();
    }
  }

  /**
   * Builds the class configured in Model by reflection, calling its (String, String, boolean)
   * constructor with a new rep id, null and true, then adds it through addRepresentation. Any
   * failure becomes an IllegalStateException that carries only the cause's text.
   */
  public IJavaDeserializer addJavaDeserializer()
  {
    try
    {
      IJavaDeserializer result = (IJavaDeserializer)Model.javaDeserializerClass.getConstructor(
      new Class[]{ String.class, String.class, boolean.class }).newInstance(
      new Object[]{ Representation.newRepId(), null, Boolean.TRUE });
      addRepresentation(result);
      return result;
    }
    catch (Throwable t)
    {
      throw new IllegalStateException(t.toString());
    }
  }

  /**
   * Same reflective construction as addJavaDeserializer, using Model.javaHolderClass.
   */
  public IJavaHolder addJavaHolder()
  {
    try
    {
      IJavaHolder result = (IJavaHolder)Model.javaHolderClass.getConstructor(
      new Class[]{ String.class, String.class, boolean.class }).newInstance(
      new Object[]{ Representation.newRepId(), null, Boolean.TRUE });
      addRepresentation(result);
      return result;
    }
    catch (Throwable t)
    {
      throw new IllegalStateException(t.toString());
    }
  }

  /**
   * Same reflective construction, using Model.javaImplementationClass.
   */
  public IJavaImplementation addJavaImplementation()
  {
    try
    {
      IJavaImplementation result = (IJavaImplementation)Model.javaImplementationClass.getConstructor(
      new Class[]{ String.class, String.class, boolean.class }).newInstance(
      new Object[]{ Representation.newRepId(), null, Boolean.TRUE });
      addRepresentation(result);
      return result;
    }
    catch (Throwable t)
    {
      throw new IllegalStateException(t.toString());
    }
  }

  /**
   * Same reflective construction, using Model.javaInterfaceClass.
   */
  public IJavaInterface addJavaInterface()
  {
    try
    {
      IJavaInterface result = (IJavaInterface)Model.javaInterfaceClass.getConstructor(
      new Class[]{ String.class, String.class, boolean.class }).newInstance(
      new Object[]{ Representation.newRepId(), null, Boolean.TRUE });
      addRepresentation(result);
      return result;
    }
    catch (Throwable t)
    {
      throw new IllegalStateException(t.toString());
    }
  }

  /**
   * Same reflective construction, using Model.javaSerializerClass.
   */
  public IJavaSerializer addJavaSerializer()
  {
    try
    {
      IJavaSerializer result = (IJavaSerializer)Model.javaSerializerClass.getConstructor(
      new Class[]{ String.class, String.class, boolean.class }).newInstance(
      new Object[]{ Representation.newRepId(), null, Boolean.TRUE });
      addRepresentation(result);
      return result;
    }
    catch (Throwable t)
    {
      throw new IllegalStateException(t.toString());
    }
  }

  /**
   * Same reflective construction, using Model.javaTypeClass.
   */
  public IJavaType addJavaType()
  {
    try
    {
      IJavaType result = (IJavaType)Model.javaTypeClass.getConstructor(
      new Class[]{ String.class, String.class, boolean.class }).newInstance(
      new Object[]{ Representation.newRepId(), null, Boolean.TRUE });
      addRepresentation(result);
      return result;
    }
    catch (Throwable t)
    {
      throw new IllegalStateException(t.toString());
    }
  }

  /**
   * Returns the representations whose runtime class is the configured class or a subclass of it;
   * the other getters below filter the same way with their own class.
   */
  public List getJavaDeserializers()
  {
    return Utils.filter(_representations,
    new IFilter()
    {
      public boolean accept(Object o) { return Model.javaDeserializerClass.isAssignableFrom(o.getClass()); }
    });
  }

  public List getJavaHolders()
  {
    return Utils.filter(_representations,
    new IFilter()
    {
      public boolean accept(Object o) { return Model.javaHolderClass.isAssignableFrom(o.getClass()); }
    });
  }

  public List getJavaImplementations()
  {
    return Utils.filter(_representations,
    new IFilter()
    {
      public boolean accept(Object o) { return Model.javaImplementationClass.isAssignableFrom(o.getClass()); }
    });
  }

  public List getJavaInterfaces()
  {
    return Utils.filter(_representations,
    new IFilter()
    {
      public boolean accept(Object o) { return Model.javaInterfaceClass.isAssignableFrom(o.getClass()); }
    });
  }

  public List getJavaSerializers()
  {
    return Utils.filter(_representations,
    new IFilter()
    {
      public boolean accept(Object o) { return Model.javaSerializerClass.isAssignableFrom(o.getClass()); }
    });
  }

  public List getJavaTypes()
  {
    return Utils.filter(_representations,
    new IFilter()
    {
      public boolean accept(Object o) { return Model.javaTypeClass.isAssignableFrom(o.getClass()); }
    });
  }

  /**
   * Removal and its event go through removeRepresentation, like the other remove wrappers below.
   */
  public void removeJavaDeserializer(IJavaDeserializer deserializer)
  {
    removeRepresentation(deserializer);
  }

  public void removeJavaHolder(IJavaHolder holder)
  {
    removeRepresentation(holder);
  }

  public void removeJavaImplementation(IJavaImplementation implementation)
  {
    removeRepresentation(implementation);
  }

  public void removeJavaInterface(IJavaInterface iface)
  {
    removeRepresentation(iface);
  }

  public void removeJavaSerializer(IJavaSerializer serializer)
  {
    removeRepresentation(serializer);
  }

  public void removeJavaType(IJavaType type)
  {
    removeRepresentation(type);
  }

}
