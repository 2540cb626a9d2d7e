/*
 * Reads and writes the Java-mapping section of a WIDL file. During SAX parsing, startElement turns
 * each of six element kinds (type, holder, serializer, deserializer, interface, implementation)
 * into a Java representation object, using constructors found by reflection and registered per
 * element name. instantiateRep builds the object, records its location and adds it to the WIDL
 * file. startElement then attaches an entity reference and tells the model. save does the reverse:
 * it sorts the given representations by class and writes one wrapper element per non-empty group,
 * all inside a single representation element.
 */
package com.calnera.jsystem.ws.widl.parser.java;

import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IRepresentation;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.ImplementationRef;
import com.calnera.jsystem.ws.widl.InterfaceRef;
import com.calnera.jsystem.ws.widl.ModelException;
import com.calnera.jsystem.ws.widl.Namespace;
import com.calnera.jsystem.ws.widl.TypeRef;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.RepParserBase;
import com.calnera.jsystem.ws.widl.parser.Representation;
import com.calnera.jsystem.ws.widl.parser.WidlFile;
import com.calnera.jsystem.xml.IWriter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The inherited _widl receives every parse error and every new representation, so a failed element
 * is reported there and parsing goes on.
 */
public class JavaParser extends RepParserBase {
	/**
	 * Each registered class must declare a public constructor taking (String, String, boolean).
	 * Boolean.TYPE is the primitive boolean, so a constructor declared with Boolean would not be
	 * found and getConstructor throws NoSuchMethodException.
	 */
	public JavaParser(WidlFile widlFile) throws SecurityException, NoSuchMethodException, ClassNotFoundException {
		super(widlFile);
		// Only the singular element names are keys. The plural wrapper names have no constructor,
		// and startElement matches none of its branches for them.
		_repNameToCtor.put(EL_MANAGED_SERIALIZER, Model.javaSerializerClass.getConstructor(new Class[] { String.class, String.class, Boolean.TYPE }));
		_repNameToCtor.put(EL_MANAGED_DESERIALIZER, Model.javaDeserializerClass.getConstructor(new Class[] { String.class, String.class, Boolean.TYPE }));
		_repNameToCtor.put(EL_MANAGED_TYPE, Model.javaTypeClass.getConstructor(new Class[] { String.class, String.class, Boolean.TYPE }));
		_repNameToCtor.put(EL_MANAGED_HOLDER, Model.javaHolderClass.getConstructor(new Class[] { String.class, String.class, Boolean.TYPE }));
		_repNameToCtor.put(EL_MANAGED_INTERFACE, Model.javaInterfaceClass.getConstructor(new Class[] { String.class, String.class, Boolean.TYPE }));
		_repNameToCtor.put(EL_MANAGED_IMPLEMENTATION, Model.javaImplementationClass.getConstructor(new Class[] { String.class, String.class, Boolean.TYPE }));
	}
	/**
	 * Returns the new representation, or null after recording an error. An unregistered repName
	 * leaves ctor null, and the exception that follows is caught and reported like a failure in
	 * the constructor itself.
	 */
	private JavaRepresentation instantiateRep(QName repName, String id, IWidlFile widlFile, String className, boolean generated) {
		Constructor ctor = (Constructor) _repNameToCtor.get(repName);
		try {
			// The argument order must match the registered signature (id, class name, generated).
			// The boolean is boxed because newInstance takes Objects, and reflection unboxes it
			// for the primitive parameter.
			JavaRepresentation rep = (JavaRepresentation) ctor.newInstance(new Object[] { id, className, Boolean.valueOf(generated) });
			// Recording and registering happen only after construction succeeds, so a failed
			// element adds nothing to the file.
			_widl.keepLocation(rep);
			((WidlFile) widlFile).addRepresentation(rep);
			return rep;
		}
		catch (Exception x) {
			// The failure is added as an error instead of being thrown, so the SAX parse continues
			// with the next element.
			_widl.addError(new ModelException(x.getMessage(), _widl, _widl.getLocator()));
			return null;
		}
	}
	
