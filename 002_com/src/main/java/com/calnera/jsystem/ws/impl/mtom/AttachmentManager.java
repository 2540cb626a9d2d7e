/*
 * Collects binary attachments in the order they are added. The list is created on the first add,
 * so getAttachments returns null until then, while hasAttachments reports false for both null and
 * empty.
 */
package com.calnera.jsystem.ws.impl.mtom;

import java.util.ArrayList;
import java.util.List;

public class AttachmentManager
{
   private List<BinaryAttachment> _attachments;

   public void addAttachment(BinaryAttachment attachment)
   {
      if (_attachments == null)
      {
         _attachments = new ArrayList<BinaryAttachment>();
      }
      _attachments.add(attachment);
   }

   public boolean hasAttachments()
   {
      if (_attachments == null || _attachments.size() == 0)
         return false;
      else
         return true;
   }

   public List<BinaryAttachment> getAttachments()
   {
      return _attachments;
   }
}
