/*
 * Copies an engine access control entry into display strings for the portal, turning its numeric
 * type code into a label. Every getter returns "" instead of null; AclContentBean builds lists of
 * these beans and sorts them by role.
 */
package com.torrovo.nxj.bpm.portal.content;

import com.torrovo.nxj.bpm.engine.processMediation.ACE;

public class AceContentBean
{
    protected String role=null;
    protected String type=null;
    protected String name=null;
    
    public AceContentBean()
    {
        // Do nothing.
    }
    
    public AceContentBean(ACE ace)
    {
        setRole(ace.getRole());
        // Codes 2 through 6 each map to a label, and any other code gets "Invalue".
        switch(ace.getType())
        {
            case 2:
                setType("Unspecified");
                break;
            case 3:
                setType("User");
                break;
            case 4:
                setType("Title");
                break;
            case 5:
                setType("Group");
                break;
            case 6:
                setType("Application Role");
                break;
            default:
                setType("Invalue");
                break;
        }
        setName(ace.getName());
    }
    
    public void setRole(String value)
    {
        role = value;
    }
    
    public String getRole()
    {
        // Null becomes "", so the role sort in AclContentBean and the pages never see null.
        return(role == null ? "" : role);
    }
    
    public void setType(String value)
    {
        type = value;
    }
    
    public String getType()
    {
        return(type == null ? "" : type);
    }
    
    public void setName(String value)
    {
        name = value;
    }
    
    public String getName()
    {
        return(name == null ? "" : name);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[AceContentBean: ");
        buf.append("role='").append(getRole()).append("'");
        buf.append(" type='").append(getType()).append("'");
        buf.append(" name='").append(getName()).append("'");
        buf.append("]");
        return(buf.toString());
    }
}
