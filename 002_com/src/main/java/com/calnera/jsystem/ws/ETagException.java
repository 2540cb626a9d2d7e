/*
 * Unchecked exception that carries an entity tag string along with the usual message and cause;
 * every constructor stores the tag, which getETag returns unchanged.
 */
package com.calnera.jsystem.ws;

public class ETagException extends RuntimeException {

  private String _etag;
  
  public ETagException(String etag)
  {
    super();
    _etag = etag;
  }

  public ETagException(String etag, String msg)
  {
    super(msg);
    _etag = etag;
  }

  public ETagException(String etag, String msg, Throwable cause)
  {
    super(msg, cause);
    _etag = etag;
  }

  public ETagException(String etag, Throwable cause)
  {
    super(cause);
    _etag = etag;
  }  
  
  public String getETag()
  {
    return _etag;
  }

}
