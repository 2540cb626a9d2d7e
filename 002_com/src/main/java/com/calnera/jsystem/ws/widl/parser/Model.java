package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.impl.ResourceLoader;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IModelIndex;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IResourceLoader;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.events.IModelListener;
import com.calnera.jsystem.ws.widl.events.ModelEvent;
import com.calnera.jsystem.ws.widl.events.ModelInfoEvent;
import com.calnera.jsystem.ws.widl.parser.java.JavaDeserializer;
import com.calnera.jsystem.ws.widl.parser.java.JavaHolder;
import com.calnera.jsystem.ws.widl.parser.java.JavaImplementation;
import com.calnera.jsystem.ws.widl.parser.java.JavaInterface;
import com.calnera.jsystem.ws.widl.parser.java.JavaRepresentation;
import com.calnera.jsystem.ws.widl.parser.java.JavaSerializer;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Basic class that represents a parsed model. The Model object is the root
 * object used for navigating or modifying an in memory widl model. The Model
 * object contains a list of representations of all parsed Widl and Xsd files.
 * <p>
 * The Model object allows the following operations:
 * <ul>
 * <li>Adding, editing, deleting Widl files</li>
 * <li>Adding, editing, deleting Xsd files</li>
 * <li>Finding Widl files and Xsd files</li>
 * <li>Finding objects in the model</li>
 * <li>Validating a model</li>
 * <li>Managing representations and model grammars</li>
 * </ul>
 */

public class Model implements IModel, IModelObject {
	protected Set _modelListeners;
	protected List _schemas;
	protected List _widls;
	protected XsdSchema _baseTypeSchema; // contains the base built in types
	protected IModelIndex _index;
	protected boolean _disableEvents;
	private Map _qnameToGrammar; // maps QName to Grammar
	protected List _errors;
	protected IResourceLoader _resourceLoader;
	protected CATIMonitor _monitor = CATMonitorManager.get("webservices");

	public static final int LOG_ERROR = 1;
	public static final int LOG_INFO = 2;
	public static final int LOG_DEBUG = 3;

	/**
	 * Constructs a Model object from the specified resource loader.
	 */

