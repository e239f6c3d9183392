package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;

/**
 * Stand-in for the engine client library (not available): what a query asks
 * the engine for. The engine reads the fields.
 */
public class QueryCriteria
{
    BPMObjectId processId;
    LabelPath processLabelPath;
    int depth;
    boolean mustBeDefinition, mustBeInstance, mustBeRoot;
    boolean includeOperands, includeStatuses, includePolicies, includeParent;

    public void setProcessId(BPMObjectId id) { processId = id; }
    public void setProcessLabelPath(LabelPath path) { processLabelPath = path; }
    public void setDepth(int d) { depth = d; }
    public void setMustBeDefinition(boolean b) { mustBeDefinition = b; }
    public void setMustBeInstance(boolean b) { mustBeInstance = b; }
    public void setMustBeRoot(boolean b) { mustBeRoot = b; }
    public void setIncludeOperands(boolean b) { includeOperands = b; }
    public void setIncludeStatuses(boolean b) { includeStatuses = b; }
    public void setIncludePolicies(boolean b) { includePolicies = b; }
    public void setIncludeParent(boolean b) { includeParent = b; }
}
