/*
 * Mutable container for one GregorianCalendar; null until set, and the getter returns the stored
 * reference itself.
 */
package com.calnera.jsystem.ws.holders;

import java.util.GregorianCalendar;

public class GregorianCalendarHolder 
{
  private GregorianCalendar _value;

  public GregorianCalendar getValue()
  {
    return _value;
  }

  public void setValue(GregorianCalendar value)
  {
    _value = value;
  }
}
