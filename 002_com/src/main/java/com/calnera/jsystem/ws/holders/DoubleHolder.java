/*
 * Mutable container for one Double value; null until setValue is called.
 */
package com.calnera.jsystem.ws.holders;

public class DoubleHolder 
{
  private Double _value;

  public Double getValue()
  {
    return _value;
  }

  public void setValue(Double value)
  {
    _value = value;
  }
}
