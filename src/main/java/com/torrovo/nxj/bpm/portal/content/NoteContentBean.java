/*
 * Holds one note's author, date, id, message, scope and title as strings for display. The map
 * constructor copies only keys whose values are non-null, converting each with toString. Each
 * getter turns null into "", so a field missing from the map reads back as empty.
 */
package com.torrovo.nxj.bpm.portal.content;

import java.util.HashMap;

public class NoteContentBean
{
    private String author = null;
    private String date = null;
    private String id = null;
    private String message = null;
    private String scope = null;
    private String title = null;
    
    public NoteContentBean()
    {
        // Do nothing.
    }
    
    /**
     * Wrap a note in a portal content bean.
     * 
     * @param hm The note's values keyed by property name.
     */
    public NoteContentBean(HashMap hm)
    {
        
        // Example: a "date" value holding a Date object is stored as that object's toString text,
        // while an absent key leaves the field null. A null map throws NullPointerException.
        if(hm.get("author") != null)
            author = hm.get("author").toString();

        if(hm.get("date") != null)
            date = hm.get("date").toString();

        if(hm.get("id") != null)
            id = hm.get("id").toString();        
      
        if(hm.get("message") != null)
            message = hm.get("message").toString();   
      
        if(hm.get("scope") != null)
            scope = hm.get("scope").toString();            
      
        if(hm.get("title") != null)
            title = hm.get("title").toString();            
    }
    
    public String getId()
    {
        // The setters accept null, which these getters then report as "".
        return(id == null ? "" : id);
    }
    
    public String getMessage()
    {
        return(message == null ? "" : message);
    }
    
    public String getScope()
    {
        return(scope == null ? "" : scope);
    }
    
    public String getTitle()
    {
        return(title == null ? "" : title);
    }
    
    public String getAuthor()
    {
        return(author == null ? "" : author);
    }
    
    public String getDate()
    {
        return(date == null ? "" : date);
    }

    public void setAuthor(String string)
    {
        this.author = string;
    }

    public void setDate(String string)
    {
        this.date = string;
    }

    public void setId(String string)
    {
        this.id = string;
    }

    public void setMessage(String string)
    {
        this.message = string;
    }

    public void setScope(String string)
    {
        this.scope = string;
    }

    public void setTitle(String string)
    {
        this.title = string;
    }

}
