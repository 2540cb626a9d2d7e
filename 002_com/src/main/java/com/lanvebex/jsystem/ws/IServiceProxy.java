/*
 * Handle to one service that creates method calls by name and can be closed.
 */
package com.lanvebex.jsystem.ws;

public interface IServiceProxy {

  IMethodCall createMethodCall(String methodName);
  void close();
  
}
