/*
 * Loads one XML Schema document into the model by streaming it through a SAX handler, and records
 * its top-level types, elements, imports, includes and the type and element references it makes.
 * load() resets all state, gets the resource from the model's loader, seeds the imports with the
 * model's base type schema, then parses. The inner handler keeps a stack of open element names and
 * compares it with fixed root paths to decide what each start and end tag declares. Each
 * declaration and reference is mapped to a copy of the parser position for error reporting.
 * Imported or included schemas the model lacks are loaded recursively during the parse.
 */
package com.calnera.jsystem.ws.widl.parser;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.impl.PrefixMap;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.ElementRef;
import com.calnera.jsystem.ws.widl.IElement;
import com.calnera.jsystem.ws.widl.IField;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IReference;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.XsdSchemaRef;
import com.calnera.jsystem.xml.SAXReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.LocatorImpl;

public class XsdSchema implements IXsdSchema
{
	protected CATIMonitor _monitor = CATMonitorManager.get("webservices");

	private static final QName EL_SCHEMA = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "schema");
	private static final QName EL_COMPLEX_TYPE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "complexType");
	private static final QName EL_SIMPLE_TYPE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "simpleType");
	private static final QName EL_ELEMENT = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "element");
	private static final QName EL_IMPORT = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "import");
	private static final QName EL_INCLUDE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "include");
	private static final QName EL_SEQUENCE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "sequence");
	private static final QName EL_COMPLEX_CONTENT = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "complexContent");
	private static final QName EL_RESTRICTION = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "restriction");
	private static final QName EL_EXTENSION = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "extension");
	private static final QName EL_ATTRIBUTE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "attribute");
	private static final QName EL_CHOICE = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "choice");
	private static final QName EL_ANY = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "any");
	private static final QName EL_LIST = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "list");
	private static final QName EL_ANNOTATION = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "annotation");
	private static final QName EL_APPINFO = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "appinfo");
	private static final QName EL_GROUP = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "group");
	private static final QName EL_ATTRIBUTE_GROUP = new QName(Namespace.NS_SCHEMA.getNamespaceURI(), "attributeGroup");
	/**
	 * Has no namespace, and only its local part is compared in isWebServiceSchema, so the
	 * annotation is matched in any namespace.
	 */
	private static final QName EL_WEBSERVICE_SCHEMA = new QName("webserviceSchema");

	private static final String AT_TARGET_NAMESPACE = "targetNamespace";
	private static final String AT_NAME = "name";
	private static final String AT_SCHEMA_LOCATION = "schemaLocation";
	private static final String AT_MINOCCURS = "minOccurs";
	private static final String AT_MAXOCCURS = "maxOccurs";
	private static final String AT_NILLABLE = "nillable";
	private static final String AT_TYPE = "type";
	private static final String AT_BASE = "base";
	private static final String AT_REF = "ref";
	private static final String AT_ITEM_TYPE = "itemType";

	/**
	 * Each path lists every element from the document root down, and List.equals against the
	 * handler stack needs an exact match, so these only fire at that depth: a complexType nested
	 * inside an element never matches _complexTypePath.
	 */
	private static final List _schemaPath = Arrays.asList(new QName[] {EL_SCHEMA });
	private static final List _elementPath = Arrays.asList(new QName[] {EL_SCHEMA, EL_ELEMENT });
	private static final List _simpleTypePath = Arrays.asList(new QName[] {EL_SCHEMA, EL_SIMPLE_TYPE });
	private static final List _complexTypePath = Arrays.asList(new QName[] {EL_SCHEMA, EL_COMPLEX_TYPE });
	private static final List _fieldPath = Arrays.asList(new QName[] {EL_SCHEMA, EL_COMPLEX_TYPE, EL_SEQUENCE, EL_ELEMENT });
	private static final List _sequencePath = Arrays.asList(new QName[] {EL_SCHEMA, EL_COMPLEX_TYPE, EL_SEQUENCE });
	private static final List _includePath = Arrays.asList(new QName[] {EL_SCHEMA, EL_INCLUDE });
	private static final List _importPath = Arrays.asList(new QName[] {EL_SCHEMA, EL_IMPORT });
	private static final List _complexTypeExtensionPath = Arrays.asList(new QName[] {EL_SCHEMA, EL_COMPLEX_TYPE, EL_COMPLEX_CONTENT, EL_EXTENSION });
	private static final List _complexTypeRestrictionPath = Arrays.asList(new QName[] { EL_SCHEMA, EL_COMPLEX_TYPE, EL_COMPLEX_CONTENT, EL_RESTRICTION });
	private static final List _appInfoPath = Arrays.asList(new QName[] { EL_SCHEMA, EL_ANNOTATION, EL_APPINFO });

	private Model _model;
	private String _name;
	private IResource _resource;
	/**
	 * Set from the root element's targetNamespace attribute and used as the namespace of every
	 * declaration's QName; it stays null if the attribute is absent.
	 */
	String _targetNamespace;
	/**
	 * Keyed by QName, so a redeclared name keeps only the last declaration here while _types keeps
	 * both.
	 */
	private Map _nameToType;
	private List _types;
	private Map _nameToElement;
	private List _elements;
	private List _includedSchemas;
	private List _importedSchemas;
	/**
	 * Holds every reference made during the parse, including import and include refs, field types
	 * and dangling refs.
	 */
	private Set _references;
	private List _errors;
	// Current position of the parser
	private Locator _locator;
	// This locator used for storing location of the current declaration
	private Locator _declLocator;
	// ModelObject to locator map
	private Map _modelObjectToLocator;

	XsdSchema(Model model, String name)
	{
		_model = model;
		_name = name;
		_nameToType = new HashMap();
		_types = new ArrayList();
		_nameToElement = new HashMap();
		_elements = new ArrayList();
		_includedSchemas = new ArrayList();
		_importedSchemas = new ArrayList();
		_references = new HashSet();
		_modelObjectToLocator = new HashMap();
		_errors = new ArrayList();
	}

	public IXsdSchema getSchema()
	{
		return this;
	}

	public IWidlFile getWidlFile()
	{
		return null;
	}

	public IModel getModel()
	{
		return _model;
	}

	public IResource getResource()
	{
		return _resource;
	}

	public String getName()
	{
		return _name;
	}

	public String getTargetNamespace()
	{
		return _targetNamespace;
	}

	public List getIncludedSchemas()
	{
		return _includedSchemas;
	}

	public List getImportedSchemas()
	{
		return _importedSchemas;
	}

	/**
	 * Returns a fresh set built from the name map, so callers may change it without affecting the
	 * schema.
	 */
	public Set getTypes()
	{
		HashSet set = new HashSet();
		Utils.addAll(set, _nameToType.values());
		return set;
	}

	public Set getElements()
	{
		HashSet set = new HashSet();
		Utils.addAll(set, _nameToElement.values());
		return set;
	}

	public Set getReferences()
	{
		return _references;
	}

	public IType getTypeByQName(QName qname)
	{
		return (IType) _nameToType.get(qname);
	}

	public IElement getElementByQName(QName qname)
	{
		return (IElement) _nameToElement.get(qname);
	}

	/**
	 * Looks first in this schema and its imports, which load() seeds with the base type schema,
	 * then in includes in document order. The first group is gathered in a HashSet, so when
	 * several of those schemas declare the same QName the one returned depends on set iteration
	 * order; refs that do not resolve are skipped.
	 */
	public IType findType(QName qname)
	{
		Set s = new HashSet();
		s.add(new XsdSchemaRef(_name, this));
		Utils.addAll(s, _importedSchemas);
		IType t = null;
		for (Iterator i = s.iterator(); i.hasNext();) {
			XsdSchemaRef schemaRef = (XsdSchemaRef) i.next();
			XsdSchema schema = (XsdSchema) schemaRef.resolve();
			if (schema == null) {
				continue;
			}
			t = schema.getTypeByQName(qname);
			if (t != null) {
				break;
			}
		}
		if (t != null) {
			return t;
		}
		for (Iterator i = _includedSchemas.iterator(); i.hasNext();) {
			XsdSchemaRef ref = (XsdSchemaRef) i.next();
			XsdSchema schema = (XsdSchema) ref.resolve();
			if (schema == null) {
				continue;
			}
			t = schema.getTypeByQName(qname);
			if (t != null) {
				return t;
			}
		}
		return t;
	}

	/**
	 * Same search order and rules as findType, applied to element declarations.
	 */
	public IElement findElement(QName qname)
	{
		Set s = new HashSet();
		s.add(new XsdSchemaRef(_name, this));
		Utils.addAll(s, _importedSchemas);
		IElement e = null;
		for (Iterator i = s.iterator(); i.hasNext();) {
			XsdSchemaRef schemaRef = (XsdSchemaRef) i.next();
			XsdSchema schema = (XsdSchema) schemaRef.resolve();
			if (schema == null) {
				continue;
			}
			e = schema.getElementByQName(qname);
			if (e != null) {
				break;
			}
		}
		if (e != null) {
			return e;
		}
		for (Iterator i = _includedSchemas.iterator(); i.hasNext();) {
			XsdSchemaRef ref = (XsdSchemaRef) i.next();
			XsdSchema schema = (XsdSchema) ref.resolve();
			if (schema == null) {
				continue;
			}
			e = schema.getElementByQName(qname);
			if (e != null) {
				return e;
			}
		}
		return e;
	}

	/**
	 * Copies the declaration locator because the handler replaces _declLocator at the start of
	 * each top-level declaration.
	 */
	void addType(IType t)
	{
		_types.add(t);
		_nameToType.put(t.getQName(), t);
		_model.fireModelObjectCreated(t);
		if (_declLocator != null) {
			_modelObjectToLocator.put(t, new LocatorImpl(_declLocator));
		}
	}

	void addElement(IElement e)
	{
		_elements.add(e);
		_nameToElement.put(e.getQName(), e);
		_model.fireModelObjectCreated(e);
		if (_declLocator != null) {
			_modelObjectToLocator.put(e, new LocatorImpl(_declLocator));
		}
	}

	/**
	 * Stores a copy of the current parser position, so this must only be called during a parse
	 * after the parser has supplied a locator.
	 */
	void addReference(IReference reference)
	{
		_references.add(reference);
		_modelObjectToLocator.put(reference, new LocatorImpl(_locator));
	}

	/**
	 * Clears every collection first so a schema can be loaded again without keeping stale
	 * declarations, references or errors from the previous run.
	 */
	public void load()
	{
		_nameToType.clear();
		_types.clear();
		_nameToElement.clear();
		_elements.clear();
		_includedSchemas.clear();
		_importedSchemas.clear();
		_modelObjectToLocator.clear();
		_references.clear();
		_errors.clear();
		_resource = _model.getResourceLoader().getXsdSchemaResourceByName(_name);
		// A missing resource is recorded as an error rather than thrown, so callers see it only
		// through validate.
		if (_resource == null) {
			_errors.add(new ModelException("Unable to load schema " + _name, this));
			return;
		}
		if (_monitor.isTracing(2)) {
			_monitor.traceText("Loading " + _resource.getURL());
		}
		InputStream is = null;
		try {
			// Added before parsing so that type lookups through findType also reach the model's
			// base type schema.
			_importedSchemas.add(new XsdSchemaRef(_model.getBaseTypeSchema()
				.getName(), this));
			SAXReader reader = new SAXReader();
			EventHandler handler = new XsdSchema.EventHandler();
			reader.setContentHandler(handler);
			reader.setErrorHandler(handler);
			// Namespace processing is needed because the handler identifies schema elements by
			// namespace URI and local name, and it drives the prefix map used by getReference.
			reader.setFeature("http://xml.org/sax/features/namespaces", true);
			reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
			is = _resource.getURL().openStream();
			InputSource is1 = new InputSource(is);
			is1.setSystemId(_resource.getURL().toExternalForm());
			reader.parse(is1);
		} catch (Throwable e) {
			_errors.add(new ModelException(e.getMessage(), this, _locator, e));
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					System.out.println(Utils.toString(e));
					_errors.add(new ModelException(e.getMessage(), this, _locator, e));
				}
			}
		}
	}

	/**
	 * Reports stored load errors, then checks imports and includes together for repeated names:
	 * importing "a.xsd" twice yields one warning for the second occurrence.
	 */
	public void validate(List errors)
	{
		Utils.addAll(errors, _errors);
		Set set = new HashSet();
		List list = new ArrayList();
		Utils.addAll(list, _importedSchemas);
		Utils.addAll(list, _includedSchemas);
		for (int i = 0, length = list.size(); i < length; i++) {
			XsdSchemaRef ref = (XsdSchemaRef) list.get(i);
			if (ref == null) {
				continue;
			}
			String name = ref.getName();
			if (name == null) {
				continue;
			}
			if (set.contains(name)) {
				errors.add(new ModelException("Duplicate import or include: " + name, ref, null, null, ModelException.SEVERITY_WARNING));
			} else {
				set.add(name);
			}
		}
		// The pattern describes one or more '/'-separated segments free of the characters < > | "
		// \ / : * ? ending in .xsd, e.g. "types/common.xsd".
		if (!Utils.matches("([^<>\\|\"\\\\/\\:\\*\\?])+(/([^<>\\|\"\\\\/\\:\\*\\?])+)*\\.xsd", _name)) {
			errors.add(new ModelException("Invalid file name: " + _name, this));
		}
	}

	public void getValidationDependencies(Set deps)
	{
		// Only types are added, in declaration order, each followed by its own dependencies;
		// elements contribute nothing.
		for (int i = 0, length = _types.size(); i < length; i++) {
			IType t = (IType) _types.get(i);
			deps.add(t);
			t.getValidationDependencies(deps);
		}
	}

	public Locator getLocator(IModelObject mo)
	{
		return (Locator) _modelObjectToLocator.get(mo);
	}

	/**
	 * SAX handler for one load() call. _fields collects the sequence fields of the current
	 * top-level declaration and is set to null once the declaration cannot map to a bean or array
	 * type; _danglingRefs collects references found inside it until endElement attaches them.
	 */
	class EventHandler extends DefaultHandler
	{
		private List _stack;
		private PrefixMap _prefixMap;
		private QName _declQName;
		private List _fields;
		private Set _danglingRefs;
		private TypeRef _parentTypeRef;
		private Set _antiPatternElements;

		public EventHandler()
		{
			_stack = new ArrayList();
			_prefixMap = new PrefixMap();
			_danglingRefs = new HashSet();
			_antiPatternElements = new HashSet();
			// Any of these elements opening while fields are being collected turns the declaration
			// into a plain type.
			_antiPatternElements.add(XsdSchema.EL_COMPLEX_TYPE);
			_antiPatternElements.add(XsdSchema.EL_SIMPLE_TYPE);
			_antiPatternElements.add(XsdSchema.EL_ELEMENT);
			_antiPatternElements.add(XsdSchema.EL_ATTRIBUTE);
			_antiPatternElements.add(XsdSchema.EL_CHOICE);
			_antiPatternElements.add(XsdSchema.EL_COMPLEX_CONTENT);
			_antiPatternElements.add(XsdSchema.EL_ANY);
		}

		public void setDocumentLocator(Locator locator)
		{
			// The parser updates this locator as it advances, so reading it later gives the
			// current position, not the position at this call.
			XsdSchema.this._locator = locator;
		}

		public void startElement(String namespaceUri, String localName, String raw, Attributes atts)
			throws SAXException
		{
			try {
				QName qname = new QName(namespaceUri, localName);
				// The name is pushed before any test, so path comparisons include the element
				// being opened.
				_stack.add(qname);
				if (XsdSchema._schemaPath.equals(_stack)) {
					XsdSchema.this._targetNamespace = atts.getValue(AT_TARGET_NAMESPACE);
					return;
				} else if ((XsdSchema._complexTypePath.equals(_stack))
					|| (XsdSchema._simpleTypePath.equals(_stack))) {
					_fields = new ArrayList();
					_declQName = new QName(XsdSchema.this._targetNamespace, atts
						.getValue(AT_NAME));
					XsdSchema.this._declLocator = new LocatorImpl(XsdSchema.this._locator);
					_parentTypeRef = null;
					_danglingRefs.clear();
					return;
				} else if (XsdSchema._elementPath.equals(_stack)) {
					_fields = new ArrayList();
					_declQName = new QName(XsdSchema.this._targetNamespace, atts
						.getValue(AT_NAME));
					XsdSchema.this._declLocator = new LocatorImpl(XsdSchema.this._locator);
					_parentTypeRef = null;
					_danglingRefs.clear();
				}
				// Only a direct child element of schema/complexType/sequence counts as a field,
				// and only while no anti-pattern has been seen.
				if ((XsdSchema._fieldPath.equals(_stack)) && (_fields != null)) {
					String nillable = atts.getValue(XsdSchema.AT_NILLABLE);
					String minOccurs = atts.getValue(XsdSchema.AT_MINOCCURS);
					String maxOccurs = atts.getValue(XsdSchema.AT_MAXOCCURS);
					String type = atts.getValue(XsdSchema.AT_TYPE);
					String name = atts.getValue(XsdSchema.AT_NAME);
					if ((type != null) && (type.length() > 0)) {
						// Worked values: no minOccurs gives 1, minOccurs="0" makes the field
						// optional; maxOccurs="unbounded" gives Integer.MAX_VALUE and "2" gives 2,
						// both making the last Field argument true. A non-numeric value throws and
						// is wrapped as an "Internal error" below.
						boolean isNillable = nillable != null ? Boolean.parseBoolean(nillable)
							: false;
						int minOccursNumber = minOccurs != null ? new Integer(minOccurs)
							.intValue() : 1;
						int maxOccursNumber = maxOccurs != null ? "unbounded".equals(maxOccurs) ? Integer.MAX_VALUE
							: new Integer(maxOccurs).intValue()
							: 1;
						QName qname2 = getReference(type);
						if (qname2 != null) {
							Field field = new Field(XsdSchema.this, name, qname2,
								minOccursNumber == 0, isNillable, maxOccursNumber > 1);
							XsdSchema.this.addReference(field.getType());
							_fields.add(field);
							// Returning here skips the checks below, so a field's type is not yet
							// a dangling ref; it becomes one only if an anti-pattern later
							// discards the fields.
							return;
						}
					}
				} else if ((XsdSchema._complexTypeExtensionPath.equals(_stack))
					|| (XsdSchema._complexTypeRestrictionPath.equals(_stack))) {
					QName qname2 = getReference(atts.getValue(AT_BASE));
					if (qname2 == null) {
						XsdSchema.this._errors.add(new ModelException("Unable to resolve type reference "
							+ atts.getValue(AT_BASE)
							+ " because the prefix in undefined", XsdSchema.this,
							XsdSchema.this._locator));
					} else {
						// Only complexContent extension or restriction of a top-level complexType
						// sets the parent type; since complexContent is an anti-pattern element,
						// such a type never becomes a bean or array.
						_parentTypeRef = new TypeRef(qname2, null);
						addDanglingRef(_parentTypeRef);
					}
					return;
				}
				// Any other extension or restriction, such as inside simpleContent or simpleType,
				// only records its base as a dangling ref.
				if ((qname.equals(XsdSchema.EL_EXTENSION))
					|| (qname.equals(XsdSchema.EL_RESTRICTION))) {
					QName qname2 = getReference(atts.getValue(AT_BASE));
					if (qname2 == null) {
						XsdSchema.this._errors.add(new ModelException("Unable to resolve type reference "
							+ atts.getValue(AT_BASE)
							+ " because the prefix in undefined", XsdSchema.this,
							XsdSchema.this._locator));
					} else {
						addDanglingRef(new TypeRef(qname2, null));
					}
				}
				// Elements inside a group are skipped, so their type and ref attributes create no
				// references; type takes precedence over ref when both are present.
				if ((qname.equals(XsdSchema.EL_ELEMENT))
					&& (!_stack.contains(XsdSchema.EL_GROUP))) {
					if (atts.getValue(AT_TYPE) != null) {
						QName qname2 = getReference(atts.getValue(AT_TYPE));
						if (qname2 == null) {
							XsdSchema.this._errors.add(new ModelException("Unable to resolve type reference "
								+ atts.getValue(AT_TYPE)
								+ " because the prefix in undefined", XsdSchema.this,
								XsdSchema.this._locator));
						} else {
							addDanglingRef(new TypeRef(qname2, null));
						}
					} else if (atts.getValue(AT_REF) != null) {
						QName qname2 = getReference(atts.getValue(AT_REF));
						if (qname2 == null) {
							XsdSchema.this._errors.add(new ModelException("Unable to resolve element reference "
								+ atts.getValue(AT_REF)
								+ " because the prefix in undefined", XsdSchema.this,
								XsdSchema.this._locator));
						} else {
							addDanglingRef(new ElementRef(qname2, null));
						}
					}
				}
				// Attributes inside an attributeGroup, or without a type, create no reference.
				if ((qname.equals(XsdSchema.EL_ATTRIBUTE))
					&& (!_stack.contains(XsdSchema.EL_ATTRIBUTE_GROUP))
					&& (atts.getValue(XsdSchema.AT_TYPE) != null)) {
					QName qname2 = getReference(atts.getValue(XsdSchema.AT_TYPE));
					if (qname2 == null) {
						XsdSchema.this._errors.add(new ModelException("Unable to resolve type reference "
							+ atts.getValue(XsdSchema.AT_TYPE)
							+ " because the prefix in undefined", XsdSchema.this,
							XsdSchema.this._locator));
					} else {
						addDanglingRef(new TypeRef(qname2, null));
					}
				}
				if ((qname.equals(XsdSchema.EL_LIST))
					&& (atts.getValue(XsdSchema.AT_ITEM_TYPE) != null)) {
					QName qname2 = getReference(atts.getValue(XsdSchema.AT_ITEM_TYPE));
					if (qname2 == null) {
						XsdSchema.this._errors.add(new ModelException("Unable to resolve type reference "
							+ atts.getValue(XsdSchema.AT_ITEM_TYPE)
							+ " because the prefix in undefined", XsdSchema.this,
							XsdSchema.this._locator));
					} else {
						addDanglingRef(new TypeRef(qname2, null));
					}
				}
				// Nested constructs prevent mapping to a bean or array type: keep the field types as plain references
				if ((_antiPatternElements.contains(qname))
					&& (_fields != null)) {
					for (int i = 0; i < _fields.size(); i++) {
						IField field = (IField) _fields.get(i);
						_danglingRefs.add(field.getType());
					}
					_fields = null;
				}
				// The ref keeps the raw schemaLocation while the model lookup uses the path
				// resolved against this schema's name; the nested load() runs to completion inside
				// this parse before this document continues.
				if (XsdSchema._importPath.equals(_stack)) {
					String name = Utils.relativePath(XsdSchema.this._name, atts
						.getValue(XsdSchema.AT_SCHEMA_LOCATION));
					XsdSchemaRef ref = new XsdSchemaRef(atts.getValue(XsdSchema.AT_SCHEMA_LOCATION),
						XsdSchema.this);
					XsdSchema.this.addReference(ref);
					XsdSchema.this._importedSchemas.add(ref);
					if ((XsdSchema.this._model.findSchemaByName(name) == null)
						&& (XsdSchema.this._model.getResourceLoader()
							.getXsdSchemaResourceByName(name) != null)) {
						XsdSchema.this._model.addXsdSchema(name).load();
					}
					return;
				} else if (!XsdSchema._includePath.equals(_stack)) {
					return;
				}
				String name = Utils.relativePath(XsdSchema.this._name, atts
					.getValue(XsdSchema.AT_SCHEMA_LOCATION));
				XsdSchemaRef ref = new XsdSchemaRef(atts.getValue(XsdSchema.AT_SCHEMA_LOCATION),
					XsdSchema.this);
				XsdSchema.this.addReference(ref);
				XsdSchema.this._includedSchemas.add(ref);
				if ((XsdSchema.this._model.findSchemaByName(name) == null)
					&& (XsdSchema.this._model.getResourceLoader()
						.getXsdSchemaResourceByName(name) != null)) {
					XsdSchema.this._model.addXsdSchema(name).load();
				}
				return;
			} catch (Exception e) {
				throw new SAXParseException("Internal error",
					XsdSchema.this._locator, e);
			}
		}

		public void endElement(String namespaceUri, String localName, String raw)
			throws SAXException
		{
			try {
				// The stack still holds the closing element, so these paths match the end of a
				// top-level declaration; every branch pops it before returning.
				if ((XsdSchema._complexTypePath.equals(_stack))
					|| (XsdSchema._simpleTypePath.equals(_stack))) {
					if ((_fields != null) && (_fields.size() > 0)) {
						// A single repeated field, e.g. one element with maxOccurs="unbounded",
						// makes an array type.
						if (_fields.size() == 1) {
							Field field = (Field) _fields.get(0);
							if (field.isUnbounded()) {
								ArrayType type = new ArrayType(XsdSchema.this, _declQName,
									field);
								XsdSchema.this.addType(type);
								// The field reuses the locator recorded when its type reference
								// was added at the field's start tag.
								XsdSchema.this._modelObjectToLocator.put(field,
									XsdSchema.this.getLocator(field.getType()));
								_stack.remove(_stack.size() - 1);
								return;
							}
						}
						// Two or more fields become a bean only if none repeats; one repeated
						// field among several makes the declaration fall through to a plain type.
						boolean beanType = true;
						for (int i = 0, length = _fields.size(); i < length; i++) {
							Field field = (Field) _fields.get(i);
							if (field.isUnbounded()) {
								beanType = false;
								break;
							}
						}
						if (beanType) {
							BeanType type = new BeanType(XsdSchema.this, _declQName,
								_fields);
							XsdSchema.this._modelObjectToLocator.put(type,
								XsdSchema.this._declLocator);
							for (int i = 0, length = _fields.size(); i < length; i++) {
								Field field = (Field) _fields.get(i);
								XsdSchema.this._modelObjectToLocator.put(field,
									XsdSchema.this.getLocator(field.getType()));
							}
							XsdSchema.this.addType(type);
							_stack.remove(_stack.size() - 1);
							return;
						}
					}
					// Reached for empty or discarded field lists and mixed repeat counts; only
					// this path sets the parent type and attaches dangling refs.
					Type type = new Type(XsdSchema.this, _declQName);
					if (_parentTypeRef != null) {
						type.setParentTypeRef(_parentTypeRef);
					}
					XsdSchema.this.addType(type);
					fixDanglingRefs(type);
				} else if (XsdSchema._elementPath.equals(_stack)) {
					Element element = new Element(XsdSchema.this, _declQName);
					XsdSchema.this.addElement(element);
					fixDanglingRefs(element);
				}
				_stack.remove(_stack.size() - 1);
				return;
			} catch (Exception e) {
				throw new SAXParseException("Internal error",
					XsdSchema.this._locator, e);
			}
		}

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
		 * An unprefixed name takes the default namespace in scope, e.g. "Order" under
		 * xmlns="urn:x" gives {urn:x}Order; "xsd:string" uses the URI bound to xsd, and an unbound
		 * prefix returns null so callers report an error.
		 */
		public QName getReference(String ref)
		{
			String[] array = Utils.arraySplit(ref, ":");
			if (array.length == 1) {
				return new QName(_prefixMap.getUriForPrefix(""), array[0]);
			}
			String uri = _prefixMap.getUriForPrefix(array[0]);
			if (uri == null) {
				return null;
			}
			return new QName(uri, array[1]);
		}

		/**
		 * The ref is kept both for attaching to the current declaration and in the schema-wide
		 * reference set with its position.
		 */
		private void addDanglingRef(IReference ref)
		{
			_danglingRefs.add(ref);
			XsdSchema.this.addReference(ref);
		}

		/**
		 * Points each collected reference at the just-finished declaration; the set is emptied
		 * only when the next top-level declaration starts, not here.
		 */
		private void fixDanglingRefs(SchemaDecl type)
		{
			for (Iterator i = _danglingRefs.iterator(); i.hasNext();) {
				IReference ref = (IReference) i.next();
				if ((ref instanceof TypeRef)) {
					((TypeRef) ref).setSource(type);
				} else if ((ref instanceof ElementRef)) {
					((ElementRef) ref).setSource(type);
				}
				type.addReference(ref);
			}
		}
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append("XsdSchema(");
		// With a resource whose URL is null this prints "XsdSchema()"; the name is used only when
		// no resource is loaded.
		if (_resource != null) {
			URL url = _resource.getURL();
			if (url != null) {
				buff.append(url.toExternalForm());
			}
		} else {
			buff.append(_name);
		}
		buff.append(")");
		return buff.toString();
	}

	public void restoreState(Object object)
	{
		throw new UnsupportedOperationException();
	}

	public Object saveState()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Reports whether a resource is flagged as a web service schema: three hard-wired file names
	 * always count, otherwise the document is parsed and flagged when webserviceSchema sits
	 * directly under schema/annotation/appinfo. A null resource, or a parse or read failure before
	 * the flag is found, gives false.
	 */
	public static boolean isWebServiceSchema(IResource resource)
	{
		// A list serves as a flag the anonymous handler can set, since it can only capture a final
		// local.
		final List annotations = new ArrayList();
		if (resource != null) {
			String filename = resource.getURL().toString();
			if ((filename.indexOf("3dxml/3DXML.xsd") != -1)
				|| (filename.indexOf("3dxml/3DXMLManifest.xsd") != -1)
				|| (filename.indexOf("3dxml/3DXMLMesh.xsd") != -1))
				annotations.add(Boolean.TRUE);
			else {
				InputStream is = null;
				try {
					SAXReader reader = new SAXReader();
					reader.setContentHandler(new DefaultHandler() {
						List _stack = new ArrayList();

						public void startElement(String namespaceUri, String localName,
							String raw, Attributes atts)
							throws SAXException
						{
							// Checked before pushing, so the stack equals the parent's path at
							// this point.
							if ((XsdSchema._appInfoPath.equals(_stack))
								&& (localName.equals(XsdSchema.EL_WEBSERVICE_SCHEMA
									.getLocalPart()))) {
								annotations.add(Boolean.TRUE);
							}
							QName qname = new QName(namespaceUri, localName);
							_stack.add(qname);
						}

						public void endElement(String namespaceUri, String localName,
							String raw)
							throws SAXException
						{
							_stack.remove(_stack.size() - 1);
						}
					});
					reader.setFeature("http://xml.org/sax/features/namespaces", true);
					reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
					is = resource.getURL().openStream();
					InputSource is1 = new InputSource(is);
					is1.setSystemId(resource.getURL().toExternalForm());
					reader.parse(is1);
				} catch (Throwable t) {
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
		return annotations.size() > 0;
	}
}
