package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): an action that
 * runs when an event of a process occurs.
 */
public class Policy implements Serializable
{
    String id;
    String label;
    String eventName;
    String eventSource;
    BPMObjectId process;
    Map attributes = new HashMap();

    public String getId() { return id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getEventName() { return eventName; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public String getEventSource() { return eventSource; }
    public String getAttribute(String key) { return (String)attributes.get(key); }
    public void setProcess(BPMObjectId process) { this.process = process; }
}
