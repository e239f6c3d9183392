/*
 * Wraps the string id of a stored attachment. Modules use that string as a map key or as the
 * HANDLE column value, and toString returns it unchanged, possibly null.
 */
package com.torrovo.nxj.bpm.attachments;

import java.io.Serializable;

public class AttachmentHandle implements Serializable {
  
  String stringValue;

  public AttachmentHandle() {
  }
  
  public AttachmentHandle(String s) {
    setString(s);
  }
  
  public void setString(String s) {
    stringValue = s;
  }
  public String getString() {
    return stringValue;
  }
  
  public String toString() {
    return getString();
  }
}
