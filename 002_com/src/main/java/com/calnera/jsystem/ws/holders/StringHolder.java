/*
 * Mutable container for one String value; null until setValue is called.
 */
package com.calnera.jsystem.ws.holders;

public class StringHolder 
{
  private String _value;

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
