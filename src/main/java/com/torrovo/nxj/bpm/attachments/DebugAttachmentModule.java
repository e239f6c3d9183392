/*
 * Keeps attachments in an in-memory HashMap keyed by the id string from UniqueId, and echoes each
 * operation to standard error. Nothing is persisted, so entries last only as long as this
 * instance.
 */
package com.torrovo.nxj.bpm.attachments;

import com.torrovo.nxj.bpm.util.UniqueId;

import java.util.HashMap;
import java.util.Map;

public class DebugAttachmentModule extends AttachmentModule {
  
  Map attachments;
  
  public DebugAttachmentModule() {
    attachments = new HashMap();
  }
  
  public AttachmentHandle addAttachment(Attachment attach) throws AttachmentException {
    String id = UniqueId.getId();
    attachments.put(id, attach);
    System.err.println("Adding attachment: " + attach);
    // The handle is returned but not stored on the attachment. Replace and delete read
    // attach.getHandle(), so the caller must set the handle before calling them.
    return new AttachmentHandle(id);
  }
  
  public Attachment getAttachment(AttachmentHandle handle) throws AttachmentException {
    Attachment attach = (Attachment) attachments.get(handle.getString());
    System.err.println("Getting attachment: " + handle);
    System.err.println("-- got " + attach);
    return attach;
  }
  
  public boolean replaceAttachment(Attachment attach) throws AttachmentException {
    System.err.println("Replacing attachment: " + attach);
    AttachmentHandle handle = attach.getHandle();
    if (handle == null) {
      System.err.println("-- failed: handle was null");
      return false;
    }
    // Replace only overwrites an existing entry; an unknown id returns false and adds nothing.
    Attachment oldAttach = (Attachment) attachments.get(handle.getString());
    if (oldAttach == null) {
      System.err.println("-- failed: attachment not found");
      // it didn't exist
      return false;
    }
    attachments.put(handle.getString(), attach);
    return true;
  }
  
  public boolean deleteAttachment(Attachment attach) throws AttachmentException {
    System.err.println("Deleting attachment: " + attach);
    AttachmentHandle handle = attach.getHandle();
    if (handle == null) return false;
    // remove returns the previous value, so a null here means the id was not present.
    Attachment oldAttach = (Attachment) attachments.remove(handle.getString());
    if (oldAttach == null) {
      return false;
    }
    return true;
  }
}
