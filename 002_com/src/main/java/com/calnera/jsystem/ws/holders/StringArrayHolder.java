/*
 * Mutable container for one String array; the getter returns the stored reference.
 */
package com.calnera.jsystem.ws.holders;

public class StringArrayHolder 
{
  private String[] _value;

  public String[] getValue()
  {
    return _value;
  }

  public void setValue(String[] value)
  {
    _value = value;
  }
}
