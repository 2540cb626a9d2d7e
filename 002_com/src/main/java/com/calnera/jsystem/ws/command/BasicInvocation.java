/*
 * An IInvocation backed by values fixed at construction: the method name, the request and response
 * streams, a parameter map and a root URL, each returned exactly as given.
 */
package com.calnera.jsystem.ws.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class BasicInvocation implements IInvocation
{

  private String _method;
  private InputStream _istream;
  private OutputStream _ostream;
  private Map _params;
  private String _rootUrl;

  public BasicInvocation(String method,
                     InputStream istream, OutputStream ostream,
                     Map params, String rootUrl)
  {
    _method = method;
    _istream = istream;
    _ostream = ostream;
    _params = params;
    _rootUrl = rootUrl;
  }

  public String getMethod()
  {
    return _method;
  }

  public InputStream getInputStream() throws IOException
  {
    return _istream;
  }

  public OutputStream getOutputStream()
  {
    return _ostream;
  }

  public String getParameter(String name)
  {
    // The map value is cast to String, so a value of any other type throws ClassCastException; a
    // missing name yields null, and a null map throws NullPointerException.
    return (String) _params.get(name);
  }

  public String getRootUrl()
  {
    return _rootUrl;
  }

  /**
   * The type is discarded, because this class has no field to record it.
   */
  public void setContentType(String type)
  {
    // content type is ignored
  }

  /* (non-Javadoc)
   * @see com.calnera.jsystem.ws.command.IInvocation#getRequest()
   */
  public Object getRequest() {
    // This class holds no request or response object, so both getRequest and getResponse return
    // null.
    return null;
  }

  /* (non-Javadoc)
   * @see com.calnera.jsystem.ws.command.IInvocation#getResponse()
   */
  public Object getResponse() {
    return null;
  }  

}
