package com.torrovo.nxj.bpm.portal.content;

import java.util.HashMap;

/**
 * A bean holding the form state of a note.
 */
public class NotesBean
{

    /**
     * With the empty constructor all fields stay "", so neither scope box is checked.
     */
    private String id = "";
    private String title = "";
    private String message = "";
    private String scope = "";
    private String checkedpublic = "";
    private String checkedprivate = "";

    public NotesBean(){}

    /**
     * Wraps a note in a portal content bean.
     * 
     * @param hm The note's values keyed by property name.
     */
    public NotesBean(HashMap hm)
    {
        if(hm.get("id") != null)
            id = hm.get("id").toString();        
      
        if(hm.get("title") != null)
            title = hm.get("title").toString();            

        if(hm.get("message") != null)
            message = hm.get("message").toString();   

        // Notes without a scope are treated as private.
        if(hm.get("scope") != null)
        {
            scope = hm.get("scope").toString();   
            // Only the exact text "PublicNotes" checks the public box; any other scope, such as
            // "publicnotes", checks private but keeps its own text.
            if (scope.equals("PublicNotes"))
                checkedpublic = "checked";
            else
                checkedprivate = "checked";
        }
        else
        {
            // A missing scope becomes "PrivateNotes" with the private box checked.
            scope = "PrivateNotes";
            checkedprivate = "checked";
        }
    }

    public String getId()
    {
        return id ;
    }

    public String getMessage()
    {
        return message ;
    }

    public String getScope()
    {
        return scope;
    }

    public String getTitle()
    {
        return title;
    }

    public String getCheckedprivate()
    {
        return checkedprivate;
    }

    public String getCheckedpublic()
    {
        return checkedpublic;
    }

}
