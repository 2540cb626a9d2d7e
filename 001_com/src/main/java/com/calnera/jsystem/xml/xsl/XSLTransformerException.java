/*
 * Checked exception raised by XSLTransformer, optionally wrapping the underlying transform error
 * as its cause.
 */
package com.calnera.jsystem.xml.xsl;

@SuppressWarnings("serial")
public class XSLTransformerException extends Exception
{
  public XSLTransformerException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public XSLTransformerException(String message)
  {
    super(message);
  }
}
