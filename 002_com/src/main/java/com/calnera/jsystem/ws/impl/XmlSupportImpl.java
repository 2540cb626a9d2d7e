package com.calnera.jsystem.ws.impl;

import com.calnera.jsystem.traces.CATIMonitor;
import com.calnera.jsystem.ws.IXmlDeserializer;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlDeserializationException;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.XmlSupport;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.IArrayType;
import com.calnera.jsystem.ws.widl.IBeanType;
import com.calnera.jsystem.ws.widl.IModel;
import com.calnera.jsystem.ws.widl.IType;
import com.calnera.jsystem.ws.widl.parser.Model;
import com.calnera.jsystem.ws.widl.parser.java.JavaDeserializer;
import com.calnera.jsystem.ws.widl.parser.java.JavaSerializer;
import com.calnera.jsystem.ws.xml.ArrayDeserializer;
import com.calnera.jsystem.ws.xml.ArraySerializer;
import com.calnera.jsystem.ws.xml.BeanDeserializer;
import com.calnera.jsystem.ws.xml.BeanSerializer;

import javax.xml.namespace.QName;

/**
 *  <p>
 *
 *  This is the implementation of <code>XmlSupport</code>. In addition to the
 *  call transferred directly to <code>IModel</code>, there is monitor's auto
 *  inclusion.
 *
 */
public class XmlSupportImpl extends XmlSupport
{
  private IModel _model;

  private CATIMonitor _monitor;

  private Object _request;

  /**
   *  Sets internal fields and sets static field <code>_instance</code>.
   */
  public XmlSupportImpl(IModel model, CATIMonitor monitor)
  {
    this(model, monitor, null);
  }

  /**
   *  Sets internal fields and sets static field <code>_instance</code>.
   */
  public XmlSupportImpl(IModel model, CATIMonitor monitor, Object request)
  {
    // Each construction replaces the static _instance, so the most recently constructed object is
    // the one reached through it.
    _instance = this;
    _model = model;
    _monitor = monitor;
    _request = request;
  }

  /**
   *  If <code>deserializer</code> is <code>IRequestAware</code>, inserts
   *  request into it.
   */
  public void setRequest(IXmlDeserializer des)
  {
    // Does nothing when no request was given or the deserializer is not IRequestAware.
    if(_request != null && des instanceof IRequestAware)
      ((IRequestAware)des).setRequest(_request);
  }

  /**
   *  Returns deserializer of particular type. If there is a specific class
   *  representing the type by name <code>javaDeserializerClass</code>, the
   *  instantiated object is of that type, otherwise it is of
   *  <code>BeanDeserializer</code> or <code>ArrayDeserializer</code> type.
   */
  public IXmlDeserializer getDeserializer(QName qname)
    throws XmlDeserializationException
  {
    IXmlDeserializer deserializer = null;
    IType type = _model.getIndex().getTypeByQName(qname);
    if(type == null)
    {
      // The raise methods always throw, so type is non-null after this check.
      raiseXmlDeserializationException
          (new XmlDeserializationException("Unknown type: " + qname));
    }
    JavaDeserializer jd = (JavaDeserializer)type.getRepresentation(Model.
        javaDeserializerClass);

    // A custom class named in the model takes priority over the generic bean or array
    // deserializer.
    if(jd == null)
    {
      if(type instanceof IBeanType)
      {
        deserializer = new BeanDeserializer((IBeanType)type, _monitor);
      }
      else if(type instanceof IArrayType)
      {
        deserializer = new ArrayDeserializer((IArrayType)type, _monitor);
      }
      else
      {
        // unexpected!
        raiseXmlDeserializationException(
        new XmlDeserializationException("No deserializer defined for type: "
            + type.getQName()));
      }
    }
    else
    {
      try
      {
        // The named class needs an accessible no-argument constructor. Any failure, including a
        // class that is not an IXmlDeserializer, is wrapped with the class name.
        deserializer = (IXmlDeserializer)Class.forName(jd.
            getClassName()).newInstance();
        // Only custom deserializers receive the request here; the bean and array ones built above
        // need setRequest.
        if(_request != null && deserializer instanceof IRequestAware)
          ((IRequestAware)deserializer).setRequest(_request);
      }
      catch(Exception e)
      {
        raiseXmlDeserializationException(
        new XmlDeserializationException("Unable to instantiate: " +
            jd.getClassName(), e));
      }
    }
    return deserializer;
  }

  /**
   *  Returns serializer of particular type. If there is a specific class
   *  representing the type by name <code>javaSerializerClass</code>, the
   *  instantiated object is of that type, otherwise it is of
   *  <code>BeanSerializer</code> or <code>ArraySerializer</code> type.
   */
  public IXmlSerializer getSerializer(QName qname)
    throws XmlSerializationException
  {
    IXmlSerializer serializer = null;
    IType type = _model.getIndex().getTypeByQName(qname);
    if(type == null)
    {
      raiseXmlSerializationException(
        new XmlSerializationException("Unknown type: " + qname));
    }
    JavaSerializer js = (JavaSerializer)type.getRepresentation(Model.
        javaSerializerClass);

    if(js == null)
    {
      if(type instanceof IBeanType)
      {
        serializer = new BeanSerializer((IBeanType)type, _monitor);
      }
      else if(type instanceof IArrayType)
      {
        serializer = new ArraySerializer((IArrayType)type, _monitor);
      }
      else
      {
        // unexpected!
        raiseXmlSerializationException(new XmlSerializationException(
            "No serializer defined for type: " + type.getQName()));
      }
    }
    else
    {
      try
      {
        // Unlike deserializers, serializers never receive the request.
        serializer = (IXmlSerializer)Class.forName(js.
            getClassName()).newInstance();
      }
      catch(Exception e)
      {
        raiseXmlSerializationException(new XmlSerializationException(
            "Unable to instantiate: " + js.getClassName(),
            e));
      }
    }
    return serializer;
  }

  /**
   * At trace level 1, logs the message and the formatted exception before throwing; the method
   * always throws.
   */
  private void raiseXmlSerializationException(
    XmlSerializationException exception) throws XmlSerializationException
  {
    if(_monitor.isTracing(1))
    {
      _monitor.traceText(exception.getMessage());
      _monitor.traceText(Utils.toString(exception));
    }
    throw exception;
  }

  private void raiseXmlDeserializationException(
    XmlDeserializationException exception) throws XmlDeserializationException
  {
    if(_monitor.isTracing(1))
    {
      _monitor.traceText(exception.getMessage());
      _monitor.traceText(Utils.toString(exception));
    }
    throw exception;
  }

}
