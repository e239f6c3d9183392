package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): an event that a
 * timer raises or a policy handles.
 */
public class BPMEvent implements Serializable
{
    private final String eventName;

    public BPMEvent(String eventName, String source)
    {
        this.eventName = eventName;
    }

    public String getEventName()
    {
        return eventName;
    }
}
