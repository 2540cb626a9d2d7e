/*
 * Presents an id and a byte array as a read-only activation DataSource. The id is also the data
 * source name, the content type is always generic octet-stream, and asking for an output stream
 * fails.
 */
package com.calnera.jsystem.ws.impl.mtom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class BinaryAttachment implements DataSource
{
   private String _id;
   private byte[] _data;

   public BinaryAttachment(String id, byte[] data)
   {
      _id = id;
      _data = data;
   }

   public String getId()
   {
      return _id;
   }

   public byte[] getContent()
   {
      return _data;
   }
   
   // DataSource interface

   public String getContentType()
   {
      return "application/octet-stream";
   }

   public InputStream getInputStream() throws IOException
   {
      // Each call returns a new stream over the whole array, so every read starts again from the
      // first byte.
      return new ByteArrayInputStream(_data, 0, _data.length);
   }

   public String getName()
   {
      return _id;
   }

   public OutputStream getOutputStream() throws IOException
   {
      throw new UnsupportedOperationException();
   }
}
