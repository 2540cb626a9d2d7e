/*
 * Mutable container for one Integer value; null until setValue is called.
 */
package com.calnera.jsystem.ws.holders;

public class IntHolder 
{
  private Integer _value;

  public Integer getValue()
  {
    return _value;
  }

  public void setValue(Integer value)
  {
    _value = value;
  }
}
