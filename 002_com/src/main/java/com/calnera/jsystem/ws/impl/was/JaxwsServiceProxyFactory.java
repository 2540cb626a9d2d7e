/*
 * Obtains a web service model once, either from the running SOAP servlet's dispatcher or by
 * building a DeploymentModel from a chosen resource loader, and then creates JAX-WS backed dynamic
 * proxies for the services it indexes. init sets the three shared fields _model, _xmlSupport and
 * _transformer, which every proxy created afterwards reuses. createServiceProxy and
 * getAvailableServices both call init(null) first, so the model is built lazily on first use and
 * kept until init is called with properties or fails. Each proxy implements IServiceProxy and,
 * when it can be loaded, the service's generated typed interface.
 */
package com.calnera.jsystem.ws.impl.was;

import com.lanvebex.jsystem.ws.IServiceProxy;
import com.lanvebex.jsystem.ws.ServiceProxyFactory;
import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.traces.CATMonitorManager;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.impl.DeploymentModel;
import com.calnera.jsystem.ws.impl.FileSystemResourceLoader;
import com.calnera.jsystem.ws.impl.ResourceLoader;
import com.calnera.jsystem.ws.impl.SoapServlet;
import com.calnera.jsystem.ws.impl.WarUtilResourceLoader;
import com.calnera.jsystem.ws.impl.XmlSupportImpl;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IImplementation;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IModelObject;
import com.calnera.jsystem.ws.widl.IResource;
import com.calnera.jsystem.ws.widl.IWidlFile;
import com.calnera.jsystem.ws.widl.IXsdSchema;
import com.calnera.jsystem.ws.widl.events.ModelEvent;
import com.calnera.jsystem.ws.widl.events.ModelListenerAdapter;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaInterface;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;

import org.xml.sax.Locator;

public class JaxwsServiceProxyFactory extends ServiceProxyFactory {
	public void init(Map properties) {
		// Runs only on first use or when properties are given, so init(null) after a successful
		// init does nothing, while any non-null map forces a full rebuild.
		if (_model == null || properties != null) {
			try {
				if (SoapServlet.getDispatcher() != null) {
					if (_monitor.isTracing(1)) {
						_monitor.traceText("ServiceProxyFactory J2EE init");
					}
					_model = SoapServlet.getDispatcher().getModel();
				} else {
					ResourceLoader loader = null;
					
					// The loader is chosen in priority order: an explicit "loader" property, then
					// a WAR listing resource on the classpath, then the CATInstallPath system
					// property; if none applies, DeploymentModel receives a null loader.
					if (properties != null && properties.containsKey("loader")) {
						loader = (ResourceLoader) properties.get("loader");
						
						if (_monitor.isTracing(1)) {
							_monitor.traceText("ServiceProxyFactory custom init");
						}
					} else if (SoapServlet.class.getResource("/resources/widl/.lst") != null) {
						if (_monitor.isTracing(1)) {
							_monitor.traceText("ServiceProxyFactory warutil init");
						}
						loader = new WarUtilResourceLoader();
					} else if (System.getProperty("CATInstallPath") != null) {
						if (_monitor.isTracing(1)) {
							_monitor.traceText("ServiceProxyFactory filesystem init");
						}
						loader = new FileSystemResourceLoader();
					}
					_model = new DeploymentModel(loader);
					// The listener is registered before build() so objects created while building
					// are traced.
					_model.addModelListener(new ModelListenerAdapter() {
						public void modelObjectCreated(ModelEvent event) {
							if (_monitor.isTracing(1)) {
								IModelObject modelObject = event.getModelObject();
								StringBuffer buffer = new StringBuffer();
			
								buffer.append("Created: ");
								buffer.append(modelObject.toString());
			
								IResource resource = null;
								Locator locator = null;
			
								IWidlFile widlFile = modelObject.getWidlFile();
								if (widlFile != null) {
									locator = widlFile.getLocator(modelObject);
									resource = widlFile.getResource();
								}
								// A schema's resource and locator replace those of the WIDL file
								// when both exist.
								IXsdSchema schema = modelObject.getSchema();
								if (schema != null) {
									locator = schema.getLocator(modelObject);
									resource = schema.getResource();
								}
			
								if (resource != null) {
									buffer.append(" from ");
									buffer.append(resource.getName());
								}
								if (locator != null) {
									buffer.append(" (");
									buffer.append(locator.getLineNumber() + 1);
									buffer.append(", ");
									buffer.append(locator.getColumnNumber());
									buffer.append(")");
								}
			
								_monitor.traceText(buffer.toString());
							}
						}
					});
					((DeploymentModel) _model).build();
				}
				// Both helpers are rebuilt on every run of init and shared by all proxies created
				// afterwards.
				_xmlSupport = new XmlSupportImpl(_model, _monitor);
				_transformer = TransformerFactory.newInstance().newTransformer();
			} catch (Throwable e) {
				// The failure is traced and thrown. The model is dropped, so a later init(null)
				// builds it again.
				if (_monitor.isTracing(1)) {
					_monitor.traceText(Utils.toString(e));
				}
				_model = null;
				throw new IllegalStateException("ServiceProxyFactory init failed", e);
			}
		}
	}

