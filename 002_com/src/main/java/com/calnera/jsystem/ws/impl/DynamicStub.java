package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.IMethodData;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IInterface;
import com.calnera.jsystem.ws.widl.IMethod;
import com.calnera.jsystem.ws.widl.IParameter;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaHolder;
import com.calnera.jsystem.ws.widl.parser.java.JavaType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * The DynamicStub class implements a java.lang.reflect.InvocationHandler
 * interface to handle all the calls issued through a Proxy to this class.
 */
public final class DynamicStub
    implements InvocationHandler
{
    private CATIMonitor _monitor;
    private IInterface _interf;
    private Object _target;

    /**
     *  Create a dynamic stub that implements a java interface and
     *  forwards calls to an object implemented by the JSystem WSI.
     *
     * @param interf A reflection on the WIDL interface.
     * @param type The java interface that must be implemented by the
     *  dynamic stub.
     * @param target The object that implements the java.
     */
    public static Object createStub(IInterface interf, Class type,
                                    Object target, CATIMonitor monitor)
    {
        // The proxy is defined in the target's class loader, so type must be visible from it or
        // Proxy throws IllegalArgumentException.
        return Proxy.newProxyInstance
            (target.getClass().getClassLoader(),
             new Class [] { type },
             new DynamicStub(interf, target, monitor));
    }

    private DynamicStub(IInterface interf, Object target, CATIMonitor monitor)
    {
        _interf = interf;
        _target = target;
        _monitor = monitor;
    }

    /**
     *  Run the specified method.
     *
     *  @param proxy   The proxy
     *  @param meth    The java method invoked on the proxy
     *  @param args    The java method arguments. There is only one argument,
     *                 the IMethodData deserialization stream.
     *
     *  @exception java.lang.Throwable Returned by the wrapped method
     *  @exception java.lang.IllegalArgumentException The interface
     *    does not have the method associated to the java method
     *  @exception java.lang.Exception Something went wrong calling
     *    the currently loaded method, i.e. not a parameter issue.
     */
    @Override
    public Object invoke(Object proxy, Method meth, Object[] args)
        throws Throwable
    {
        // The WIDL method is looked up by name alone. The Java parameter types of meth play no
        // part.
        IMethod wsMeth = _interf.getMethod(meth.getName());

        if (null == wsMeth)
        {
            String msg = "The interface " +
                _interf.getQName() +
                " does not define the method " +
                meth.getName();
            if (_monitor.isTracing(1)) {
                _monitor.traceText(msg);
            }
            throw new IllegalArgumentException(msg);
        }

        List in = wsMeth.getParameters(IParameter.Direction.IN);
        int inCount = in.size();

        List out = wsMeth.getParameters(IParameter.Direction.OUT);
        int outCount = out.size();

        // Target arguments are all IN values in declaration order, followed by one holder per OUT
        // parameter. Example: 2 IN and 1 OUT give 3 slots, with the holder at index 2.
        Object[] arguments = new Object[inCount + outCount];
        Class[] argTypes = new Class[inCount + outCount];
        // Only args[0] is read. It must be the IMethodData stream.
        IMethodData ds = (IMethodData) args[0];

        // Find which parameter is of type ServiceKey

        for (int i = 0; i < inCount; i++)
        {
            IXmlDeserializer dx = null;

            // Find the corresponding method arguments to discover if it's a ServiceKey
            Method[] mes = _target.getClass().getMethods();

            // Every public target method with this name is checked; an overload with fewer than
            // i+1 parameters is passed over. If any takes a ServiceKey at position i, that input uses a
            // ServiceKeyDeserializer.
            for (int j = 0; j < mes.length; j++)
            {
                if (mes[j].getName().compareTo(meth.getName()) == 0)
                {
                    Class[] params = mes[j].getParameterTypes();
                    if (params.length > i && params[i].getName().compareTo("com.calnera.infra.ws.keymgt.v2.ServiceKey") == 0)
                    {
                        dx = (IXmlDeserializer) Class.forName("com.calnera.infra.ws.keymgt.v2.ServiceKeyDeserializer").newInstance();
                    }
                }
            }

            // Inputs are consumed one per IN parameter, so their order must match the WIDL
            // declaration.
            arguments[i] = ds.readNextInputParam(dx);

            // The Java class comes from the managed type representation of the resolved type.
            // Without it the call fails before the target is reached.
            IType type = ((IParameter) in.get(i)).getType().resolve();
            JavaType jType = (JavaType)
                type.getRepresentation(Model.javaTypeClass);

            if (null == jType)
            {
                String msg = "The type " + type.getQName() +
                    " does not have an associated " +
                    "{urn:com:lanvebex:widl:managed}type";
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                }
                throw new IllegalArgumentException(msg);
            }

            try
            {
                argTypes[i] = Utils.loadJavaType(jType.getClassName());

                // A ServiceKey read for a Context-typed parameter makes getMethod look for the
                // ServiceKey signature instead.
                if (dx != null && jType.getClassName().compareTo("matrix.db.Context") == 0 && dx.getClass().getName().compareTo("com.calnera.infra.ws.keymgt.v2.ServiceKeyDeserializer") == 0)
                {
                    // The valued deserialized is the ServiceKey not the Context
                    argTypes[i] = Class.forName("com.calnera.infra.ws.keymgt.v2.ServiceKey");
                }
            }
            catch (Exception e)
            {
                String msg = "Unable to load " + jType.getClassName();
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                }
                throw new IllegalArgumentException(msg, e);
            }
        }

        // Each OUT slot gets a fresh holder, so every holder class needs an accessible no-argument
        // constructor.
        for (int i = 0; i < outCount; i++)
        {
            IType type = ((IParameter) out.get(i)).getType().resolve();
            JavaHolder jHolder = (JavaHolder)
                type.getRepresentation(Model.javaHolderClass);

            if (null == jHolder)
            {
                String msg = "The type " + type.getQName() +
                    " does not have an associated " +
                    "{urn:com:lanvebex:widl:managed}holder";
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                }
                throw new IllegalArgumentException(msg);
            }

            try
            {
                argTypes[i + inCount] = Utils.loadJavaType(jHolder.getClassName());
                arguments[i + inCount] = argTypes[i + inCount].newInstance();
            }
            catch (Exception e)
            {
                String msg = "Unable to load or instantiate " +
                    argTypes[i + inCount];
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                }
                throw new IllegalArgumentException(msg, e);
            }
        }

        Method cMeth;

        try
        {
            // Exact signature match on the target's public methods, using the computed argTypes.
            cMeth = _target.getClass().getMethod(meth.getName(), argTypes);
        }
        catch (Exception e)
        {
            String msg = "The class " +
                _target.getClass() +
                " does not implement " +
                meth.getName();
            if (_monitor.isTracing(1)) {
                _monitor.traceText(msg);
                _monitor.traceText(Utils.toString(e));
            }

            throw e;
        }

        try 
        {
            cMeth.invoke(_target, arguments);
        }
        catch (InvocationTargetException e)
        {
            String msg = "Error at invocation of " + cMeth;
            if (_monitor.isTracing(1)) {
                _monitor.traceText(msg);
                _monitor.traceText(Utils.toString(e));
            }
            // The target's own exception is rethrown unwrapped. Under Proxy rules, checked
            // exceptions the interface method does not declare reach the caller as
            // UndeclaredThrowableException.
            throw e.getTargetException();
        }
        catch (Exception e)
        {
            String msg = "Error at invocation of " + cMeth;
            if (_monitor.isTracing(1)) {
                _monitor.traceText(msg);
                _monitor.traceText(Utils.toString(e));
            }

            throw e;
        }

        // After the call, each holder's getValue() result is written back to the stream in OUT
        // order.
        for (int i = 0; i < outCount; i++)
        {
            Object pValue = null;
            Method hMeth;

            try
            {
                hMeth = argTypes[i + inCount].getMethod("getValue");
            }
            catch (Exception e)
            {
                String msg = "The holder " + argTypes[i + inCount] +
                    " does not implement getValue()";
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                    _monitor.traceText(Utils.toString(e));
                }

                throw e;
            }

            try
            {
                pValue = hMeth.invoke(arguments[i + inCount]);
            }
            catch (Exception e)
            {
                String msg = "Error at invocation of " + hMeth;
                if (_monitor.isTracing(1)) {
                    _monitor.traceText(msg);
                    _monitor.traceText(Utils.toString(e));
                }

                throw e;
            }

            ds.writeNextOutputParam(pValue);
        }

        return null;
    }
}
