package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): the handle of an
 * engine object. Two ids are equal when their strings are.
 */
public class BPMObjectId implements Serializable
{
    private final String id;

    public BPMObjectId(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public String toString()
    {
        return id;
    }

    public boolean equals(Object o)
    {
        return o instanceof BPMObjectId && id != null && id.equals(((BPMObjectId)o).id);
    }

    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }
}
