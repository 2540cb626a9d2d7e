/*
 * Serializes a byte array as an XOP include element that refers by content id to a separate
 * attachment, and registers the bytes with the AttachmentManager under that same id. A null value
 * is written instead as an empty element with the xsi nil attribute. Any failure, including a
 * value that is not a byte array, is rethrown wrapped in an XmlSerializationException.
 */
package com.calnera.jsystem.ws.impl.mtom;

import com.calnera.jsystem.util.UUID;
import com.calnera.jsystem.ws.IXmlSerializer;
import com.calnera.jsystem.ws.XmlSerializationException;
import com.calnera.jsystem.ws.utils.Utils;
import com.calnera.jsystem.ws.widl.Namespace;

import java.io.Writer;
import java.util.Map;

public class MTOMByteArraySerializer implements IXmlSerializer
{
   private static final String XOP_I = "xop:Include ";
   private static final String XOP_NS = "xmlns:xop=\"http://www.w3.org/2004/08/xop/include\"";
   private static final String HREF_PFX = " href=\"cid:";
   private static final String HREF_SFX = "\"";

   private AttachmentManager _attachmentMgr;

   public MTOMByteArraySerializer(AttachmentManager mgr)
   {
      _attachmentMgr = mgr;
   }

   public void serialize(Object obj, String localName, Map prefixes,
         Writer writer) throws XmlSerializationException
   {
      try
      {
         writer.write("<");
         writer.write(localName);

         if (obj == null)
         {
            // The xsi prefix comes from the supplied prefix map; JaxwsMethodCall puts it there
            // when it writes its start tag.
            String nsXsi = Utils.getPrefixForUri(writer, prefixes,
                  Namespace.NS_XSI.getNamespaceURI());
            writer.write(" ");
            writer.write(nsXsi);
            writer.write(":nil=\"true\"");
            writer.write("/>");
         }
         else
         {
            writer.write(">");

            writer.write("<");
            writer.write(XOP_I);
            writer.write(XOP_NS);
            writer.write(HREF_PFX);
            // A new id for each value keeps every cid reference distinct, and the same string is
            // stored in the BinaryAttachment so the reference and its bytes match.
            String id = UUID.getNewUUIDString();
            writer.write(id);
            writer.write(HREF_SFX);
            writer.write("/>");

            // Without a manager the include element is still written, but no attachment is
            // recorded for its id.
            if (_attachmentMgr != null)
            {
               byte[] data = (byte[]) obj;
               _attachmentMgr.addAttachment(new BinaryAttachment(id, data));  
            }

            writer.write("</");
            writer.write(localName);
            writer.write(">");
         }
      }
      catch (Throwable t)
      {
         throw new XmlSerializationException(t);
      }
   }
}
