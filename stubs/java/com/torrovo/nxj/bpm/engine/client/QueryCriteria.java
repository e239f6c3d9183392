package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;

/**
 * Stand-in for the engine client library (not available): what a query asks
 * the engine for. Unset filters select everything; depth 1 adds the direct
 * subprocesses, -1 all of them; 0 items means no limit; sort direction 1 is
 * ascending, 2 descending.
 */
public class QueryCriteria
{
    private BPMObjectId processId;
    private LabelPath processLabelPath;
    private int depth;
    private boolean mustBeDefinition, mustBeInstance, mustBeRoot;
    private boolean includeOperands, includeStatuses, includePolicies, includeParent;
    private int stateEquals;
    private boolean expandUser;
    private ACE ace;
    private int firstItem, maxItems;
    private String sortOrder;
    private int sortDirection = 1;
    private String hasDefinitionLabel, hasAssociatedOperandLabel, hasAssociatedOperandValue;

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
    public void setStateEquals(int state) { stateEquals = state; }
    /** Thin processes leave out nothing in this engine. */
    public void setGetThinProcesses(boolean b) { }
    public void setExpandUser(boolean b) { expandUser = b; }
    public void setACE(ACE ace) { this.ace = ace; }
    public void setFirstItem(int i) { firstItem = i; }
    public void setMaxItems(int i) { maxItems = i; }
    public void setSortOrder(String key) { sortOrder = key; }
    public void setSortDirection(int d) { sortDirection = d; }
    public void setHasDefinitionLabel(String label) { hasDefinitionLabel = label; }
    public void setHasAssociatedOperandLabel(String label) { hasAssociatedOperandLabel = label; }
    public void setHasAssociatedOperandValue(String value) { hasAssociatedOperandValue = value; }

    public BPMObjectId getProcessId() { return processId; }
    public LabelPath getProcessLabelPath() { return processLabelPath; }
    public int getDepth() { return depth; }
    public boolean getMustBeDefinition() { return mustBeDefinition; }
    public boolean getMustBeInstance() { return mustBeInstance; }
    public boolean getMustBeRoot() { return mustBeRoot; }
    public boolean getIncludeOperands() { return includeOperands; }
    public boolean getIncludeStatuses() { return includeStatuses; }
    public boolean getIncludePolicies() { return includePolicies; }
    public boolean getIncludeParent() { return includeParent; }
    public int getStateEquals() { return stateEquals; }
    public boolean getExpandUser() { return expandUser; }
    public ACE getACE() { return ace; }
    public int getFirstItem() { return firstItem; }
    public int getMaxItems() { return maxItems; }
    public String getSortOrder() { return sortOrder; }
    public int getSortDirection() { return sortDirection; }
    public String getHasDefinitionLabel() { return hasDefinitionLabel; }
    public String getHasAssociatedOperandLabel() { return hasAssociatedOperandLabel; }
    public String getHasAssociatedOperandValue() { return hasAssociatedOperandValue; }
}
