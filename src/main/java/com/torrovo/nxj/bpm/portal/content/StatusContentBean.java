/*
 * Holds the id, label and description of one engine Status as strings, copied in by the
 * constructor or set directly. Getters swap null for an empty string, or for the id in the case of
 * the label, and the URL-encoded getters encode those same fallbacks.
 */
package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A status is a flag for attaining a point in the process.
 */
public class StatusContentBean {
    protected String id = null;
    protected String label = null;
    protected String description = null;
    protected String declineMessage = null;
    
    public StatusContentBean() { super(); }

    /**
     * The status must be non-null; only id, label and description are copied.
     */
    public StatusContentBean(Status p) {
        super();
        
        // id
        setId(p.getId());
          
        // label
        setLabel(p.getLabel());
              
        // description
        setDescription(p.getDescription());
               
    }
 
    public void setId(String value) { id = value; }
    public String getId() { return (id==null)?"":id; }
    
    /**
     * Encodes with the "UTF8" charset name; if that name were rejected, the exception is swallowed
     * and the plain value comes back.
     */
    public String getIdURLEncoded() { 
        String value = (id==null)?"":id;
        try { value = URLEncoder.encode(value,"UTF8"); }
        catch(UnsupportedEncodingException e) {}
        return value;
    }
    
    /**
     * The non-URL-encoded view of the label.
     */
    public void setLabel(String value) { label = value; }
    /**
     * If null, {@link #getId getId} is returned.
     */
    public String getLabel() { return (label == null)?getId():label; }
    /**
     * The URL-encoded view of the label.
     */
    public String getLabelURLEncoded() { 
        // A null label falls back to the id before encoding, unlike ProcessContentBean, which
        // encodes an empty string in that case.
        String value = (label == null)?getId():label; 
        try { value = URLEncoder.encode(value,"UTF8"); }
        catch(UnsupportedEncodingException e) {}
        return value;
    }
    
    public void setDescription(String value) { description = value; }
    public String getDescription() { return (description == null)?"":description; }
            
    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        buf.append("[StatusContentBean: id='").append(getId()).append("'");
        buf.append(" label='").append(getLabel()).append("'");
        buf.append(" description='").append(getDescription()).append("'");
        
        buf.append("]");
        return buf.toString();
    }
}
