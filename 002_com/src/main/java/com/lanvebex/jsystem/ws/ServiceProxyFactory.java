/*
 * Abstract factory for service proxies; its shared instance is a JaxwsServiceProxyFactory created
 * when the class loads, and callers configure it through init with option/value pairs.
 */
package com.lanvebex.jsystem.ws;

import com.calnera.jsystem.ws.impl.was.JaxwsServiceProxyFactory;

import java.util.List;
import java.util.Map;

public abstract class ServiceProxyFactory {

  protected static ServiceProxyFactory _instance =
      new JaxwsServiceProxyFactory();

  public static ServiceProxyFactory getInstance()
  {
    return _instance;
  }

  /**
   * option/value pairs
   * e.g. OPT_LOADER/loader
   */
  public abstract void init(Map options);


  public abstract IServiceProxy createServiceProxy(
          String serviceName, String url, Object parm);  

  public abstract List getAvailableServices();

  /**
   * Key for the loader option in the map passed to init.
   */
  public static final String OPT_LOADER = "loader";
  
}
