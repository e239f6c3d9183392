/*
 * Holds one attachment's metadata (handle, title, content type, filename, size) and its body,
 * which can be given either as a String or as an InputStream. When one form is missing, getContent
 * and getContentStream build it from the other the first time it is asked for. A caller can
 * therefore supply one form and read the other. Both conversions use the platform default charset.
 * Instances are Serializable and are what AttachmentModule implementations accept and return.
 */
package com.torrovo.nxj.bpm.attachments;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class Attachment implements Serializable {
  
  protected AttachmentHandle handle;
  protected String title;
  protected String contentType;
  protected String filename;
  /**
   * Stays at -1 until setSize is called; StrawmanAttachmentModule writes whatever value is here to
   * the database unchanged.
   */
  protected long size = -1;
  
  protected String content;
  protected InputStream contentStream;
  
  public Attachment() {
  }
  
  public void setHandle(AttachmentHandle v) {
    handle = v;
  }
  public AttachmentHandle getHandle() {
    return handle;
  }
  
  public void setTitle(String v) {
    title = v;
  }
  public String getTitle() {
    return title;
  }
  
  public void setContentType(String v) {
    contentType = v;
  }
  public String getContentType() {
    return contentType;
  }
  
  public void setFilename(String v) {
    filename = v;
  }
  public String getFilename() {
    return filename;
  }
  
  public void setSize(long v) {
    size = v;
  }
  public long getSize() {
    return size;
  }
  
  public void setContent(String v) {
    content = v;
  }
  public String getContent() throws AttachmentException {
    // The stream is read only when no string is set; reading it consumes the stream to its end.
    if (content == null && contentStream != null) {
      makeContentString();
    }
    return content;
  }
  
  public void setContentStream(InputStream v) {
    contentStream = v;
  }
  public InputStream getContentStream() throws AttachmentException {
    if (contentStream == null && content != null) {
      makeContentStream();
    }
    return contentStream;
  }
  
  protected void makeContentStream() throws AttachmentException {
    // A null content gives an empty stream; otherwise the stream holds the string's bytes in the
    // default charset.
    InputStream in = new ByteArrayInputStream(content == null ? new byte[0] : content.getBytes());
    setContentStream(in);
  }
  
  protected void makeContentString() throws AttachmentException {
    if (contentStream == null) {
      setContentStream(new ByteArrayInputStream(new byte[0]));
    }
    else {
      BufferedInputStream in;
      // An existing BufferedInputStream is reused rather than wrapped a second time.
      if (contentStream instanceof BufferedInputStream) {
        in = (BufferedInputStream) contentStream;
      }
      else {
        in = new BufferedInputStream(contentStream);
      }
      ByteArrayOutputStream contentBuf = new ByteArrayOutputStream();
      int readbufsize = 8192;
      byte[] readbuf = new byte[readbufsize];
      int nread = 0;
      try {
        nread = in.read(readbuf, 0, readbufsize);
        // The loop stops when read returns -1 at end of stream. A 20000-byte stream, for example,
        // arrives as reads of 8192, 8192 and 3616 bytes.
        while (nread > 0) {
          contentBuf.write(readbuf, 0, nread);
          nread = in.read(readbuf, 0, readbufsize);
        }
      }
      catch (IOException e) {
        throw new AttachmentException("error reading input stream", e);
      }
      // The collected bytes are decoded with the platform default charset.
      setContent(contentBuf.toString());
    }
  }
  
  /**
   * Content, content type and size are left out of this text.
   */
  public String toString() {
    return "Attachment[title='" + title + "'"
        + " handle='" + handle + "'"
        + " filename='" + filename + "'"
        + "]";
  }
}
