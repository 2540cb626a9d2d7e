/*
 * Mutable container for one Long value; null until setValue is called.
 */
package com.calnera.jsystem.ws.holders;

public class LongHolder 
{
  private Long _value;

  public Long getValue()
  {
    return _value;
  }

  public void setValue(Long value)
  {
    _value = value;
  }
}
