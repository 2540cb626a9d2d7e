/*
 * Mutable container for one byte array; the getter returns the stored reference.
 */
package com.calnera.jsystem.ws.holders;

public class ByteArrayHolder 
{
  private byte[] _value;

  public byte[] getValue()
  {
    return _value;
  }

  public void setValue(byte[] value)
  {
    _value = value;
  }
}
