package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.BPMResponse;
import com.torrovo.nxj.bpm.engine.requests.WorklistQuery;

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

    BPMObjects query(QueryCriteria criteria, BPMObjects into) throws BPMProxyException;

    BPMResponse handleRequest(WorklistQuery query) throws BPMProxyException;

    Object get(BPMObjectId id) throws BPMProxyException;
}
