package com.torrovo.nxj.bpm.engine.services;

import java.util.Map;

/**
 * Stand-in for the engine client library (not available): the answer of a
 * service; it failed when it has no values.
 */
public class ServiceResponseObj
{
    private final Map values;

    ServiceResponseObj(Map values)
    {
        this.values = values;
    }

    public boolean failed()
    {
        return values.isEmpty();
    }

    public Object getReturnValue(String name, Class type)
    {
        return type.cast(values.get(name));
    }
}