	public IServiceProxy createServiceProxy(String serviceId, String endpointUri, Object dataSource) {
		if (_monitor.isTracing(1)) {
			_monitor.traceText("ServiceProxyFactory.createServiceProxy(" + serviceId + ", " + endpointUri + ", " + dataSource + ")");
		}

		// Ensures _model is set; if the build fails, the IllegalStateException from init
		// propagates to the caller.
		init(null);
		
		// The serviceId is checked before endpointUri, so an unknown id is reported even when the
		// endpoint is also null.
		IImplementation service = _model.getIndex().getServiceById(serviceId);
		if (service == null) {
			throw new IllegalArgumentException("Unknown serviceId " + serviceId);
		}

		if (endpointUri == null) {
			throw new NullPointerException("No endpointUri");
		}

		// The interface is resolved before use because getInterface() may return a reference
		// rather than the definition.
		IInterface iface = service.getInterface().resolve();
		JavaInterface proxyInterface = (JavaInterface) iface.getRepresentation(Model.javaInterfaceClass);

		List interfaces = new ArrayList();
		interfaces.add(IServiceProxy.class);

		// Do we have a dynamically generated proxy interface?
		if (proxyInterface != null) {
			// The typed interface is the Java class name plus JavaInterface.TYPED_ITF_SUFFIX. If it
			// cannot be loaded, the proxy implements only IServiceProxy.
			String proxyInterfaceName = proxyInterface.getClassName() + JavaInterface.TYPED_ITF_SUFFIX;
			try {
				// Class.forName uses this class's own class loader, and the proxy below uses the
				// same loader, so the typed interface must be visible to it.
				Class proxyInterfaceClass = Class.forName(proxyInterfaceName);
				interfaces.add(proxyInterfaceClass);

				if (_monitor.isTracing(1)) {
					_monitor.traceText("ServiceProxyFactory creating dynamic proxy: " + proxyInterfaceName);
				}
			} catch (ClassNotFoundException e) {
				if (_monitor.isTracing(1)) {
					_monitor.traceText("ServiceProxyFactory unable to create dynamic proxy: " + proxyInterfaceName);
				}
			}
		}

		Service jaxwsService = Service.create(service.getQName());
		// The port takes its namespace from the interface and its local name from the service plus
		// "Port", so service "Orders" gives port "OrdersPort".
		QName portQName = new QName(iface.getQName().getNamespaceURI(), service.getQName().getLocalPart() + "Port");
		// Calls through the port use SOAP 1.1 over HTTP to the given endpoint.
		jaxwsService.addPort(portQName, SOAPBinding.SOAP11HTTP_BINDING, endpointUri);

		// Calls on either interface are routed to the JaxwsServiceProxy handler, which holds the
		// resolved interface and the JAX-WS port.
		IServiceProxy serviceProxy = (IServiceProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
				(Class[]) interfaces.toArray(new Class[interfaces.size()]),
				new JaxwsServiceProxy(_xmlSupport, _transformer, iface, jaxwsService, portQName));
		return serviceProxy;
	}

	public List getAvailableServices() {
		if (_monitor.isTracing(1)) {
			_monitor.traceText("ServiceProxyFactory.getAvailableServices()");
		}

		init(null);
		// Returns a new list of service id strings on each call, in the order the index's iterator
		// yields them.
		List services = new ArrayList();
		Iterator it = _model.getIndex().getAllServices().iterator();
		while (it.hasNext()) {
			IImplementation service = (IImplementation) it.next();
			services.add(service.getServiceid());
		}

		return services;
	}

	/**
	 * Tracing is checked at level 1 before each message so strings are not built when tracing is
	 * off.
	 */
	private CATIMonitor _monitor = CATMonitorManager.get("webservices");
	/**
	 * Null until a successful init; reset to null when init fails.
	 */
	private IModel _model;
	private XmlSupport _xmlSupport;
	private Transformer _transformer;
}
