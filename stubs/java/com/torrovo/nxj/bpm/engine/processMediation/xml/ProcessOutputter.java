package com.torrovo.nxj.bpm.engine.processMediation.xml;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import java.util.Iterator;
import java.util.Set;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the engine client library (not available): writes a process
 * as XML: its fields, access list and the ids of its members.
 */
public class ProcessOutputter
{
    public String outputString(Process p)
    {
        Element e = new Element("process");
        e.setAttribute("id", p.getId());
        e.setAttribute("label", String.valueOf(p.getLabel()));
        e.setAttribute("state", String.valueOf(p.getState()));
        if (p.getDescription() != null)
        {
            e.addContent(new Element("description").setText(p.getDescription()));
        }
        if (p.getParent() != null)
        {
            e.setAttribute("parent", p.getParent().getId());
        }
        if (p.getProcessDefinition() != null)
        {
            e.setAttribute("definition", p.getProcessDefinition().getId());
        }
        Element acl = new Element("acl");
        for (Iterator i = p.getACL().iterator(); i.hasNext();)
        {
            ACE ace = (ACE)i.next();
            acl.addContent(new Element("ace").setAttribute("type", String.valueOf(ace.getType()))
                .setAttribute("name", ace.getName()).setAttribute("role", ace.getRole()));
        }
        e.addContent(acl);
        ids(e, "operands", "operand", p.getOperands());
        ids(e, "statuses", "status", p.getStatuses());
        ids(e, "currentStatuses", "status", p.getCurrentStatuses());
        ids(e, "policies", "policy", p.getPolicies());
        ids(e, "subprocesses", "process", p.getSubprocesses());
        return new XMLOutputter().outputString(e);
    }

    private static void ids(Element parent, String name, String item, Set ids)
    {
        Element list = new Element(name);
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            list.addContent(new Element(item).setAttribute("id", ((BPMObjectId)i.next()).getId()));
        }
        parent.addContent(list);
    }
}