	public Model(ResourceLoader rl) {

		final ResourceLoader resourceLoader = rl;
		// The loader scans the resource concatenations once, here in the constructor, so files
		// added later are not offered. getXsdConcatenation and getWidlConcatenation are called
		// before any subclass constructor runs, so an override must not depend on subclass fields.
		_resourceLoader = new IResourceLoader() { // loader that gets access to
													// list of available xsds
													// and widls
			private Map _nameToXsd = new HashMap();
			private Map _nameToWidl;

			{
				// available xsds
				ResourceLoader.Filter xsdFilter = new ResourceLoader.Filter() {
					public boolean accept(String filename) {
						// Names containing "tmp." or ".SYNC" are skipped.
						return filename.endsWith(".xsd") && filename.indexOf("tmp.") == -1
								&& filename.indexOf(".SYNC") == -1;
					}
				};

				Iterator it = resourceLoader.getResourcesInConcatenation(getXsdConcatenation(), xsdFilter).iterator();
				while (it.hasNext()) {
					IResource resource = new SchemaResource((IResource) it.next());
					String name = resource.getName();
					// Schemas that are not web service schemas are dropped without any message.
					if (XsdSchema.isWebServiceSchema(resource)) {
						// Keys are resource names, so a later resource with the same name replaces
						// the earlier one.
						_nameToXsd.put(name, resource);
					}
				}

				// available widls
				_nameToWidl = new HashMap();
				ResourceLoader.Filter widlFilter = new ResourceLoader.Filter() {
					public boolean accept(String filename) {
						return filename.endsWith(".widl") && filename.indexOf(".SYNC") == -1;
					}
				};

				it = resourceLoader.getResourcesInConcatenation(getWidlConcatenation(), widlFilter).iterator();
				while (it.hasNext()) {
					IResource resource = new WidlResource((IResource) it.next());
					String name = resource.getName();
					// As with xsds, a duplicate name keeps the last resource returned.
					_nameToWidl.put(name, resource);
				}

				if (_monitor.isTracing(LOG_DEBUG)) {
					_monitor.traceText("================ Available xsds ================");
					int i = 0;
					// HashMap order is used, so these indices are not stable between runs.
					for (Iterator it2 = _nameToXsd.values().iterator(); it2.hasNext();) {
						IResource res = (IResource) it2.next();
						_monitor.traceText("xsd[" + (i++) + "] = " + res.getName() + " (from " + res.getURL() + ")");
					}
					_monitor.traceText("================ Available widls ================");
					i = 0;
					for (Iterator it2 = _nameToWidl.values().iterator(); it2.hasNext();) {
						IResource res = (IResource) it2.next();
						_monitor.traceText("widl[" + (i++) + "] = " + res.getName() + " (from " + res.getURL() + ")");
					}
				}
			}

			public Set getAvailableXsdSchemas() {
				// A new set is returned on each call, so callers may change it freely.
				return new HashSet(_nameToXsd.values());
			}

			public Set getAvailableWidlFiles() {
				return new HashSet(_nameToWidl.values());
			}

			public IResource getWidlFileResourceByName(String name) {
				return (IResource) _nameToWidl.get(name);
			}

			public IResource getXsdSchemaResourceByName(String name) {
				return (IResource) _nameToXsd.get(name);
			}
		};

		_schemas = new ArrayList();
		_widls = new ArrayList();
		_errors = new ArrayList();

		_modelListeners = new HashSet();
		// allow override of representational classes
		this.javaImplementationClass = JavaImplementation.class;
		this.javaInterfaceClass = JavaInterface.class;
		this.javaHolderClass = JavaHolder.class;
		this.javaTypeClass = JavaType.class;
		this.javaDeserializerClass = JavaDeserializer.class;
		this.javaSerializerClass = JavaSerializer.class;

		// construct massive hack for the built in types
		_baseTypeSchema = new XsdSchema(this, "XMLSchema.xsd");
		String[] baseTypeNames = { "anyType", "string", "boolean", "float", "double",
				"decimal", "duration", "dateTime", "time", "date", "gYearMonth", "gYear",
				"gMonthDay", "gDay", "gMonth", "hexBinary", "base64Binary", "anyURI",
				"QName", "NOTATION", "normalizedString", "token", "language", "IDREFS",
				"ENTITIES", "NMTOKEN", "NMTOKENS", "Name", "NCName", "ID", "IDREF",
				"ENTITY", "integer", "nonPositiveInteger", "negativeInteger", "long",
				"int", "short", "byte", "nonNegativeInteger", "unsignedLong",
				"unsignedInt", "unsignedShort", "unsignedByte", "positiveInteger" };

		_baseTypeSchema._targetNamespace = Namespace.NS_SCHEMA.getNamespaceURI();
		for (int i = 0; i < baseTypeNames.length; ++i) {
			QName qname = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), baseTypeNames[i]);
			_baseTypeSchema.addType(new Type(_baseTypeSchema, qname));
		}
		// Being first in the list, this schema wins findSchemaByName for "XMLSchema.xsd".
		_schemas.add(_baseTypeSchema);

		// setup for grammar processing
		_qnameToGrammar = new HashMap();
		addGrammar(MANAGED_MAPPING_TYPE, "com.calnera.jsystem.ws.widl.parser.java.JavaParser",
				"widlmanaged.xsd");
	}

	/**
	 * Constructs a dummy model that for caching the state of a true model.
	 */
	public Model(Model other) {
		// This is a shallow copy. The lists and maps are new, but the schemas, widl files,
		// grammars and listeners in them are shared with the original. The resource loader is not
		// carried over, so getResourceLoader on this copy returns null.
		_modelListeners = new HashSet(other._modelListeners);
		_schemas = new ArrayList(other._schemas);
		_widls = new ArrayList(other._widls);
		_qnameToGrammar = new HashMap(other._qnameToGrammar);
		_baseTypeSchema = other._baseTypeSchema;
		_disableEvents = other._disableEvents;
		_errors = new ArrayList(other._errors);
	}

	/**
	 * Restores the state of the Model from the specified state object. This
	 * operation simulates model events between the current state and the new
	 * state. The state object must first be obtained by using the saveState()
	 * call on this Model.
	 * 
	 * @param state
	 *            the state to restore to
	 */
	public void restoreState(Object state) {
		Model other = (Model) state;
		_modelListeners = new HashSet(other._modelListeners);
		List oldSchemas = _schemas;
		_schemas = new ArrayList(other._schemas);
		// Listeners were already replaced from the snapshot, so these events go to the saved
		// listener set. They obey the current _disableEvents flag, because the saved flag is only
		// restored afterwards.
		generateEvents(oldSchemas, _schemas);
		oldSchemas = _widls;
		_widls = new ArrayList(other._widls);
		generateEvents(oldSchemas, _widls);
		_qnameToGrammar = new HashMap(other._qnameToGrammar);
		_baseTypeSchema = other._baseTypeSchema;
		_disableEvents = other._disableEvents;
		_errors = new ArrayList(other._errors);
	}

	public Object saveState() {
		return new Model(this);
	}

	public IXsdSchema getBaseTypeSchema() {
		return _baseTypeSchema;
	}

	/**
	 * Add a model listener to this model object.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addModelListener(IModelListener listener) {
		_modelListeners.add(listener);
	}

	/**
	 * Removes a model listener from this model browser.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeModelListener(IModelListener listener) {
		_modelListeners.remove(listener);
	}

	/**
	 * Gets the resource loader associated with this Model. The resource loader
	 * is used to get access to locate Xsds and Widls
	 * 
	 * @return a reference to the resource loader
	 */
	public IResourceLoader getResourceLoader() {
		return _resourceLoader;
	}

	/**
	 * Send events to all of the listener.
	 * 
	 * @param source
	 *            the source of the event
	 */
	public void fireModelObjectCreated(IModelObject source) {
		if (!_disableEvents) {
			// The live listener set is iterated, so a listener must not add or remove listeners
			// from inside its callback.
			Iterator i = _modelListeners.iterator();
			ModelEvent ev = new ModelEvent(source);
			while (i.hasNext()) {
				IModelListener l = (IModelListener) i.next();
				l.modelObjectCreated(ev);
			}
		}
	}

	public void fireModelObjectRemoved(IModelObject source) {
		if (!_disableEvents) {
			Iterator i = _modelListeners.iterator();
			ModelEvent ev = new ModelEvent(source);
			while (i.hasNext()) {
				IModelListener l = (IModelListener) i.next();
				l.modelObjectRemoved(ev);
			}
		}
	}

	public void fireModelObjectChanged(IModelObject source) {
		if (!_disableEvents) {
			Iterator i = _modelListeners.iterator();
			ModelEvent ev = new ModelEvent(source);
			while (i.hasNext()) {
				IModelListener l = (IModelListener) i.next();
				l.modelObjectChanged(ev);
			}
		}
	}

	/**
	 * Unlike the fire methods, this ignores _disableEvents and is delivered through
	 * modelObjectChanged as a ModelInfoEvent.
	 */
	public void message(String msg) {
		Iterator i = _modelListeners.iterator();
		ModelInfoEvent ev = new ModelInfoEvent(this, msg);
		while (i.hasNext()) {
			IModelListener l = (IModelListener) i.next();
			l.modelObjectChanged(ev);
		}
	}

	public void disableEvents() {
		_disableEvents = true;
	}

	public void enableEvents() {
		_disableEvents = false;
	}

	/**
	 * Membership is decided by equals and hashCode, and objects present in both collections get no
	 * event. For example, before [A, B] and after [B, C] fires created for C, then removed for A.
	 * Order within each group follows HashSet iteration.
	 */
	public void generateEvents(Collection before, Collection after) {
		Set created = new HashSet(after);
		created.removeAll(before);
		Set removed = new HashSet(before);
		removed.removeAll(after);
		Iterator it = created.iterator();
		while (it.hasNext()) {
			fireModelObjectCreated((IModelObject) it.next());
		}
		it = removed.iterator();
		while (it.hasNext()) {
			fireModelObjectRemoved((IModelObject) it.next());
		}
	}

	/**
	 * Gets the Xsd Schema by its name
	 * 
	 * @param name
	 *            the name of the Xsd schema
	 * @return the XsdSchema or null if not found
	 */
	public IXsdSchema findSchemaByName(String name) {
		int sz = _schemas.size();
		for (int i = 0; i < sz; ++i) {
			IXsdSchema item = (IXsdSchema) _schemas.get(i);
			if (Utils.equals(item.getName(), name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Gets a copy of the List of all of the Xsd Schemas in the model. The
	 * returned list is not a reference but a copy of the list
	 * 
	 * @return the list of Xsd Schemas
	 */
	public List getXsdSchemas() {
		return new ArrayList(_schemas);
	}

	/**
	 * Creates a new XsdSchema. When adding a new XsdSchema, the path and name
	 * of the Schema MUST be specified. Otherwise, the schema will have no way
	 * of saving itself.
	 * 
	 * @return the new IXsdSchema added to this Model
	 */
	public IXsdSchema addXsdSchema(String fileName) {
		IXsdSchema s = new XsdSchema(this, fileName);
		// Duplicate file names are not rejected. findSchemaByName then returns the first one
		// added.
		_schemas.add(s);
		fireModelObjectCreated(s);
		return s;
	}

	/**
	 * Removes a Xsd Schema from the Model
	 * 
	 * @param schema
	 *            the schema to remove
	 */
	public void removeXsdSchema(IXsdSchema schema) {
		// An event is fired only if the schema was in the list. Only the first equal entry is
		// removed.
		if (_schemas.remove(schema)) {
			fireModelObjectRemoved(schema);
		}
	}

	/**
	 * Gets a copy of the list of all of the Widl files in the model.
	 * 
	 * @return the list of all Widl files
	 */
	public List getWidlFiles() {
		return new ArrayList(_widls);
	}

	/**
	 * Adds a new Widl file to the Model. When adding a Widl file, the path and
	 * name of the file must be specified. Otherwise, the WidlFile will have no
	 * way of saving itself.
	 * 
	 * @param fileName
	 *            the name of the file added to the model
	 * @return the Widl file description
	 */
	public IWidlFile addWidlFile(String fileName) {
		IWidlFile f = new WidlFile(this, fileName);
		_widls.add(f);
		fireModelObjectCreated(f);
		return f;
	}

	/**
	 * Removes a Widl file from the model
	 * 
	 * @param f
	 *            the Widl file to remove
	 */
	public void removeWidlFile(IWidlFile f) {
		// An event is fired only if the file was in the list.
		if (_widls.remove(f)) {
			fireModelObjectRemoved(f);
		}
	}

	/**
	 * Gets a Widl file by name.
	 * 
	 * @param name
	 *            the name of the file
	 * @return the found file or null
	 */
	public IWidlFile findWidlByName(String name) {
		int sz = _widls.size();
		for (int i = 0; i < sz; ++i) {
			IWidlFile widl = (IWidlFile) _widls.get(i);
			if (Utils.equals(widl.getName(), name)) {
				return widl;
			}
		}
		return null;
	}

	public void addError(ModelException me) {
		_errors.add(me);
	}

	/**
	 * Validates the model. This method returns a List of exception objects that
	 * pointed to a specific object in the model. The method also adds the model
	 * exception objects that were already recorded through addError
	 * 
	 * @param exceptionList
	 *            list to add the model exceptions to.
	 */
	public void validate(List exceptionList) {
		// Recorded errors are never cleared here, so every call reports them again.
		Utils.addAll(exceptionList, _errors);
		// Each getIndex call builds a new ModelIndex, so it is fetched once for all checks.
		IModelIndex index = getIndex();

		// Ensure all Xsd types are unique across the model
		Map qnameToType = new HashMap();
		Iterator typeIter = index.getAllTypes().iterator();
		while (typeIter.hasNext()) {
			IType nextType = (IType) typeIter.next();
			QName qname = nextType.getQName();
			IType existingType = (IType) qnameToType.get(qname);
			// The first type seen with a QName stays the reference. If a, b and c all define it, b
			// and c are each reported, and both cite a's URL.
			if (existingType != null) {
				exceptionList.add(new ModelException(
						"The xsd type " + qname + " is already defined in xsd file " +
								existingType.getSchema().getResource().getURL(),
						nextType, nextType.getSchema().getLocator(nextType)));
			} else {
				qnameToType.put(qname, nextType);
			}
		}

		// Ensure all Interfaces are unique across the model
		Map qnameToInterface = new HashMap();
		typeIter = index.getAllInterfaces().iterator();
		while (typeIter.hasNext()) {
			IInterface nextInterface = (IInterface) typeIter.next();
			QName qname = nextInterface.getQName();
			if (qname != null) {
				IInterface existingInterface = (IInterface) qnameToInterface.get(qname);
				if (existingInterface != null) {
					exceptionList.add(new ModelException(
							"The interface " + qname + " is already defined in widl file " +
									existingInterface.getWidlFile().getResource().getURL(),
							nextInterface,
							nextInterface.getWidlFile().getLocator(nextInterface)));
				} else {
					qnameToInterface.put(qname, nextInterface);
				}
			}
		}

		// Ensure all Services are unique across the model
		Map qnameToService = new HashMap();
		typeIter = index.getAllServices().iterator();
		while (typeIter.hasNext()) {
			IImplementation nextService = (IImplementation) typeIter.next();
			QName qname = nextService.getQName();
			if (qname != null) {
				IImplementation existingService = (IImplementation) qnameToService
						.get(qname);
				if (existingService != null) {
					exceptionList.add(new ModelException(
							"The service " + qname + " is already defined in widl file " +
									existingService.getWidlFile().getResource().getURL(),
							nextService, nextService.getWidlFile().getLocator(nextService)));
				} else {
					qnameToService.put(qname, nextService);
				}
			}
		}

		// Ensure all service ids are unique across the model
		Map serviceIdToService = new HashMap();
		// Service ids are checked independently of QNames, so one service can be reported by both
		// checks.
		typeIter = index.getAllServices().iterator();
		while (typeIter.hasNext()) {
			IImplementation nextService = (IImplementation) typeIter.next();
			String serviceId = nextService.getServiceid();
			if (serviceId != null) {
				IImplementation existingService = (IImplementation) serviceIdToService
						.get(serviceId);
				if (existingService != null) {
					exceptionList.add(new ModelException(
							"The serviceid " + serviceId +
									" is already defined in widl file " +
									existingService.getWidlFile().getResource().getURL(),
							nextService, nextService.getWidlFile().getLocator(nextService)));
				} else {
					serviceIdToService.put(serviceId, nextService);
				}
			}
		}

		// Ensure all representation ids are unique across the model
		Map repIdToRep = new HashMap();
		Iterator repIter = index.getAllRepresentations().iterator();
		while (repIter.hasNext()) {
			IRepresentation nextRep = (IRepresentation) repIter.next();
			String repId = nextRep.getId();
			if (repId != null) {
				IRepresentation existingRep = (IRepresentation) repIdToRep.get(repId);
				if (existingRep != null) {
					exceptionList.add(new ModelException(
							"The representation " + repId +
									" is already defined in widl file " +
									existingRep.getWidlFile().getResource().getURL(),
							nextRep, nextRep.getWidlFile().getLocator(nextRep)));
				} else {
					repIdToRep.put(repId, nextRep);
				}
			}
		}

	}

	/**
	 * Used to mark required dependencies for validation of an IModelObject. For
	 * the model object, this will add all of the WidlFiles and XsdSchemas.
	 */
	public void getValidationDependencies(Set<IModelObject> result) {
		// Widl files are added before schemas, each followed by its own dependencies.
		int sz = _widls.size();
		for (int i = 0; i < sz; ++i) {
			IWidlFile wf = (IWidlFile) _widls.get(i);
			result.add(wf);
			wf.getValidationDependencies(result);
		}
		sz = _schemas.size();
		for (int i = 0; i < sz; ++i) {
			IXsdSchema schema = (IXsdSchema) _schemas.get(i);
			result.add(schema);
			schema.getValidationDependencies(result);
		}
	}

	public IModel getModel() {
		return this;
	}

	/**
	 * Gets an index of the model. The index should be thought of as an in
	 * memory database where the model information is stored in relation tables.
	 * An index provides faster access information about types, interfaces,
	 * services, and upcast and downcast relationships among other things. A new
	 * index is built on each call; the flag is ignored.
	 * 
	 * @param createIfInvalid
	 *            not used
	 * @return the index of the model
	 */
	public IModelIndex getIndex(boolean createIfInvalid) {
		// The flag has no effect, and a new index is built every time.
		return getIndex();
	}

	/**
	 * Gets an index of the model. The index should be thought of as an in
	 * memory database where the model information is stored in relation tables.
	 * An index provides faster access information about types, interfaces,
	 * services, and upcast and downcast relationships among other things. A new
	 * index is built on each call.
	 * 
	 * @return the index of the model. This never returns null.
	 */
	public IModelIndex getIndex() {
		return new ModelIndex(this);
	}

	/**
	 * Creates a grammar whose parse implementation is the specified class name
	 * and loads the Schema from the specified name in the classpath.
	 * 
	 * @param qname
	 *            the qname of the grammar
	 * @param parserClassName
	 *            the name of the parse class
	 * @param schemaName
	 *            the name of the grammar to be loaded
	 * @return the new created grammar
	 */
	public Grammar addGrammar(QName qname, String parserClassName, String schemaName) {
		Grammar g = new Grammar(this, qname, parserClassName, schemaName);
		_qnameToGrammar.put(qname, g);
		return g;
	}

	/**
	 * Gets the representation parser used for parsing a specific qualified
	 * element.
	 * 
	 * @param qname
	 *            the qualified element name
	 * @param parentWidlFile
	 *            the parent widl file
	 */
	public RepParserBase getParserForElement(QName qname, WidlFile parentWidlFile) {
		// An unknown element records one error and registers a NilParser grammar with an empty
		// schema name. Later lookups of the same qname find that grammar and add no further error.
		Grammar grammar = (Grammar) _qnameToGrammar.get(qname);
		if (grammar == null) {
			addError(new ModelException(
					"No parser for " + qname + " is available", parentWidlFile,
					parentWidlFile.getLocator()));
			grammar = addGrammar(qname, NilParser.class.getName(), "");
		}
		return grammar.getParser(parentWidlFile);
	}

	/**
	 * Gets the qualified names of the registered grammars.
	 * 
	 * @return java.util.Set
	 */
	public Set getGrammarQNames() {
		// This is the live key set of the grammar map, so it reflects later additions, and
		// removing a key removes that grammar.
		return _qnameToGrammar.keySet();
	}

	/**
	 * Get the list of known grammar schemas.
	 */
	public QName[] getGrammarSchemas() {
		List schemas = new ArrayList();
		// The schema is resolved relative to this class's package on the classpath.
		URL rurl = Model.class.getResource("widlbase.xsd");
		if (rurl == null) {
			addError(new ModelException(
					"Unable to find schema for grammar: urn:com:lanvebex:widl",
					this));
		} else {
			// The QName is used as a pair: the namespace URI holds the grammar namespace and the
			// local part holds the schema URL.
			schemas.add(new QName(Model.WIDL_BASE, rurl.toExternalForm()));
		}
		Iterator iter = _qnameToGrammar.values().iterator();
		while (iter.hasNext()) {
			Grammar g = (Grammar) iter.next();
			// Grammars whose isPlaceHolder is true contribute no schema.
			if (!g.isPlaceHolder()) {
				URL url = Model.class.getResource(g.getSchemaname());
				if (url != null) {
					schemas.add(new QName(g.getQName().getNamespaceURI(),
							url.toExternalForm()));
				} else {
					addError(new ModelException(
							"Unable to find schema for grammar: " + g.getSchemaname(),
							this));
				}
			}
		}
		// The widl base schema comes first when found. Grammar schemas follow in HashMap order.
		return (QName[]) schemas.toArray(new QName[schemas.size()]);
	}

	/**
	 * Return the concatenation used for widl files Can be overridden to
	 * override default concatenations Note: This method is not API.
	 * 
	 * @return the concatenation
	 */
	public String getWidlConcatenation() {
		return "resources/widl";
	}

	/**
	 * Return the concatenation used for xsd files Can be overridden to override
	 * default concatenations Note: This method is not API.
	 * 
	 * @return the concatenation
	 */
	public String getXsdConcatenation() {
		return "resources/xsd";
	}

	public IXsdSchema getSchema() {
		// The model is the root and belongs to no schema, so this returns null.
		return null;
	}

	/**
	 * The model belongs to no widl file, so this returns null.
	 */
	public IWidlFile getWidlFile() {
		return null;
	}

	// Logical names for the namespaces used in the managed grammar
	public static final String WIDL_WAS = "urn:com:lanvebex:widl:was";
	public static final String WIDL_WCF = "urn:com:lanvebex:widl:wcf";
	public static final String WIDL_DOC = "urn:com:lanvebex:widl:doc";
	public static final String WIDL_WSDL = "urn:com:lanvebex:widl:wsdl";
	public static final String WIDL_MANAGED = "urn:com:lanvebex:widl:managed";
	public static final String WIDL_BASE = "urn:com:lanvebex:widl";

	public static Class javaImplementationClass;
	public static Class javaInterfaceClass;
	public static Class javaHolderClass;
	public static Class javaTypeClass;
	public static Class javaDeserializerClass;
	public static Class javaSerializerClass;

	public static final QName MANAGED_MAPPING_TYPE = new QName(WIDL_MANAGED,
			"ManagedMappingType");

	public static final String LETTER_EXP = "[_$A-Za-z]";
	public static final String DIGIT_EXP = "[0-9]";
	/**
	 * A leading letter, _ or $, then letters or digits, so "com.x.Bar[][]" matches
	 * FQ_CLASSNAME_ARRAY_EXP.
	 */
	public static final String IDENTIFIER_EXP = LETTER_EXP + "(" + LETTER_EXP +
			"|" + DIGIT_EXP + ")*";
	/**
	 * Excludes < > | " \ / : * ? from a file name character. A dot is allowed, so "a.b/c.widl"
	 * matches WIDL_FILE_EXP, while "a\b.widl" does not.
	 */
	public static final String FILECHAR_EXP = "[^<>\\|\"\\\\/\\:\\*\\?]";
	public static final String FILENAME_EXP = "(" + FILECHAR_EXP + ")+";
	public static final String FILEPATH_EXP = FILENAME_EXP +
			"(/" + FILENAME_EXP + ")*";
	public static final String WIDL_FILE_EXP = FILEPATH_EXP + "\\.widl";
	public static final String XSD_FILE_EXP = FILEPATH_EXP + "\\.xsd";
	public static final String FQ_CLASSNAME_EXP = IDENTIFIER_EXP +
			"(\\." + IDENTIFIER_EXP + ")*";
	public static final String FQ_CLASSNAME_ARRAY_EXP = FQ_CLASSNAME_EXP + "(\\[\\])*";

	void ensureUniqueReps(List exceptions, IModelObject mo) {
		// Objects that are not interfaces, services or types leave map null, and nothing is
		// reported for them.
		Map map = null;
		if (mo instanceof IInterface) {
			map = getIndex().getRepresentationsForInterface((IInterface) mo);
		} else if (mo instanceof IImplementation) {
			map = getIndex().getRepresentationsForService((IImplementation) mo);
		} else if (mo instanceof IType) {
			map = getIndex().getRepresentationsForType((IType) mo);
		}
		Class[] classes = { javaImplementationClass, javaInterfaceClass,
				javaHolderClass, javaTypeClass, javaDeserializerClass,
				javaSerializerClass };
		if (map != null) {
			for (int i = 0; i < classes.length; ++i) {
				// Only entries under exactly these six classes are checked, and every entry under
				// them must be a JavaRepresentation or the cast fails.
				List rep = (List) map.get(classes[i]);
				// Null class names are not counted. For example, two JavaType entries naming A and
				// A, or A and null, give one distinct name, so each entry is reported at LOG_INFO
				// as redundant. Entries naming A and B give two distinct names, so each is
				// reported at LOG_ERROR as conflicting.
				if (rep != null && rep.size() > 1) {
					Set classNames = new HashSet();
					int sz = rep.size();
					for (int j = 0; j < sz; ++j) {
						JavaRepresentation jrep = (JavaRepresentation) rep.get(j);
						String cname = jrep.getClassName();
						if (cname != null) {
							classNames.add(cname);
						}
					}
					sz = rep.size();
					for (int j = 0; j < sz; ++j) {
						JavaRepresentation jrep = (JavaRepresentation) rep.get(j);
						String msg = classNames.size() > 1
								? "Multiple conflicting class representations for this entity: " +
										jrep.getClassName()
								: "Multiple redundant class representations for this entity: " +
										jrep.getClassName();
						exceptions.add(new ModelException(msg, jrep, null, null,
								classNames.size() > 1 ? LOG_ERROR : LOG_INFO));
					}
				}
			}
		}
	}
}
