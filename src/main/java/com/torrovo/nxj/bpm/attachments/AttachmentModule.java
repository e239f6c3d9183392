/*
 * Contract for an attachment store: callers run init once, then get, replace and delete
 * attachments through the handle that addAttachment returns. The base init does nothing.
 */
package com.torrovo.nxj.bpm.attachments;

public abstract class AttachmentModule {
  
  public AttachmentModule() {
  }
  
  public void init() throws AttachmentException {
   }
  public abstract AttachmentHandle addAttachment(Attachment a) throws AttachmentException;
  public abstract Attachment getAttachment(AttachmentHandle handle) throws AttachmentException;
  public abstract boolean replaceAttachment(Attachment a) throws AttachmentException;
  public abstract boolean deleteAttachment(Attachment a) throws AttachmentException;
}
