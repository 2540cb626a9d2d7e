/*
 * Adapts a servlet request/response pair and a ProxyConfig to IInvocation. The constructor parses
 * the raw query string once into a map. getParameter reads only that map for GET; for any other
 * method it asks the servlet first and falls back to the map. getRootUrl picks a base URL
 * according to the config's mode. toString prints the servlet's parameters for POST and the query
 * map otherwise.
 */
package com.calnera.jsystem.ws.command;

import com.calnera.jsystem.util.MxPattern;
import com.calnera.jsystem.ws.impl.ProxyConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletInvocation
  implements IInvocation
{
  /**
   * Holds values exactly as they appear in the query string, since toParameterMap does no URL
   * decoding.
   */
  private Map                 _parameters;
  private HttpServletRequest  _request;
  private HttpServletResponse _response;
  private ProxyConfig         _config;

  public ServletInvocation(HttpServletRequest request,
                           HttpServletResponse response,
                           ProxyConfig         config)
  {
    _request    = request;
    _response   = response;
    _config     = config;
    _parameters = toParameterMap(request.getQueryString());
  }

  public String getMethod()
  {
    return _request.getMethod();
  }

  public String getParameter(String name)
  {
    String result = null;

    // For a POST carrying id both in the body and in the query, the servlet's getParameter result
    // is used, and the query map is consulted only if that returns null.
    if ("GET".equals(_request.getMethod()))
    {
      result = (String)_parameters.get(name);
    }

    else
    {
      result = _request.getParameter(name);

      if (result == null)
        result = (String)_parameters.get(name);
    }

    return result;
  }

  public InputStream getInputStream() throws IOException
  {
    return _request.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return _response.getOutputStream();
  }

  public String getRootUrl()
  {
    String result = null;

    // "relative" yields the fixed "./webservice", "proxy" yields the configured proxy, and any
    // other mode, including null, yields the request URL.
    if ("relative".equals(_config.getMode()))
    {
      result = "./webservice";
    }

    else if ("proxy".equals(_config.getMode()))
    {
      result = _config.getProxy();
    }

    else
    {
      result = _request.getRequestURL().toString();
    }

    return result;
  }

  public void setContentType(String type)
  {
    _response.setContentType(type);
  }

  /**
   * Null or empty input gives an empty map. For example, "id=a&flag&id=b" maps id to "b", because
   * a later duplicate overwrites an earlier one, and maps flag to "", because a piece with no
   * value becomes empty. Only the first two split pieces of a token are used.
   */
  static Map toParameterMap(String query)
  {
    Map result = new HashMap();

    if (query != null)
    {
      StringTokenizer tok = new StringTokenizer(query, "&");

      while (tok.hasMoreTokens())
      {
        String[] elem = MxPattern.compile("=").split(tok.nextToken());
        result.put(elem[0], elem.length > 1 ? elem[1] : "");
      }
    }

    return result;
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();

    buf.append("ServletInvocation(");
    buf.append(this.getMethod());
    buf.append("; ");

    // POST lists each servlet parameter name with the value getParameter resolves for it; other
    // methods print the query map instead.
    if ("POST".equals(this.getMethod()))
    {
      buf.append("{");

      Enumeration params = _request.getParameterNames();

      while (params.hasMoreElements())
      {
        String name = (String)params.nextElement();

        buf.append(name);
        buf.append(" = ");
        buf.append(this.getParameter(name));

        // The separator is added only between entries, never after the last one.
        if (params.hasMoreElements()) buf.append("; ");
      }

      buf.append("}");
    }

    else
    {
      buf.append(_parameters);
    }

    buf.append(")");

    return buf.toString();
  }
  
  
  public Object getRequest()
  {
    return _request;
  }
  
  public Object getResponse(){
	return _response;
  }
}
