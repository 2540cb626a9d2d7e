/*
 * Mutable container for one Float value; null until setValue is called.
 */
package com.calnera.jsystem.ws.holders;

public class FloatHolder 
{
  private Float _value;

  public Float getValue()
  {
    return _value;
  }

  public void setValue(Float value)
  {
    _value = value;
  }
}
