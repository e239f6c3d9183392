package com.torrovo.nxj.bpm.engine.processMediation;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the engine client library (not available): holds when one
 * of its conditions hold.
 */
public class ProcessConditionDisjunction extends ProcessCondition
{
    private final Set conditions;

    ProcessConditionDisjunction(Set conditions)
    {
        this.conditions = conditions;
    }

    public Set getConditions() { return conditions; }

    boolean holds(Map processes)
    {
        boolean result = false;
        for (Iterator i = conditions.iterator(); i.hasNext();)
        {
            boolean next = ((ProcessCondition)i.next()).holds(processes);
            result = result || next;
        }
        return result;
    }

    ProcessCondition remap(Map ids)
    {
        Set mapped = new LinkedHashSet();
        for (Iterator i = conditions.iterator(); i.hasNext();)
        {
            mapped.add(((ProcessCondition)i.next()).remap(ids));
        }
        return new ProcessConditionDisjunction(mapped);
    }
}
