package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;
import java.util.Set;

/**
 * Stand-in for the engine client library (not available): a connection to the
 * workflow engine, bound to the session token of one user.
 */
public interface BPMProxy
{
    void setAuthToken(String token);

    String login(String user, String password) throws BPMProxyException;

    void logout() throws BPMProxyException;

    String getUser() throws BPMProxyException;

    /** Adds what the criteria select to into (or a new container) and returns it. */
    BPMObjects query(QueryCriteria criteria, BPMObjects into) throws BPMProxyException;

    BPMResponse handleRequest(WorklistQuery query) throws BPMProxyException;

    /** @return a copy of the process, operand, status or policy */
    Object get(BPMObjectId id) throws BPMProxyException;

    Object get(LabelPath path) throws BPMProxyException;

    /** Stores processes, operands, statuses and policies, new or changed. */
    void setObjects(Set objects) throws BPMProxyException;

    /** Stores new objects that have no id yet. */
    void createObjects(Set objects) throws BPMProxyException;

    void delete(BPMObjectId id, Class type) throws BPMProxyException;

    /** @return the id of a new, unstarted instance of a root definition */
    BPMObjectId cloneInstance(BPMObjectId definitionId) throws BPMProxyException;

    void startProcess(BPMObjectId id) throws BPMProxyException;

    void stopProcess(BPMObjectId id) throws BPMProxyException;

    void addStatusToProcess(BPMObjectId processId, BPMObjectId statusId) throws BPMProxyException;

    void addStatusToProcess(LabelPath process, LabelPath status) throws BPMProxyException;

    void removeStatusFromProcess(Process process, Status status) throws BPMProxyException;

    void setACLOnObject(BPMObjectId id, ACL acl, Class type) throws BPMProxyException;

    /** Gives the activity to who; the entries in role from go to role others. */
    void lock(BPMObjectId id, ACE who, String from, String others) throws BPMProxyException;

    void unlock(BPMObjectId id, ACE who, String from, String others) throws BPMProxyException;
}
