package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): a named outcome
 * that a process can hold.
 */
public class Status implements Serializable
{
    String id;
    String label;
    String description;
    BPMObjectId process;
    Map attributes = new HashMap();

    public String getId() { return id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public String getAttribute(String key) { return (String)attributes.get(key); }
    public void putAttribute(String key, String value) { attributes.put(key, value); }
    public void setProcess(BPMObjectId process) { this.process = process; }
}
