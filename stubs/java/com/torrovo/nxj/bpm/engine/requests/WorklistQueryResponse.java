package com.torrovo.nxj.bpm.engine.requests;

import com.torrovo.nxj.bpm.engine.BPMResponse;

/**
 * Stand-in for the engine client library (not available): the answer to a
 * worklist request.
 */
public class WorklistQueryResponse extends BPMResponse
{
    public WorklistQueryResponse()
    {
        super(200);
    }
}