	/**
	 * Called for every element in this section. Recognised elements become representations;
	 * unknown names, including the plural wrappers, are ignored silently.
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		String id = attributes.getValue("id");
		// If generated is absent, it defaults to true. A present value is true only for the text
		// "true" in any letter case, so generated="yes" gives false.
		boolean generated = attributes.getValue("generated") != null? Boolean.valueOf(attributes.getValue("generated")).booleanValue(): true;
		// When there is no id attribute, a fresh id from Representation is used, so every created
		// representation has one.
		if (id == null)
			id = Representation.newRepId();
		// The class attribute is not checked here and may be null. JavaRepresentation.validate
		// reports a missing class name later.
		String className = attributes.getValue("class");
		QName entity = null;
		// entityRef holds a prefixed name that _widl resolves to a QName. If the attribute is
		// absent, entity stays null and the reference below gets a null QName, which save then
		// leaves out.
		if (attributes.getValue("entityRef") != null) {
			entity = _widl.getReference(attributes.getValue("entityRef"));
			// An unresolved prefix aborts the whole element, so no representation is created for
			// it.
			if (entity == null) {
				_widl.addError(new ModelException("Unable to resolve entity reference " + attributes.getValue("entityRef") + " because the prefix in undefined", _widl, _widl.getLocator()));
				return;
			}
		}
		// The six branches differ only in the element name and the reference class:
		// ImplementationRef, InterfaceRef, or TypeRef for the other four.
		if (new QName(uri, localName).equals(EL_MANAGED_IMPLEMENTATION)) {
			JavaRepresentation rep = instantiateRep(EL_MANAGED_IMPLEMENTATION, id, _widl, className, generated);
			if (rep != null) {
				// The reference and the representation point at each other. The creation event
				// fires only after the entity is attached, so listeners see the link in place.
				ImplementationRef ref = new ImplementationRef(entity, rep);
				rep.setEntity(ref);
				_widl.keepLocation(ref);
				((Model) _widl.getModel()).fireModelObjectCreated(rep);
			}
		}
		else if (new QName(uri, localName).equals(EL_MANAGED_INTERFACE)) {
			JavaRepresentation rep = instantiateRep(EL_MANAGED_INTERFACE, id, _widl, className, generated);
			if (rep != null) {
				InterfaceRef ref = new InterfaceRef(entity, rep);
				rep.setEntity(ref);
				_widl.keepLocation(ref);
				((Model) _widl.getModel()).fireModelObjectCreated(rep);
			}
		}
		else if (new QName(uri, localName).equals(EL_MANAGED_HOLDER)) {
			JavaRepresentation rep = instantiateRep(EL_MANAGED_HOLDER, id, _widl, className, generated);
			if (rep != null) {
				TypeRef ref = new TypeRef(entity, rep);
				rep.setEntity(ref);
				_widl.keepLocation(ref);
				((Model) _widl.getModel()).fireModelObjectCreated(rep);
			}
		}
		else if (new QName(uri, localName).equals(EL_MANAGED_SERIALIZER)) {
			JavaRepresentation rep = instantiateRep(EL_MANAGED_SERIALIZER, id, _widl, className, generated);
			if (rep != null) {
				TypeRef ref = new TypeRef(entity, rep);
				rep.setEntity(ref);
				_widl.keepLocation(ref);
				((Model) _widl.getModel()).fireModelObjectCreated(rep);
			}
		}
		else if (new QName(uri, localName).equals(EL_MANAGED_DESERIALIZER)) {
			JavaRepresentation rep = instantiateRep(EL_MANAGED_DESERIALIZER, id, _widl, className, generated);
			if (rep != null) {
				TypeRef ref = new TypeRef(entity, rep);
				rep.setEntity(ref);
				_widl.keepLocation(ref);
				((Model) _widl.getModel()).fireModelObjectCreated(rep);
			}
		}
		else if (new QName(uri, localName).equals(EL_MANAGED_TYPE)) {
			JavaRepresentation rep = instantiateRep(EL_MANAGED_TYPE, id, _widl, className, generated);
			if (rep != null) {
				TypeRef ref = new TypeRef(entity, rep);
				rep.setEntity(ref);
				_widl.keepLocation(ref);
				((Model) _widl.getModel()).fireModelObjectCreated(rep);
			}
		}
	}
	
	/**
	 * Writes the given representations as XML. prefixToNS is looked up by namespace URI and
	 * returns a prefix. Groups are always written in a fixed order: types, holders, serializers,
	 * deserializers, interfaces, implementations. Input order is kept within each group.
	 */
	public void save(Map prefixToNS, IWriter writer, List repsToSave) throws Throwable {
		List types = new ArrayList();
		List holders = new ArrayList();
		List serializers = new ArrayList();
		List deserializers = new ArrayList();
		List interfaces = new ArrayList();
		List implementations = new ArrayList();
		int count = repsToSave.size();
		// The list is split by concrete class. Objects that are none of the six Java classes are
		// skipped without an error.
		for (int i = 0; i < count; i++) {
			IRepresentation rep = (IRepresentation) repsToSave.get(i);
			if (rep instanceof JavaType)
				types.add(rep);
			else if (rep instanceof JavaHolder)
				holders.add(rep);
			else if (rep instanceof JavaSerializer)
				serializers.add(rep);
			else if (rep instanceof JavaDeserializer)
				deserializers.add(rep);
			else if (rep instanceof JavaInterface)
				interfaces.add(rep);
			else if (rep instanceof JavaImplementation)
				implementations.add(rep);
		}
		// When nothing qualifies, not even the enclosing representation element is written.
		if (types.size() + holders.size() + serializers.size() + deserializers.size() + interfaces.size() + implementations.size() > 0) {
			writer.writeStartElement(WidlFile.EL_REPRESENTATION.getLocalPart(), WidlFile.EL_REPRESENTATION.getNamespaceURI(), "widl");
			String repPrefix = "managed";
			// Declares the managed prefix as a namespace attribute, so the wrapper elements
			// written with repPrefix below resolve to that namespace.
			writer.writeAttribute(repPrefix, "urn:com:lanvebex:widl:managed", Namespace.NS_NS.getNamespaceURI());
			// Writes xsi:type as the managed prefix plus the local part of
			// Model.MANAGED_MAPPING_TYPE. The xsi prefix comes from prefixToNS.
			writer.writeAttribute("type", repPrefix + ":" + Model.MANAGED_MAPPING_TYPE.getLocalPart(), Namespace.NS_XSI.getNamespaceURI(), (String) prefixToNS.get(Namespace.NS_XSI.getNamespaceURI()));
			if (types.size() > 0) {
				// Wrappers carry the managed prefix explicitly. Their children use the
				// two-argument form of writeStartElement, which passes no prefix.
				writer.writeStartElement(EL_MANAGED_TYPES.getLocalPart(), EL_MANAGED_TYPES.getNamespaceURI(), repPrefix);
				count = types.size();
				for (int i = 0; i < count; i++) {
					JavaType type = (JavaType) types.get(i);
					writer.writeStartElement(EL_MANAGED_TYPE.getLocalPart(), EL_MANAGED_TYPE.getNamespaceURI());
					writer.writeAttribute("class", Utils.stringValue(type.getClassName()));
					// The cast matches the TypeRef that startElement attached to type elements.
					TypeRef ref = (TypeRef) type.getEntityRef();
					if (ref != null && ref.getQName() != null) {
						QName qname = ref.getQName();
						String prefix = (String) prefixToNS.get(qname.getNamespaceURI());
						// For example, a QName with namespace urn:x and local part Foo, where
						// prefixToNS maps urn:x to tns, is written as tns:Foo. If the namespace is
						// not mapped, the bare local part Foo is written.
						writer.writeAttribute("entityRef", prefix != null? prefix + ":" + qname.getLocalPart(): qname.getLocalPart());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Holders follow the same pattern as types, with TypeRef references.
			if (holders.size() > 0) {
				writer.writeStartElement(EL_MANAGED_HOLDERS.getLocalPart(), EL_MANAGED_HOLDERS.getNamespaceURI(), repPrefix);
				count = holders.size();
				for (int i = 0; i < count; i++) {
					JavaHolder holder = (JavaHolder) holders.get(i);
					writer.writeStartElement(EL_MANAGED_HOLDER.getLocalPart(), EL_MANAGED_HOLDER.getNamespaceURI());
					writer.writeAttribute("class", Utils.stringValue(holder.getClassName()));
					TypeRef ref = (TypeRef) holder.getEntityRef();
					if (ref != null && ref.getQName() != null) {
						QName qname = ref.getQName();
						String prefix = (String) prefixToNS.get(qname.getNamespaceURI());
						writer.writeAttribute("entityRef", prefix != null? prefix + ":" + qname.getLocalPart(): qname.getLocalPart());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Serializers use the same pattern and TypeRef references.
			if (serializers.size() > 0) {
				writer.writeStartElement(EL_MANAGED_SERIALIZERS.getLocalPart(), EL_MANAGED_SERIALIZERS.getNamespaceURI(), repPrefix);
				count = serializers.size();
				for (int i = 0; i < count; i++) {
					JavaSerializer serializer = (JavaSerializer) serializers.get(i);
					writer.writeStartElement(EL_MANAGED_SERIALIZER.getLocalPart(), EL_MANAGED_SERIALIZER.getNamespaceURI());
					writer.writeAttribute("class", Utils.stringValue(serializer.getClassName()));
					TypeRef ref = (TypeRef) serializer.getEntityRef();
					if (ref != null && ref.getQName() != null) {
						QName qname = ref.getQName();
						String prefix = (String) prefixToNS.get(qname.getNamespaceURI());
						writer.writeAttribute("entityRef", prefix != null? prefix + ":" + qname.getLocalPart(): qname.getLocalPart());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Deserializers use the same pattern and TypeRef references.
			if (deserializers.size() > 0) {
				writer.writeStartElement(EL_MANAGED_DESERIALIZERS.getLocalPart(), EL_MANAGED_DESERIALIZERS.getNamespaceURI(), repPrefix);
				count = deserializers.size();
				for (int i = 0; i < count; i++) {
					JavaDeserializer deserializer = (JavaDeserializer) deserializers.get(i);
					writer.writeStartElement(EL_MANAGED_DESERIALIZER.getLocalPart(), EL_MANAGED_DESERIALIZER.getNamespaceURI());
					writer.writeAttribute("class", Utils.stringValue(deserializer.getClassName()));
					TypeRef ref = (TypeRef) deserializer.getEntityRef();
					if (ref != null && ref.getQName() != null) {
						QName qname = ref.getQName();
						String prefix = (String) prefixToNS.get(qname.getNamespaceURI());
						writer.writeAttribute("entityRef", prefix != null? prefix + ":" + qname.getLocalPart(): qname.getLocalPart());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Interfaces differ only in using InterfaceRef, matching what startElement attaches to
			// interface elements.
			if (interfaces.size() > 0) {
				writer.writeStartElement(EL_MANAGED_INTERFACES.getLocalPart(), EL_MANAGED_INTERFACES.getNamespaceURI(), repPrefix);
				count = interfaces.size();
				for (int i = 0; i < count; i++) {
					JavaInterface iface = (JavaInterface) interfaces.get(i);
					writer.writeStartElement(EL_MANAGED_INTERFACE.getLocalPart(), EL_MANAGED_INTERFACE.getNamespaceURI());
					writer.writeAttribute("class", Utils.stringValue(iface.getClassName()));
					InterfaceRef ref = (InterfaceRef) iface.getEntityRef();
					if (ref != null && ref.getQName() != null) {
						QName qname = ref.getQName();
						String prefix = (String) prefixToNS.get(qname.getNamespaceURI());
						writer.writeAttribute("entityRef", prefix != null? prefix + ":" + qname.getLocalPart(): qname.getLocalPart());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Implementations use ImplementationRef, matching what startElement attaches to
			// implementation elements.
			if (implementations.size() > 0) {
				writer.writeStartElement(EL_MANAGED_IMPLEMENTATIONS.getLocalPart(), EL_MANAGED_IMPLEMENTATIONS.getNamespaceURI(), repPrefix);
				count = implementations.size();
				for (int i = 0; i < count; i++) {
					JavaImplementation implementation = (JavaImplementation) implementations.get(i);
					writer.writeStartElement(EL_MANAGED_IMPLEMENTATION.getLocalPart(), EL_MANAGED_IMPLEMENTATION.getNamespaceURI());
					writer.writeAttribute("class", Utils.stringValue(implementation.getClassName()));
					ImplementationRef ref = (ImplementationRef) implementation.getEntityRef();
					if (ref != null && ref.getQName() != null) {
						QName qname = ref.getQName();
						String prefix = (String) prefixToNS.get(qname.getNamespaceURI());
						writer.writeAttribute("entityRef", prefix != null? prefix + ":" + qname.getLocalPart(): qname.getLocalPart());
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			// Closes the representation element opened before the groups, so the start and end
			// calls stay balanced.
			writer.writeEndElement(); // representation
		}
	}
	
	/**
	 * Singular names are the reflection-map keys and the names startElement matches. Plural names
	 * are wrappers that only save writes.
	 */
	public static final QName EL_MANAGED_HOLDER = new QName("urn:com:lanvebex:widl:managed", "holder");
	public static final QName EL_MANAGED_HOLDERS = new QName("urn:com:lanvebex:widl:managed", "holders");
	public static final QName EL_MANAGED_SERIALIZER = new QName("urn:com:lanvebex:widl:managed", "serializer");
	public static final QName EL_MANAGED_SERIALIZERS = new QName("urn:com:lanvebex:widl:managed", "serializers");
	public static final QName EL_MANAGED_DESERIALIZER = new QName("urn:com:lanvebex:widl:managed", "deserializer");
	public static final QName EL_MANAGED_DESERIALIZERS = new QName("urn:com:lanvebex:widl:managed", "deserializers");
	public static final QName EL_MANAGED_INTERFACE = new QName("urn:com:lanvebex:widl:managed", "interface");
	public static final QName EL_MANAGED_INTERFACES = new QName("urn:com:lanvebex:widl:managed", "interfaces");
	public static final QName EL_MANAGED_IMPLEMENTATION = new QName("urn:com:lanvebex:widl:managed", "implementation");
	public static final QName EL_MANAGED_IMPLEMENTATIONS = new QName("urn:com:lanvebex:widl:managed", "implementations");
	public static final QName EL_MANAGED_TYPE = new QName("urn:com:lanvebex:widl:managed", "type");
	public static final QName EL_MANAGED_TYPES = new QName("urn:com:lanvebex:widl:managed", "types");
	
	/**
	 * startElement and save use literal attribute strings that equal these constants.
	 */
	public static final String AT_ENTITY_REF = "entityRef";
	public static final String AT_ID = "id";
	public static final String AT_CLASS = "class";
	public static final String AT_GENERATED = "generated";
	
	/**
	 * Filled once by the constructor and only read afterwards by instantiateRep.
	 */
	Map<QName, Constructor<?>> _repNameToCtor = new HashMap<QName, Constructor<?>>();
}
