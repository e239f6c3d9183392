package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the engine client library (not available): a process
 * definition or instance: a root process or one of its activities. The sets
 * hold the ids of its operands, statuses, current statuses, subprocesses and
 * policies.
 */
public class Process implements Serializable
{
    String id;
    String label;
    String description;
    String appPackage;
    boolean definition;
    int state = 1;
    Date startDate;
    Date endDate;
    BPMObjectId parent;
    BPMObjectId rootProcess;
    BPMObjectId processDefinition;
    ACL acl = new ACL();
    Map attributes = new HashMap();
    Set operands = new LinkedHashSet();
    Set statuses = new LinkedHashSet();
    Set currentStatuses = new LinkedHashSet();
    Set subprocesses = new LinkedHashSet();
    Set policies = new LinkedHashSet();
    Set changeConditions = new LinkedHashSet();
    List timers = new ArrayList();

    public String getId() { return id; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDescription() { return description; }
    public String getAppPackage() { return appPackage; }
    /** @return 1 unstarted, 2 running, 3 finished, 4 aborted */
    public int getState() { return state; }
    public Date getStartDateObj() { return startDate; }
    public Date getEndDateObj() { return endDate; }
    public BPMObjectId getParent() { return parent; }
    public BPMObjectId getRootProcess() { return rootProcess; }
    public String getRootProcessId() { return rootProcess.getId(); }
    /** @return the definition node of an instance, null for a definition */
    public BPMObjectId getProcessDefinition() { return processDefinition; }
    public ACL getACL() { return acl; }
    public String getAttribute(String key) { return (String)attributes.get(key); }
    public void putAttribute(String key, String value) { attributes.put(key, value); }
    public String getMetadata(String key) { return getAttribute(key); }
    public Set getOperands() { return operands; }
    public Set getStatuses() { return statuses; }
    public Set getCurrentStatuses() { return currentStatuses; }
    public Set getSubprocesses() { return subprocesses; }
    public Set getPolicies() { return policies; }
    public void addOperand(BPMObjectId id) { operands.add(id); }
    public void addStatus(BPMObjectId id) { statuses.add(id); }
    public void removeStatus(BPMObjectId id) { statuses.remove(id); }
    public void removeCurrentStatus(BPMObjectId id) { currentStatuses.remove(id); }
    public Set getChangeConditions() { return changeConditions; }
    public List getTimers() { return timers; }
    public void addTimer(TimerSpec timer) { timers.add(timer); }
}
