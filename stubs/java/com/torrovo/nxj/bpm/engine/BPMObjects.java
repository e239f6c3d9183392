package com.torrovo.nxj.bpm.engine;

import com.torrovo.nxj.bpm.engine.processMediation.LocalEngine;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the engine client library (not available): the objects a
 * query returns: processes, operands, statuses and policies, by id.
 */
public class BPMObjects
{
    private final Map objects = new LinkedHashMap();

    /** Adds an object, or replaces the one with the same id. */
    public void add(Object o)
    {
        objects.put(LocalEngine.idOf(o), o);
    }

    /** @return the objects; removing through its iterator removes them */
    public Collection getObjects()
    {
        return objects.values();
    }

    public Set getProcesses()
    {
        Set processes = new LinkedHashSet();
        for (Iterator i = objects.values().iterator(); i.hasNext();)
        {
            Object o = i.next();
            if (o instanceof Process)
            {
                processes.add(o);
            }
        }
        return processes;
    }

    private Object get(BPMObjectId id, Class type)
    {
        Object o = id == null ? null : objects.get(id.getId());
        return type.isInstance(o) ? o : null;
    }

    public Process getProcess(BPMObjectId id)
    {
        return (Process)get(id, Process.class);
    }

    public Operand getOperand(BPMObjectId id)
    {
        return (Operand)get(id, Operand.class);
    }

    public Status getStatus(BPMObjectId id)
    {
        return (Status)get(id, Status.class);
    }

    /** @return the operand of the process with that label, or null */
    public Operand getOperand(Process p, String label)
    {
        if (p == null || p.getOperands() == null)
        {
            return null;
        }
        for (Iterator i = p.getOperands().iterator(); i.hasNext();)
        {
            Operand o = getOperand((BPMObjectId)i.next());
            if (o != null && o.getLabel().equals(label))
            {
                return o;
            }
        }
        return null;
    }

    public int size()
    {
        return objects.size();
    }

    public void clear()
    {
        objects.clear();
    }
}
