package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import java.io.Serializable;

/**
 * Stand-in for the engine client library (not available): a process
 * definition or instance, root or activity.
 */
public class Process implements Serializable
{
    String id;
    String label;
    BPMObjectId rootProcess;
    BPMObjectId processDefinition;

    public String getId()
    {
        return id;
    }

    public String getLabel()
    {
        return label;
    }

    public BPMObjectId getProcessDefinition()
    {
        return processDefinition;
    }

    public BPMObjectId getRootProcess()
    {
        return rootProcess;
    }
}
