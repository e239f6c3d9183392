package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import java.util.Map;

/**
 * Stand-in for the engine client library (not available): holds while a
 * process holds a status.
 */
public class ProcessHasStatusCondition extends ProcessCondition
{
    private final BPMObjectId processId;
    private final BPMObjectId statusId;

    ProcessHasStatusCondition(BPMObjectId processId, BPMObjectId statusId)
    {
        this.processId = processId;
        this.statusId = statusId;
    }

    public BPMObjectId getProcessId() { return processId; }
    public BPMObjectId getStatusId() { return statusId; }

    boolean holds(Map processes)
    {
        Process p = (Process)processes.get(processId.getId());
        return p != null && p.currentStatuses.contains(statusId);
    }

    ProcessCondition remap(Map ids)
    {
        return new ProcessHasStatusCondition(
            new BPMObjectId((String)ids.get(processId.getId())), new BPMObjectId((String)ids.get(statusId.getId())));
    }
}
