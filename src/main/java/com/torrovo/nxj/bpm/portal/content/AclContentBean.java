/*
 * Converts an engine ACL into a list of AceContentBean objects sorted by role for tag library use.
 * setAcl replaces the list on every call. getList and getSize treat a list that was never set, as
 * after the empty constructor, as empty.
 */
package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.portal.util.PropertyComparator;
import com.torrovo.nxj.bpm.portal.util.SortUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AclContentBean
{
    /**
     * Holds AceContentBean elements and stays null only until setAcl runs.
     */
    protected List list;
    
    /**
     * Empty ctor.
     */
    public AclContentBean()
    {
        // Do nothing.
    }
    
    /**
     * Given an ACL from the engine, create a list of portal
     * content ACE objects for tag library use.
     */
    public AclContentBean(ACL acl)
    {
        setAcl(acl);
    }
    
    public void setAcl(ACL acl)
    {
        // Empty group acl.
        if(acl == null)
        {
            // A null ACL gives an empty list, so getSize then returns 0.
            list = new ArrayList();
            return;
        }
        
        int size = acl.size();
        // The list is sized to the ACL so the adds don't grow it, and an empty ACL returns before
        // sorting.
        this.list = new ArrayList(size);
        if(size == 0) return;

        Iterator i = acl.iterator();
        while(i.hasNext())
        {
            // Create a portal clone of the process ace.
            ACE ace = (ACE)i.next();
            AceContentBean proxy = new AceContentBean(ace);
            list.add(proxy);
        }
        
        // Sort on the ACE role.
        SortUtils.sort(list, new PropertyComparator()
        {
            // Supplies each bean's role as the sort key; getRole never returns null.
            public String getProperty(Object obj)
            {
                AceContentBean a = (AceContentBean)obj;
                return(a.getRole());
            }
        });
    }
    
    public List getList()
    {
        // When the list is unset, a fresh empty list is returned and changes to it are lost. After
        // setAcl, the stored list itself is returned, so changes made to it affect this bean.
        if(list == null) return(new ArrayList());
        return(list);
    }
    
    public int getSize()
    {
        if(list == null) return(0);
        return(list.size());
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getName());
        buf.append(":[");
        
        // Example: before setAcl this prints
        // "com.torrovo.nxj.bpm.portal.content.AclContentBean:[null]"; otherwise it prints each
        // ACE's toString joined by commas.
        if(list == null)
        {
            buf.append("null");
        }
        else
        {
            int size = list.size();
            for(int i = 0; i < size; i++)
            {
                if(i > 0) buf.append(",");
                AceContentBean ace = (AceContentBean)list.get(i);   
                buf.append(ace.toString());
            }
        }
        
        buf.append("]");
        return(buf.toString());
    }
}
