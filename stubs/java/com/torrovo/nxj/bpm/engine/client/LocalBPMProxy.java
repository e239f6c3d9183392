package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;

/**
 * Stand-in for the engine client library (not available): the part both
 * proxies share. Every call goes to the one in-memory engine of this JVM
 * as the user whose token the proxy holds.
 */
abstract class LocalBPMProxy implements BPMProxy
{
    private String token;

    public void setAuthToken(String token)
    {
        this.token = token;
    }

    public String login(String user, String password) throws BPMProxyException
    {
        token = LocalEngine.getInstance().login(user, password);
        return token;
    }

    public void logout() throws BPMProxyException
    {
        LocalEngine.getInstance().logout(token);
    }

    public String getUser() throws BPMProxyException
    {
        return LocalEngine.getInstance().getUser(token);
    }

    public BPMObjects query(QueryCriteria criteria, BPMObjects into) throws BPMProxyException
    {
        return LocalEngine.getInstance().query(getUser(), criteria, into);
    }

    public BPMResponse handleRequest(WorklistQuery query) throws BPMProxyException
    {
        return LocalEngine.getInstance().handleRequest(getUser(), query);
    }

    public Object get(BPMObjectId id) throws BPMProxyException
    {
        return LocalEngine.getInstance().get(getUser(), id);
    }
}
