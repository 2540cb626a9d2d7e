/*
 * Mutable container for one Boolean value; null until setValue is called.
 */
package com.calnera.jsystem.ws.holders;

public class BooleanHolder 
{
  private Boolean _value;

  public Boolean getValue()
  {
    return _value;
  }

  public void setValue(Boolean value)
  {
    _value = value;
  }
}
