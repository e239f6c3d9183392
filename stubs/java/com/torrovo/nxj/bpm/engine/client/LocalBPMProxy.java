package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.LocalEngine;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;
import java.util.Set;

/**
 * Stand-in for the engine client library (not available): the part both
 * proxies share. Every call goes to the one in-memory engine of this JVM
 * with the token the proxy holds.
 */
abstract class LocalBPMProxy implements BPMProxy
{
    private String token;

    private static LocalEngine engine()
    {
        return LocalEngine.getInstance();
    }

    public void setAuthToken(String token)
    {
        this.token = token;
    }

    public String login(String user, String password) throws BPMProxyException
    {
        token = engine().login(user, password);
        return token;
    }

    public void logout() throws BPMProxyException
    {
        engine().logout(token);
    }

    public String getUser() throws BPMProxyException
    {
        return engine().getUser(token);
    }

    public BPMObjects query(QueryCriteria criteria, BPMObjects into) throws BPMProxyException
    {
        return engine().query(token, criteria, into == null ? new BPMObjects() : into);
    }

    public BPMResponse handleRequest(WorklistQuery query) throws BPMProxyException
    {
        return engine().handleRequest(token, query);
    }

    public Object get(BPMObjectId id) throws BPMProxyException
    {
        return engine().get(token, id);
    }

    public Object get(LabelPath path) throws BPMProxyException
    {
        return engine().get(token, path);
    }

    public void setObjects(Set objects) throws BPMProxyException
    {
        engine().setObjects(token, objects);
    }

    public void createObjects(Set objects) throws BPMProxyException
    {
        engine().createObjects(token, objects);
    }

    public void delete(BPMObjectId id, Class type) throws BPMProxyException
    {
        engine().delete(token, id, type);
    }

    public BPMObjectId cloneInstance(BPMObjectId definitionId) throws BPMProxyException
    {
        return engine().cloneInstance(token, definitionId);
    }

    public void startProcess(BPMObjectId id) throws BPMProxyException
    {
        engine().startProcess(token, id);
    }

    public void stopProcess(BPMObjectId id) throws BPMProxyException
    {
        engine().stopProcess(token, id);
    }

    public void addStatusToProcess(BPMObjectId processId, BPMObjectId statusId) throws BPMProxyException
    {
        engine().addStatusToProcess(token, processId, statusId);
    }

    public void addStatusToProcess(LabelPath process, LabelPath status) throws BPMProxyException
    {
        engine().addStatusToProcess(token, process, status);
    }

    public void removeStatusFromProcess(Process process, Status status) throws BPMProxyException
    {
        engine().removeStatusFromProcess(token, new BPMObjectId(process.getId()), new BPMObjectId(status.getId()));
    }

    public void setACLOnObject(BPMObjectId id, ACL acl, Class type) throws BPMProxyException
    {
        engine().setACL(token, id, acl);
    }

    public void lock(BPMObjectId id, ACE who, String from, String others) throws BPMProxyException
    {
        engine().lock(token, id, who, from, others);
    }

    public void unlock(BPMObjectId id, ACE who, String from, String others) throws BPMProxyException
    {
        engine().unlock(token, id, who, from, others);
    }
}
