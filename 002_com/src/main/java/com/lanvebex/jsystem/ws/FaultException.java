/*
 * Checked exception declared by IMethodCall.invoke; its constructors only pass the message and
 * cause on to Exception.
 */
package com.lanvebex.jsystem.ws;

public class FaultException extends Exception
{
  public FaultException()
  {
    super();
  }

  public FaultException(String msg)
  {
    super(msg);
  }

  public FaultException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public FaultException(Throwable cause)
  {
    super(cause);
  }
  
}
