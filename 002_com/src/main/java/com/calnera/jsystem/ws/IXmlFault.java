/*
 * Describes an XML/SOAP fault by message, SOAP fault code and XML type name; SoapCode allows only
 * its four constants, because its constructor is private.
 */
package com.calnera.jsystem.ws;

import javax.xml.namespace.QName;

public interface IXmlFault {

    String getMessage();
    SoapCode getSoapCode();
    QName getTypeName();

    public static class SoapCode implements Comparable
    {
      public String getName()
      {
        return _name;
      }

      public int getIntValue()
      {
        return _intValue;
      }

      /**
       * Equality and hashCode depend only on the name, so the integer value plays no part in
       * equality or ordering.
       */
      public boolean equals(Object obj)
      {
        boolean bResult = false;
        if (obj instanceof SoapCode)
        {
          SoapCode other = (SoapCode) obj;
          bResult = _name.equals(other._name);
        }
        return bResult;
      }

      public int hashCode()
      {
        return _name.hashCode();
      }

      public String toString()
      {
        return _name;
      }

      /**
       * Orders codes alphabetically by name, so Client comes before Server; an argument that is
       * not a SoapCode throws ClassCastException.
       */
      public int compareTo(Object other)
      {
        SoapCode otherCode = (SoapCode) other;
        return (getName().compareTo(otherCode.getName()));
      }

      private SoapCode(String name, int intValue)
      {
        _name = name;
        _intValue = intValue;
      }

      private String _name;
      private int _intValue;

      /**
       * The integer values run from 0 to 3 in declaration order.
       */
      public static final SoapCode   VERSIONMISMATCH = new SoapCode("VersionMismatch", 0);
      public static final SoapCode   MUSTUNDERSTAND = new SoapCode("MustUnderstand", 1);
      public static final SoapCode   CLIENT = new SoapCode("Client", 2);
      public static final SoapCode   SERVER = new SoapCode("Server", 3);  

    }

}
