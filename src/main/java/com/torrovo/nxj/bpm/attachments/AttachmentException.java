/*
 * Checked exception for attachment failures. The optional underlying throwable is kept in
 * rootCause for getRootCause and is not passed to the superclass as its cause.
 */
package com.torrovo.nxj.bpm.attachments;

public class AttachmentException extends Exception {
  
  protected Throwable rootCause;
  
  public AttachmentException(String message, Throwable t) {
    super(message);
    rootCause = t;
  }
  
  public AttachmentException(String message) {
    super(message);
  }
  
  public Throwable getRootCause() {
    return rootCause;
  }
}
